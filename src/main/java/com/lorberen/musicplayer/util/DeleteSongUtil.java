/*
 * Removes one song from the device in three steps. It finds the MediaStore id for the song's file
 * path, then deletes the path from the app's own tables and the MediaStore row together in one
 * database transaction. Last it deletes the file on disk and notifies observers of the media
 * provider. Every failure before the file step returns false without touching the disk, while
 * failures in deleting the file itself are only logged.
 */
package com.lorberen.musicplayer.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.songs.Song;

import java.io.File;

public class DeleteSongUtil {
    private static final String TAG = "DeleteSongUtil";

    /** Returns whether the song's MediaStore row was deleted. */
    public boolean deleteSong(Context mContext, Song song) {
        // Column 1 (DATA) is the path read back later to delete the file.
        String[] proj = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA
        };
        // -1 means no MediaStore row has this exact path or the lookup failed, and nothing is
        // deleted then.
        int songId = getSongId(mContext,song.getData());
        if (songId == -1) return false;
        // songId is an int from getSongId, so the IN list holds a single number, e.g. _id IN (42).
        String selection = "_id IN (" + songId + ")";
        try {
            Cursor c = null;
            try {
                // A query failure leaves c null, so no delete is attempted and no success is
                // reported.
                c = mContext.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, selection,
                        null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (c != null) {
                try {
                    // App rows go first, so the recent, most played, playlist and lyrics tables
                    // lose the path before the MediaStore row does. They are deleted in one
                    // transaction with it, so a refused MediaStore delete keeps them too.
                    SQLiteDatabase mDatabase = DBHelper.getInstance(mContext).getWritableDatabase();
                    mDatabase.beginTransaction();
                    try {
                        String songData = song.getData();
                        String table = "recent_played_table";
                        String whereClause = "song_data = ? ";
                        String[] whereArgs = new String[]{songData};
                        mDatabase.delete(table, whereClause, whereArgs);
                        mDatabase.delete("most_played_table", whereClause, whereArgs);
                        mDatabase.delete("playlist_songs_table", whereClause, whereArgs);
                        mDatabase.delete("lyrics_table", whereClause, whereArgs);

                        mContext.getContentResolver().delete(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                selection, null);
                        // Reached only when the MediaStore delete did not throw; without this call
                        // endTransaction rolls back the four table deletes.
                        mDatabase.setTransactionSuccessful();
                    } finally {
                        mDatabase.endTransaction();
                    }
                } catch (Exception e) {
                    // A refused delete keeps the file and the app's rows, and reports no success.
                    e.printStackTrace();
                    c.close();
                    return false;
                }

                // Walks the rows of the earlier query and deletes each file named in column 1. A
                // failed delete is only logged, and the method still reports success.
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String name = c.getString(1);
                    try {
                        File f = new File(name);
                        if (!f.delete()) {
                            Log.e(TAG, "deleteSong: " + song.getTitle() + " can't be deleted");
                        }
                        c.moveToNext();
                    } catch (SecurityException e) {
                        c.moveToNext();
                    } catch (NullPointerException e) {
                        Log.e(TAG, "Failed to find file " + name);
                        c.moveToNext();
                    }
                }
                c.close();
            } else {
                return false;
            }
            // Tells observers of the media provider that its content changed, so lists built from
            // it can reload.
            mContext.getContentResolver().notifyChange(Uri.parse("content://media"), null);
            Toast.makeText(mContext, song.getTitle() + " deleted", Toast.LENGTH_SHORT).show();
            return true;
        } catch (SecurityException ignored) {
            // failed to delete the song due to lack of permission
            return false;
        }
    }

    /**
     * Returns the _id of the first MediaStore row whose DATA equals songData exactly, or -1 when
     * there is none or the query fails.
     */
    private int getSongId(Context mContext, String songData) {
        Cursor cursor = null;
        String selection = MediaStore.Audio.Media.DATA + " = ? ";
        String[] projection = new String[]{MediaStore.Audio.Media._ID};
        String[] selectionArgs = new String[]{songData};
        try {
            cursor = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int songId = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                songId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            }
            cursor.close();
        }
        return songId;
    }
}
