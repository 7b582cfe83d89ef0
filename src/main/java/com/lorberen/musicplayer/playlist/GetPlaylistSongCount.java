/*
 * Counts the rows of playlist_songs_table whose playlist_name equals the given name, by querying
 * only the song_data column and taking the cursor's row count. A failed query is printed and
 * yields 0, as does a name with no rows.
 */
package com.lorberen.musicplayer.playlist;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorberen.musicplayer.dbHelpers.DBHelper;

class GetPlaylistSongCount {
    int getPlaylistSongCount(Context mContext, String playlistName) {

        SQLiteDatabase db = DBHelper.getInstance(mContext)
                .getWritableDatabase();
        Cursor cursor = null;
        try {
            String selection = "playlist_name = ? ";
            String[] selectionArgs = new String[]{playlistName};
            cursor = db.query("playlist_songs_table",
                    new String[]{"song_data"},
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null
            );
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Stays 0 when the query threw, so callers cannot tell an error from an empty playlist.
        int songCount = 0;
        if (cursor != null) {
            songCount = cursor.getCount();
            cursor.close();
        }
        return songCount;
    }
}
