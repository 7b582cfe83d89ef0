/*
 * Persists player state in four SharedPreferences files: song details (playback queue, current
 * song, index, duration, seek position, availability flag), equalizer settings, theme choices and
 * a permission flag. Each setter opens its file by name, writes one key through an editor and
 * calls apply(); each getter reopens the same file and reads that key with a fixed default. Lists
 * and Song objects are stored as Gson JSON strings and rebuilt through TypeToken types. The
 * current song is never set directly: setCurrentSongIndex saves the index and then looks the song
 * up in MediaStore by its file path before storing it. Nothing is cached between calls, so a read
 * right after a write in the same process sees the new value.
 */
package com.lorberen.musicplayer.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorberen.musicplayer.songs.Song;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class StorageUtil {
    /**
     * Name of the song-details preference file followed by its keys; clearStorageSongDetails wipes
     * every key kept in this file at once.
     */
    private static final String STORAGE_SONG_DETAILS = "com.lorberen.musicplayer.util.STORAGE_SONG_DETAILS";
    private static final String QUEUE = "com.lorberen.musicplayer.util.QUEUE";
    private static final String CURRENT_SONG = "com.lorberen.musicplayer.util.CURRENT_SONG";
    private static final String CURRENT_SONG_INDEX = "com.lorberen.musicplayer.util.CURRENT_SONG_INDEX";
    private static final String CURRENT_SONG_DURATION = "com.lorberen.musicplayer.util.CURRENT_SONG_DURATION";
    private static final String CURRENT_SONG_SEEK_VALUE = "com.lorberen.musicplayer.util.CURRENT_SONG_SEEK_VALUE";
    private static final String IS_SONGS_AVAILABLE = "com.lorberen.musicplayer.util.IS_SONGS_AVAILABLE";

    /**
     * Equalizer file and its keys; EQUALIZER_ON_OFF, declared further down, is also written to
     * this file and not to the permission file.
     */
    private static final String STORAGE_EQUALIZER = "com.lorberen.musicplayer.util.STORAGE_EQUALIZER";
    private static final String CUSTOM_EQUALIZER = "com.lorberen.musicplayer.util.CUSTOM_EQUALIZER";
    private static final String CURRENT_EQUALIZER = "com.lorberen.musicplayer.util.CURRENT_EQUALIZER";
    private static final String BASS_VALUE = "com.lorberen.musicplayer.util.BASS_VALUE";
    private static final String PRESET_REVERB_VALUE = "com.lorberen.musicplayer.util.PRESET_REVERB_VALUE";
    private static final String VIRTUALIZER_VALUE = "com.lorberen.musicplayer.util.VIRTUALIZER_VALUE";

    /**
     * Theme file and its keys; the two gradient keys are independent values that merely share a
     * default.
     */
    private static final String STORAGE_THEME = "com.lorberen.musicplayer.util.STORAGE_THEME";
    private static final String THEME_SELECTED = "com.lorberen.musicplayer.util.THEME_SELECTED";
    private static final String COLOR_1 = "com.lorberen.musicplayer.util.COLOR_1";
    private static final String COLOR_2 = "com.lorberen.musicplayer.util.COLOR_2";
    private static final String CLICKED_COLOR_SELECTION = "com.lorberen.musicplayer.util.CLICKED_COLOR_SELECTION";
    private static final String GRADIENT_STYLE = "com.lorberen.musicplayer.util.GRADIENT_STYLE";
    private static final String GRADIENT_STYLE_TEMP = "com.lorberen.musicplayer.util.GRADIENT_STYLE_TEMP";

    /**
     * Permission file; PERMISSION_GRANTED is the only key the code writes to it.
     */
    private static final String STORAGE_PERMISSION = "com.lorberen.musicplayer.util.STORAGE_PERMISSION";
    private static final String PERMISSION_GRANTED = "com.lorberen.musicplayer.util.PERMISSION_GRANTED";
    private static final String EQUALIZER_ON_OFF = "com.lorberen.musicplayer.util.EQUALIZER_ON_OFF";

    private static final String TAG = "StorageUtil";

    /**
     * Used only to open preference files and to reach the content resolver for the MediaStore
     * lookup.
     */
    private final Context context;
    /**
     * Reassigned by every method to whichever file it touches, so it carries no state from one
     * call to the next.
     */
    private SharedPreferences preferences;

    public StorageUtil(Context context) {
        this.context = context;
    }

    /**
     * The whole queue is rewritten on each call, so callers must pass the full list rather than a
     * change to it.
     */
    public void setQueue(ArrayList<Song> arrayList) {
        preferences = context.getSharedPreferences(STORAGE_SONG_DETAILS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(arrayList);
        editor.putString(QUEUE, json);
        editor.apply();
    }

    /**
     * Returns null when no queue has been saved or after clearStorageSongDetails, because the
     * missing key yields null and Gson returns null for null input; callers must check before
     * iterating.
     */
    public ArrayList<Song> getQueue() {
        preferences = context.getSharedPreferences(STORAGE_SONG_DETAILS, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = preferences.getString(QUEUE, null);
        // The anonymous TypeToken subclass keeps the generic element type, so elements come back
        // as Song instances instead of generic maps.
        Type type = new TypeToken<ArrayList<Song>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Looks the file path up in MediaStore's external audio table and stores a Song built from the
     * first matching row under CURRENT_SONG. If the query throws, returns no cursor or finds no
     * row, nothing is written and the previously stored current song stays in place.
     */
    private void setCurrentSong(String currentSongData) {
        String projection[] = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.SIZE};
        // Matches the DATA column against a bound argument, so paths containing quotes need no
        // escaping.
        String selection = MediaStore.Audio.Media.DATA + " = ? ";
        String selectionArgs[] = {currentSongData};
        Cursor cursor = null;
        // A failing query is only printed; cursor stays null and the method ends without storing
        // anything.
        try {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Song song = null;
        if (cursor != null) {
            // Only the first row is read if several media entries share the same path.
            if (cursor.moveToFirst()) {
                @SuppressLint("Range") String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                @SuppressLint("Range") String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                @SuppressLint("Range") String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                @SuppressLint("Range") String album_id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                @SuppressLint("Range") String size = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));

                // A null artist becomes "unknown" before the Song is built; the other columns are
                // passed through as returned, null included.
                if (artist == null) {
                    artist = "unknown";
                }

                //clear any extra details on title
                title = new FormatSongTitleUtil().formatSongTitle(title);

                song = new Song(title, artist, album, album_id, size, currentSongData, false);
            }
            // The cursor is closed whether or not a row was found, before any preference work
            // starts.
            cursor.close();
        }

        if (song != null) {
            preferences = context.getSharedPreferences(STORAGE_SONG_DETAILS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            Gson gson = new Gson();
            String json = gson.toJson(song);
            editor.putString(CURRENT_SONG, json);
            editor.apply();
        }
    }

    /**
     * Returns null until a setCurrentSongIndex call has found a matching MediaStore row, and again
     * after clearStorageSongDetails.
     */
    public Song getCurrentSong() {
        preferences = context.getSharedPreferences(STORAGE_SONG_DETAILS, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = preferences.getString(CURRENT_SONG, null);
        Type type = new TypeToken<Song>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    /**
     * The index is written first and kept even when the lookup finds nothing, so the stored index
     * and stored current song can then point at different tracks.
     */
    public void setCurrentSongIndex(int currentSongIndex, String currentSongData) {
        preferences = context.getSharedPreferences(STORAGE_SONG_DETAILS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(CURRENT_SONG_INDEX, currentSongIndex);
        editor.apply();

        // Runs a content resolver query on the calling thread.
        setCurrentSong(currentSongData);
    }

    public int getCurrentSongIndex() {
        preferences = context.getSharedPreferences(STORAGE_SONG_DETAILS, Context.MODE_PRIVATE);
        // -1 means no index has been saved yet or the file was cleared.
        return preferences.getInt(CURRENT_SONG_INDEX, -1);
    }

    /**
     * Removes the queue, current song, index, duration, seek position and availability flag
     * together; the equalizer, theme and permission files are untouched.
     */
    public void clearStorageSongDetails() {
        preferences = context.getSharedPreferences(STORAGE_SONG_DETAILS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Duration and seek position are stored as plain ints with no unit conversion; both read back
     * as 0 when unset or cleared.
     */
    public void setCurrentSongDuration(int currentDuration) {
        preferences = context.getSharedPreferences(STORAGE_SONG_DETAILS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(CURRENT_SONG_DURATION, currentDuration);
        editor.apply();
    }

    public int getCurrentSongDuration() {
        preferences = context.getSharedPreferences(STORAGE_SONG_DETAILS, Context.MODE_PRIVATE);
        return preferences.getInt(CURRENT_SONG_DURATION, 0);
    }

    public void setCurrentSongPosition(int position) {
        preferences = context.getSharedPreferences(STORAGE_SONG_DETAILS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(CURRENT_SONG_SEEK_VALUE, position);
        editor.apply();
    }

    public int getCurrentSongPosition() {
        preferences = context.getSharedPreferences(STORAGE_SONG_DETAILS, Context.MODE_PRIVATE);
        return preferences.getInt(CURRENT_SONG_SEEK_VALUE, 0);
    }

    public void setSongsAvailability(boolean val) {
        preferences = context.getSharedPreferences(STORAGE_SONG_DETAILS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_SONGS_AVAILABLE, val);
        editor.apply();
    }

    public boolean getSongsAvailability() {
        preferences = context.getSharedPreferences(STORAGE_SONG_DETAILS, Context.MODE_PRIVATE);
        // Reads as false on a fresh install or after clearStorageSongDetails.
        return preferences.getBoolean(IS_SONGS_AVAILABLE, false);
    }

    /**
     * Replaces the whole list; getCustomEqualizer returns null until this has been called once.
     */
    public void setCustomEqualizer(ArrayList<Integer> arrayList) {
        preferences = context.getSharedPreferences(STORAGE_EQUALIZER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(arrayList);
        editor.putString(CUSTOM_EQUALIZER, json);
        editor.apply();
    }

    public ArrayList<Integer> getCustomEqualizer() {
        preferences = context.getSharedPreferences(STORAGE_EQUALIZER, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = preferences.getString(CUSTOM_EQUALIZER, null);
        // Without the Integer type token Gson would read the JSON numbers back as Double values.
        Type type = new TypeToken<ArrayList<Integer>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    public void setCurrentEqualizer(int selectedEqualizer) {
        preferences = context.getSharedPreferences(STORAGE_EQUALIZER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(CURRENT_EQUALIZER, selectedEqualizer);
        editor.apply();
    }

    public int getCurrentEqualizer() {
        preferences = context.getSharedPreferences(STORAGE_EQUALIZER, Context.MODE_PRIVATE);
        // Defaults to 1, not 0, when no equalizer has been chosen.
        return preferences.getInt(CURRENT_EQUALIZER, 1);
    }

    public void setBassValue(int value) {
        preferences = context.getSharedPreferences(STORAGE_EQUALIZER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(BASS_VALUE, value);
        editor.apply();
    }

    public int getBassValue() {
        preferences = context.getSharedPreferences(STORAGE_EQUALIZER, Context.MODE_PRIVATE);
        // Bass, virtualizer and preset reverb values all read back as 0 until first set.
        return preferences.getInt(BASS_VALUE, 0);
    }

    public void setVirtualizerValue(int value) {
        preferences = context.getSharedPreferences(STORAGE_EQUALIZER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(VIRTUALIZER_VALUE, value);
        editor.apply();
    }

    public int getVirtualizerValue() {
        preferences = context.getSharedPreferences(STORAGE_EQUALIZER, Context.MODE_PRIVATE);
        return preferences.getInt(VIRTUALIZER_VALUE, 0);
    }

    public void setPresetReverbValue(int value) {
        preferences = context.getSharedPreferences(STORAGE_EQUALIZER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PRESET_REVERB_VALUE, value);
        editor.apply();
    }

    public int getPresetReverbValue() {
        preferences = context.getSharedPreferences(STORAGE_EQUALIZER, Context.MODE_PRIVATE);
        return preferences.getInt(PRESET_REVERB_VALUE, 0);
    }

    public void setPermissionGranted(boolean granted) {
        preferences = context.getSharedPreferences(STORAGE_PERMISSION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PERMISSION_GRANTED, granted);
        editor.apply();
    }

    public boolean getPermissionGranted() {
        preferences = context.getSharedPreferences(STORAGE_PERMISSION, Context.MODE_PRIVATE);
        // Defaults to false, so a first launch reads as not granted.
        return preferences.getBoolean(PERMISSION_GRANTED, false);
    }

    /**
     * Stored in the equalizer file next to the other equalizer values.
     */
    public void setEqualizerOnOff(boolean val) {
        preferences = context.getSharedPreferences(STORAGE_EQUALIZER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(EQUALIZER_ON_OFF, val);
        editor.apply();
    }

    public boolean getEqualizerOnOff() {
        preferences = context.getSharedPreferences(STORAGE_EQUALIZER, Context.MODE_PRIVATE);
        return preferences.getBoolean(EQUALIZER_ON_OFF, false);
    }

    public void setSelectedTheme(int val) {
        preferences = context.getSharedPreferences(STORAGE_THEME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(THEME_SELECTED, val);
        editor.apply();
    }

    public int getSelectedTheme() {
        preferences = context.getSharedPreferences(STORAGE_THEME, Context.MODE_PRIVATE);
        // Defaults to 0 when no theme has been chosen.
        return preferences.getInt(THEME_SELECTED, 0);
    }

    public void setColor1(String color) {
        preferences = context.getSharedPreferences(STORAGE_THEME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(COLOR_1, color);
        editor.apply();
    }

    public String getColor1() {
        preferences = context.getSharedPreferences(STORAGE_THEME, Context.MODE_PRIVATE);
        // Colors are kept as strings exactly as passed with no format check; when unset, the two
        // getters return these fixed hex strings.
        return preferences.getString(COLOR_1, "#1a1a00");
    }

    public void setColor2(String color) {
        preferences = context.getSharedPreferences(STORAGE_THEME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(COLOR_2, color);
        editor.apply();
    }

    public String getColor2() {
        preferences = context.getSharedPreferences(STORAGE_THEME, Context.MODE_PRIVATE);
        return preferences.getString(COLOR_2, "#000000");
    }

    public void setClickedColorSelection(int val) {
        preferences = context.getSharedPreferences(STORAGE_THEME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(CLICKED_COLOR_SELECTION, val);
        editor.apply();
        // Logs every stored selection at debug level under TAG.
        Log.d(TAG, "setClickedColorSelection: " + val);
    }

    public int getClickedColorSelection() {
        preferences = context.getSharedPreferences(STORAGE_THEME, Context.MODE_PRIVATE);
        // Defaults to 1 when nothing has been selected.
        return preferences.getInt(CLICKED_COLOR_SELECTION, 1);
    }

    public void setGradientStyle(int val) {
        preferences = context.getSharedPreferences(STORAGE_THEME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(GRADIENT_STYLE, val);
        editor.apply();
    }

    public int getGradientStyle() {
        preferences = context.getSharedPreferences(STORAGE_THEME, Context.MODE_PRIVATE);
        // Writing GRADIENT_STYLE never changes GRADIENT_STYLE_TEMP; both read back as 7 until
        // their own setter runs.
        return preferences.getInt(GRADIENT_STYLE, 7);
    }

    public void setGradientStyleTemp(int val) {
        preferences = context.getSharedPreferences(STORAGE_THEME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(GRADIENT_STYLE_TEMP, val);
        editor.apply();
    }

    public int getGradientStyleTemp() {
        preferences = context.getSharedPreferences(STORAGE_THEME, Context.MODE_PRIVATE);
        return preferences.getInt(GRADIENT_STYLE_TEMP, 7);
    }
}
