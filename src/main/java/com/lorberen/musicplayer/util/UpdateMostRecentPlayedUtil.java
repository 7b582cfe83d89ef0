/*
 * Records one play of a song in two database tables opened through DBHelper. In most_played_table
 * it adds 1 to play_count for the row whose song_data equals the song's path, or inserts a new row
 * with play_count 1. In recent_played_table it removes any existing row for that path, trims one
 * row once the table holds 30 or more, and inserts the song as a new row, so a table at or below
 * 30 rows never grows past 30. Steps run as separate statements with no transaction, and any
 * exception is printed and swallowed, so a failure can leave the tables partly updated without
 * telling the caller.
 */
package com.lorberen.musicplayer.util;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.songs.Song;

public class UpdateMostRecentPlayedUtil {
    private static final String TAG = "UpdateMostRecent";

    /**
     * The path from song.getData() identifies the song in both tables; the other Song fields are
     * only copied into newly inserted rows.
     */
    public void incrementPlayCountRecentPlayed(Context context, Song song) {
        DBHelper helper = DBHelper.getInstance(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        try {
            String table_name = "most_played_table";
            String select[] = {"song_data"};
            String whereClause = "song_data" + " = ? ";
            String whereArgs[] = {song.getData()};

            Cursor cursor = null;
            try {
                // If this query throws, cursor stays null and the else branch inserts a new row
                // even when one already exists.
                cursor = database.query(table_name, select, whereClause, whereArgs, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (cursor != null && cursor.moveToFirst()) {
                // The increment happens inside SQL with a bound argument, so read and write are
                // one statement; for example, play_count 4 becomes 5.
                String updateQuery = "UPDATE " + table_name + " SET " + "play_count" + " = " +
                        "play_count" + " + ? WHERE " + "song_data"
                        + " = ? ";
                String selArgs[] = {"1", song.getData()};
                database.execSQL(updateQuery, selArgs);
            } else {
                ContentValues values = new ContentValues();
                values.put("song_title", song.getTitle());
                values.put("song_artist", song.getArtist());
                values.put("song_album", song.getAlbum());
                values.put("song_album_id", song.getAlbum_id());
                values.put("song_size", song.getSize());
                values.put("song_data", song.getData());
                values.put("play_count", 1);

                database.insert(table_name, null, values);
            }
            if (cursor != null) {
                cursor.close();
            }

            //update recent played 30
            table_name = "recent_played_table";
            select = new String[]{"song_data"};
            whereClause = "song_data" + " = ? ";

            // whereArgs still holds the song path set for the most-played step.
            try {
                cursor = database.query(table_name, select, whereClause, whereArgs, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null && cursor.moveToFirst()) {
                // Deleting the old entry first means a replayed song gets a fresh row instead of a
                // duplicate; with 30 rows including this song, the delete leaves 29, no trim
                // follows, and the insert restores 30.
                database.delete(table_name, whereClause, whereArgs);
            }
            if (cursor != null) {
                cursor.close();
            }

            try {
                cursor = database.query(table_name, select, null, null, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (cursor != null) {
                // With 30 rows and the song absent, one row is removed (30 to 29) before the
                // insert brings it back to 30; the removed row is whichever the unordered query
                // returns first, and every row sharing its path is deleted.
                if (cursor.getCount() >= 30) {
                    if (cursor.moveToFirst()) {
                        @SuppressLint("Range") String data = cursor.getString(cursor.getColumnIndex("song_data"));
                        database.delete(table_name, whereClause, new String[]{data});
                    }
                }
                cursor.close();
            }

            ContentValues values = new ContentValues();
            values.put("song_title", song.getTitle());
            values.put("song_artist", song.getArtist());
            values.put("song_album", song.getAlbum());
            values.put("song_album_id", song.getAlbum_id());
            values.put("song_size", song.getSize());
            values.put("song_data", song.getData());

            // insert returns -1 on failure, which is only logged.
            long val = database.insert(table_name, null, values);
            if (val == -1) {
                Log.e(TAG, "incrementPlayCountRecentPlayed: failed to insert");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
