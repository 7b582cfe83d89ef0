/*
 * Static helpers that drive the song-list screens through their views for the playlist tests. Most
 * steps end with TestHost.idle(), so work posted to the main looper runs before the caller
 * asserts. Where Robolectric does not deliver an event, the helpers call the private callback
 * directly by reflection: the drag callback and the media session callback. Results are read in
 * two ways: titles() reads the rows on screen, while queueTitles() and playlistRows() read
 * StorageUtil and the DBHelper database. Tests call startApp before open, so the queue and current
 * song exist when the list is built.
 */
package com.lorberen.musicplayer.playlist;

import static com.lorberen.musicplayer.Tabs.row;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.TestHost;
import com.lorberen.musicplayer.activity.MainActivity;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.songs.Song;
import com.lorberen.musicplayer.util.GetSingleSong;
import com.lorberen.musicplayer.util.StorageUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Drives the song-list screens as a user would, for the playlist tests. */
final class Screens {
    /**
     * Only static members; no instances.
     */
    private Screens() {
    }

    /** MainActivity seeds the queue (all songs, title order) and current song; then the service comes up. */
    static void startApp() {
        // The permission flag is stored before MainActivity is started.
        new StorageUtil(RuntimeEnvironment.getApplication()).setPermissionGranted(true);
        TestHost.startMain();
    }

    /** Opens the song list as a tab or Now Playing would: type 10 queue, 9 playlist, 1 album. */
    static ActivityController<UnderPlaylistActivity> open(int type, String category) {
        // The type and category travel as extras, which is how the screen learns which list to
        // show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnderPlaylistActivity.class)
                .putExtra(UnderPlaylistActivity.SONGS_TYPE, type)
                .putExtra(UnderPlaylistActivity.CATEGORY, category);
        // setup() takes the activity through create, start, resume and visible, so the list is
        // laid out before idling.
        ActivityController<UnderPlaylistActivity> c = Robolectric.buildActivity(UnderPlaylistActivity.class, intent).setup();
        TestHost.idle();
        return c;
    }

    static RecyclerView list(UnderPlaylistActivity a) {
        return a.findViewById(R.id.recyclerViewUnderPlaylist);
    }

    static void tapRow(RecyclerView rv, int position, int viewId) {
        // The click goes to a child view chosen by id, so the same row can play a song or open its
        // action menu.
        row(rv, position).findViewById(viewId).performClick();
        TestHost.idle();
    }

    /** Opens the row's action menu and picks one item of song_action_layout. */
    static Dialog action(UnderPlaylistActivity a, int position, int itemId) {
        // Tapping the row's action icon shows a dialog, which getLatestDialog then returns.
        tapRow(list(a), position, R.id.imgActionSongObject);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An itemId of 0 leaves the dialog open and unclicked, so the caller can inspect it.
        if (itemId != 0) {
            dialog.findViewById(itemId).performClick();
            TestHost.idle();
        }
        return dialog;
    }

    /** What ItemTouchHelper calls while a row is dragged over its neighbour. */
    static void drag(RecyclerView rv, int from, int to) {
        // Assumes the ItemTouchHelper is the list's first item decoration.
        ItemTouchHelper helper = (ItemTouchHelper) rv.getItemDecorationAt(0);
        // The callback is a private field of ItemTouchHelper, so reflection is the only way to
        // reach it.
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");
        // The result of row is discarded; the call runs only for what it does to the list before
        // both view holders are looked up.
        row(rv, 0);
        // One onMove call is one step over a neighbour. A move of several places would need one
        // call per adjacent pair, and no drop or clearView step follows.
        callback.onMove(rv, rv.findViewHolderForAdapterPosition(from), rv.findViewHolderForAdapterPosition(to));
    }

    static List<String> titles(RecyclerView rv) {
        List<String> titles = new ArrayList<>();
        // Reads every adapter position, so every row must be reachable through row().
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(rv, i).findViewById(R.id.txTitleSongObject)).getText().toString());
        }
        return titles;
    }

    static List<String> queueTitles() {
        List<String> titles = new ArrayList<>();
        // Reads the stored queue, not the screen, so a reordering shows here only once it has been
        // saved.
        for (Song song : new StorageUtil(RuntimeEnvironment.getApplication()).getQueue()) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    /** Next, as the media session delivers it (Robolectric's session does not dispatch). */
    static void skipToNext() {
        // The service's private session callback is invoked directly, because Robolectric's
        // session does not dispatch to it.
        MediaSessionCompat.Callback callback = ReflectionHelpers.getField(TestHost.service(), "mMediaSessionCallback");
        callback.onSkipToNext();
        TestHost.idle();
    }

    static void addToPlaylist(String playlist, String path, int sortOrder) {
        // Title, artist, album, album id and size come from the file at path, so that file must
        // exist.
        Song song = new GetSingleSong().getSong(RuntimeEnvironment.getApplication(), path);
        ContentValues v = new ContentValues();
        v.put("song_title", song.getTitle());
        v.put("song_artist", song.getArtist());
        v.put("song_album", song.getAlbum());
        v.put("song_album_id", song.getAlbum_id());
        v.put("song_size", song.getSize());
        v.put("song_data", path);
        v.put("sort_order", sortOrder);
        v.put("playlist_name", playlist);
        // Writes straight to playlist_songs_table, so tests can seed a playlist without going
        // through the UI.
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .insert("playlist_songs_table", null, v);
    }

    /** "title:sort_order" of a playlist's rows, in sort order. */
    static List<String> playlistRows(String playlist) {
        List<String> rows = new ArrayList<>();
        // Rows with equal sort_order, including NULL, are ordered by title, which keeps the result
        // stable.
        Cursor c = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(
                "SELECT song_title, sort_order FROM playlist_songs_table WHERE playlist_name = ? ORDER BY sort_order, song_title",
                new String[]{playlist});
        while (c.moveToNext()) {
            // A NULL sort_order comes back as null from getString and prints as "null" in the
            // string.
            rows.add(c.getString(0) + ":" + c.getString(1));
        }
        c.close();
        return rows;
    }
}
