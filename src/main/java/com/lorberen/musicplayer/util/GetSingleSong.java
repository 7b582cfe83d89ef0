/*
 * Builds one Song from the MediaStore row whose file path equals songPath. It returns null when
 * the path is null, the query fails or no row matches. The title goes through FormatSongTitleUtil,
 * and a missing artist becomes unknown.
 */
package com.lorberen.musicplayer.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.lorberen.musicplayer.songs.Song;

public class GetSingleSong {

    public Song getSong(Context mContext, String songPath) {
        Song song = null;
        if (songPath == null) {
            return null;
        }
        Cursor mCursor = null;
        String selection = MediaStore.Audio.Media.DATA + " = ? ";
        String[] projection = new String[]{MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.SIZE};
        String[] selectionArgs = new String[]{songPath};
        try {
            mCursor = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mCursor != null) {
            // Only the first matching row is used; a null title would make formatSongTitle throw.
            if (mCursor.moveToFirst()) {
                String Title = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String Artist = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                String Album = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                String albumIdString = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                String Size = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                if (Artist == null) {
                    Artist = "unknown";
                }
                String newTitle = new FormatSongTitleUtil().formatSongTitle(Title);
                // songPath is stored as the song's data, so the Song carries the path that was
                // looked up; album id and size stay strings as read.
                song = new Song(newTitle, Artist, Album, albumIdString, Size, songPath, false);

            }
            mCursor.close();
        }
        return song;
    }
}
