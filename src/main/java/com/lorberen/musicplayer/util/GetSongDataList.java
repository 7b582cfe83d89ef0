/*
 * Builds a list of audio file paths for one kind of list chosen by listType. Types 6, 7 and 9 read
 * paths from the app's recent, most played and playlist tables and return early, dropping rows
 * whose file is gone and deleting them from the table. Every other type queries MediaStore, then
 * runs the rows through one shared loop that keeps only existing files and applies per-type
 * filters. database is set by types 6, 7 and 9 before checkSongAvailability may call
 * removeDeletedSong, and mContext is set at the start for getGenreSongList. pathSet is filled by
 * getGenreSongList and read by the loop for songs with no genre.
 */
package com.lorberen.musicplayer.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.lorberen.musicplayer.dbHelpers.DBHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public class GetSongDataList {
    /**
     * Writable database, set only by types 6, 7 and 9; removeDeletedSong uses it, so it must be
     * set before any missing file is found.
     */
    private SQLiteDatabase database;
    /**
     * Context of the current call, read by getGenreSongList.
     */
    private Context mContext;

    /**
     * folderName is the album, artist, genre or playlist name depending on listType;
     * querySelection is the genre id for type 3 and the folder path for type 4. Query failures are
     * printed and give an empty list.
     */
    public ArrayList<String> songDataList(Context context, int listType, String folderName, String querySelection) {
        ArrayList<String> songData = new ArrayList<>();
        Log.d(TAG, "getSongListUtil: type: " + listType + " category: " + folderName);
        mContext = context;
        Cursor mCursor = null;
        ContentResolver musicResolver = mContext.getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATE_MODIFIED};
        String[] selectionArg;
        String sortOrder;
        switch (listType) {
            case 11: // all songs, no size filter
                    sortOrder = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC";
                try {
                    // Type 11 alone has no selection, so songs of any size are listed, sorted by
                    // title ignoring case.
                    mCursor = musicResolver.query(musicUri, projection, null, null, sortOrder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default: // songs of an album (type 1) or of an artist
                // 51200 bytes is 50 × 1024, the floor shared by types 0, 3, 4, 8 and the album and
                // artist lists.
                String selection = MediaStore.Audio.Media.SIZE + " >= 51200 AND ";
                if (listType == 1) {
                    // LIKE with no wildcard in the argument matches the whole name, but SQLite's
                    // LIKE ignores ASCII case, so Rock also matches rock; a % or _ inside the name
                    // still acts as a wildcard.
                    selection = selection + MediaStore.Audio.Media.ALBUM + " LIKE?";
                } else {
                    selection = selection + MediaStore.Audio.Media.ARTIST + " LIKE?";
                }
                selectionArg = new String[]{folderName};
                sortOrder = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC";
                try {
                    mCursor = musicResolver.query(musicUri, projection, selection, selectionArg, sortOrder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 0:
            case 8: // songs of at least 50 KB; type 8 is filtered by modification date below
                selection = MediaStore.Audio.Media.SIZE + " >= 51200 ";
                sortOrder = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC";
                try {
                    mCursor = musicResolver.query(musicUri, projection, selection, null, sortOrder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3: // songs of a genre, or songs without any genre
                sortOrder = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC";
                // Any name but unknown is a real genre whose id comes in querySelection; a null id
                // falls back to 0 and a non-numeric one makes Long.parseLong throw out of this
                // method.
                if (!folderName.equals("unknown")) {
                    if (querySelection == null) {
                        querySelection = "0";
                    }
                    Uri genreUri = MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(querySelection));
                    selection = MediaStore.Audio.Media.SIZE + " >= 51200";
                    try {
                        mCursor = musicResolver.query(genreUri, projection, selection, null, sortOrder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Songs without a genre: collect every genre member path into pathSet first,
                    // then list all songs of at least 51200 bytes and let the loop drop those in
                    // pathSet.
                    getGenreSongList();
                    selection = MediaStore.Audio.Media.SIZE + " >= 51200";
                    try {
                        mCursor = musicResolver.query(musicUri, projection, selection, null, sortOrder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 5: // songs smaller than 50 KB
                selection = MediaStore.Audio.Media.SIZE + " < 51200 ";
                sortOrder = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC";
                try {
                    mCursor = musicResolver.query(musicUri, projection, selection, null, sortOrder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4: // songs in a folder
                // A trailing % also matches subfolders and sibling folders sharing the prefix; the
                // loop below keeps only files directly in querySelection.
                selection = MediaStore.Audio.Media.DATA + " LIKE ? ";
                selectionArg = new String[]{querySelection + "%"};
                sortOrder = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC";
                try {
                    mCursor = musicResolver.query(musicUri, projection, selection, selectionArg, sortOrder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 6: // recently played songs
                database = DBHelper.getInstance(mContext).getWritableDatabase();
                String tableName = "recent_played_table";
                String OrderBy = "sort_order";
                String limit = "30";
                String[] column = {"song_data"};
                try {
                    // Newest first by sort_order, at most 30 rows; missing files are left out and
                    // removed from the table as they are met.
                    Cursor cursor = database.query(tableName, column, null, null,
                            null, null, OrderBy + " COLLATE NOCASE DESC ", limit);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String songDATA = cursor.getString
                                    (cursor.getColumnIndex("song_data"));
                            if (checkSongAvailability(songDATA, folderName, tableName)) {
                                songData.add(songDATA);
                            }
                        }
                        cursor.close();
                    }
                    // Returns here so the MediaStore loop below never sees these paths; a query
                    // exception instead falls to break and yields an empty list.
                    return songData;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 7: // most played songs
                database = DBHelper.getInstance(mContext).getWritableDatabase();
                tableName = "most_played_table";
                OrderBy = "play_count";
                limit = "30";
                String[] mostPlayedColumn = {"song_data"};
                try {
                    // Highest play_count first, at most 30 rows, pruned of missing files the same
                    // way as recent songs.
                    Cursor cursor = database.query(tableName, mostPlayedColumn, null, null,
                            null, null, OrderBy + " COLLATE NOCASE DESC ", limit);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String songDATA = cursor.getString(cursor.getColumnIndex("song_data"));

                            if (checkSongAvailability(songDATA, folderName, tableName)) {
                                songData.add(songDATA);
                            }
                        }
                        cursor.close();
                    }
                    return songData;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 9: // songs of a playlist
                database = DBHelper.getInstance(mContext).getWritableDatabase();
                try {
                    tableName = "playlist_songs_table";
                    String[] playlistColumn = {"song_data"};
                    String[] whereArgs = new String[]{folderName};
                    String where = "playlist_name = ? ";
                    try {
                        // All rows of the playlist named folderName, with no sort order given; a
                        // missing file is removed from that playlist only.
                        Cursor cursor = database.query(tableName, playlistColumn, where, whereArgs,
                                null, null, null);
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                String songDATA = cursor.getString(cursor.getColumnIndex("song_data"));

                                if (checkSongAvailability(songDATA, folderName, tableName)) {
                                    songData.add(songDATA);
                                }
                            }
                            cursor.close();
                        }
                        return songData;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        // Shared filter for the MediaStore types: a row is kept only if its file exists, then the
        // type decides.
        if (mCursor != null) {
            String filePath;
            while (mCursor.moveToNext()) {
                filePath = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                String fileSize = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                File mFile = new File(filePath);
                if (mFile.exists()) {
                    if (listType == 3 && folderName.equals("unknown")) {
                        // pathSet holds members of any genre, so only genre-less paths pass; it is
                        // not cleared between calls on one instance.
                        if (!pathSet.contains(filePath)) {
                            songData.add(filePath);
                        }
                    } else if (listType == 4) {
                        // Example with querySelection /sdcard/Music: /sdcard/Music/a.mp3 gives
                        // folder /sdcard/Music and is kept, while /sdcard/Music/Old/b.mp3 and
                        // /sdcard/Music2/c.mp3 matched the LIKE but fail this check.
                        int index = filePath.lastIndexOf("/");
                        String folderPath = "";
                        if (index != -1) {
                            folderPath = filePath.substring(0, index);
                        }
                        if (folderPath.equals(querySelection)) {
                            // Size must be numeric. A row with no size is left out.
                            long size = fileSize == null ? 0 : Long.parseLong(fileSize);
                            // Folder lists need at least 51200 bytes, the same as the other
                            // lists.
                            if (size >= 51200) {
                                songData.add(filePath);
                            }
                        }
                    } else if (listType == 8) {
                        // keep only songs modified within the last 60 days
                        String date = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
                        // DATE_MODIFIED is in seconds, so now is divided by 1000; 5184000 is 60 ×
                        // 86400 seconds. A null date makes parseLong throw.
                        long lastAdded = (System.currentTimeMillis() / 1000) - Long.parseLong(date);
                        if (lastAdded <= 5184000) {
                            songData.add(filePath);
                        }
                    } else {
                        // All remaining types keep every existing file.
                        songData.add(filePath);
                    }
                }
            }
            mCursor.close();
        }
        return songData;
    }

    /**
     * Returns false for a missing file and also drops that path from the list's table: from the
     * playlist named folderName, or from the recent or most played table.
     */
    private boolean checkSongAvailability(String songData, String folderName, String tableName) {
        File mFile = new File(songData);
        if (mFile.exists()) {
            return true;
        } else {
            removeDeletedSong(songData, folderName, tableName);
            return false;
        }
    }

    /**
     * Paths of songs that belong to at least one genre, kept in insertion order; only
     * getGenreSongList adds to it.
     */
    private final LinkedHashSet<String> pathSet = new LinkedHashSet<>();
    private static final String TAG = "GetSongDataList";

    /**
     * Queries every genre id, then the members of each genre of at least 51200 bytes, adding their
     * paths to pathSet. An id that fails to parse leaves uriId at 0, so the members of genre 0 are
     * queried instead.
     */
    private void getGenreSongList() {

        Cursor cursor = null;
        ContentResolver resolver = mContext.getContentResolver();

        String[] projection = {MediaStore.Audio.Genres._ID};

        try {
            cursor = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, projection, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {

                int uriIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID);
                Uri genreUri;
                long uriId = 0;

                try {
                    uriId = Long.parseLong(cursor.getString(uriIndex));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                genreUri = MediaStore.Audio.Genres.Members.getContentUri("external", uriId);
                // The genre cursor was created with the earlier projection, so swapping it here
                // only affects the member queries.
                projection = new String[]{MediaStore.Audio.Genres.Members.DATA};

                Cursor dataCursor = null;

                try {
                    dataCursor = resolver.query(genreUri, projection, MediaStore.Audio.Media.SIZE + " >= 51200", null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (dataCursor != null) {

                    while (dataCursor.moveToNext()) {
                        int columnIndex = dataCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.DATA);
                        String path = dataCursor.getString(columnIndex);
                        pathSet.add(path);
                    }
                    dataCursor.close();
                }
            }

            cursor.close();
        }
    }

    /**
     * database must already be open. In the playlist table only rows matching both the path and
     * the playlist name are removed; the recent and most played tables hold no playlist name.
     */
    private void removeDeletedSong(String songData, String playlistName, String tableName) {
        try {
            String[] whereArgs = new String[]{songData, playlistName};
            String where = "song_data = ?  AND " +
                    "playlist_name = ? ";
            if (!tableName.equals("playlist_songs_table")) {
                whereArgs = new String[]{songData};
                where = "song_data = ? ";
            }
            // Delete errors are printed and ignored, so the caller's list is built either way.
            database.delete(tableName, where, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
