package com.lorberen.musicplayer.dbHelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.lorberen.musicplayer.songs.Song;

import java.util.ArrayList;

/**
 * Adds songs to playlist_songs_table, skipping any whose data path is already in the named
 * playlist. Each call fetches the shared writable database again.
 */
public class AddToPlayList {

    private static final String TAG = "AddToPlayList";

    /**
     * Kept so that addSong shows its success toast only when adding a single song.
     */
    private int type;
    private SQLiteDatabase database;
    /**
     * Result of the last single-song add. addSong sets it to 0 or 1, and the duplicate check sets
     * it to -1.
     */
    private int save;

    /*  Add song to playlist
     *  returns for a single song
     *      0: success
     *      1: can't add
     *      -1: already exists
     *  a song list always returns 0
     * */
    public int addToPlayList(Context context, int type, Song song, ArrayList<Song> songList, String playlistName) {
        Log.d(TAG, "addToPlayList: " + type);
        this.type = type;
        database = DBHelper.getInstance(context).getWritableDatabase();
        if (type == 0) {
            // 0 = single song
            Cursor cursor = null;
            String[] projection = {
                    DBContract.PlaylistSongsTable.COLUMN_DATA};
            // The match needs both the data path and the playlist name, so a song can be in
            // several playlists but only once in each.
            String selection = DBContract.PlaylistSongsTable.COLUMN_DATA + " = ? " + " AND " + DBContract.PlaylistSongsTable.COLUMN_PLAYLIST_NAME + " = ? ";
            String[] selectionArgs = {
                    song.getData(), playlistName};
            try {
                cursor = database.query(
                        DBContract.PlaylistSongsTable.TABLE_NAME,   // The table to query
                        projection,                                 // The array of columns to return (pass null to get all)
                        selection,                                  // The columns for the WHERE clause
                        selectionArgs,                              // The values for the WHERE clause
                        null,                               // don't group the rows
                        null,                                // don't filter by row groups
                        null                               // The sort order
                );
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If the query threw, cursor is still null and the song is inserted with no duplicate
            // check.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // already exists
                    Toast.makeText(context, "already exists in " + playlistName, Toast.LENGTH_SHORT).show();
                    save = -1;
                } else {
                    addSong(context, song, playlistName);
                }
                cursor.close();
            } else {
                addSong(context, song, playlistName);
            }
        } else {
            // otherwise = songList
            for (Song s : songList) {
                // Each song is checked on its own. Duplicates are skipped without a toast, and a
                // failed insert doesn't stop the loop.
                Cursor cursor = null;
                String[] projection = {
                        DBContract.PlaylistSongsTable.COLUMN_DATA};
                try {
                    String selection = DBContract.PlaylistSongsTable.COLUMN_DATA + " = ? " + " AND " + DBContract.PlaylistSongsTable.COLUMN_PLAYLIST_NAME + " = ? ";
                    String[] selectionArgs = {
                            s.getData(), playlistName};
                    cursor = database.query(
                            DBContract.PlaylistSongsTable.TABLE_NAME,   // The table to query
                            projection,                                 // The array of columns to return (pass null to get all)
                            selection,                                  // The columns for the WHERE clause
                            selectionArgs,                              // The values for the WHERE clause
                            null,                               // don't group the rows
                            null,                                // don't filter by row groups
                            null                               // The sort order
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // already exists
                        save = -1;
                    } else {
                        addSong(context, s, playlistName);
                    }
                    cursor.close();
                } else {
                    addSong(context, s, playlistName);
                }
            }
            // List mode always reports 0, so callers can't see skipped or failed songs.
            return 0;
        }
        return save;
    }

    /**
     * Inserts one row. sort_order is not set, so it stays NULL. insert returns -1 on failure, and
     * a caught exception also leaves newRowId at -1, so both cases give save = 1.
     */
    private void addSong(Context context, Song song, String playlistName) {
        Log.d(TAG, "addSong: ");
        long newRowId = -1;
        ContentValues values = new ContentValues();
        values.put(DBContract.PlaylistSongsTable.COLUMN_TITLE, song.getTitle());
        values.put(DBContract.PlaylistSongsTable.COLUMN_ARTIST, song.getArtist());
        values.put(DBContract.PlaylistSongsTable.COLUMN_ALBUM, song.getAlbum());
        values.put(DBContract.PlaylistSongsTable.COLUMN_ALBUM_ID, song.getAlbum_id());
        values.put(DBContract.PlaylistSongsTable.COLUMN_SIZE, song.getSize());
        values.put(DBContract.PlaylistSongsTable.COLUMN_DATA, song.getData());
        values.put(DBContract.PlaylistSongsTable.COLUMN_PLAYLIST_NAME, playlistName);
        try {
            newRowId = database.insert(DBContract.PlaylistSongsTable.TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (newRowId == -1) {
            Log.e(TAG, "addToPlayList: can't add to " + playlistName);
            save = 1;
        } else {
            if (type == 0) Toast.makeText(context, "Succeed", Toast.LENGTH_SHORT).show();
            save = 0;
        }
    }
}
