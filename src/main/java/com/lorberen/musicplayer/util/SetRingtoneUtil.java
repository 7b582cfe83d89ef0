/*
 * Makes a song's file the device's default ringtone. It first finds the song's media-store row by
 * file path, reading its size and id, plus its duration on Android Q and later. If the file still
 * exists, it builds values that mark the audio as a ringtone and not a notification or alarm
 * sound. It then updates that row, or inserts a new one when no row was found, and passes the
 * resulting URI to RingtoneManager. A toast reports success or a missing file; a null content URI
 * or a SecurityException ends the call without one.
 */
package com.lorberen.musicplayer.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import com.lorberen.musicplayer.songs.Song;

import java.io.File;

public class SetRingtoneUtil {
    public void setRingtone(Context context, Song song) {
        String songPath = song.getData();
        Uri media_contents = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.DATA + " = ? ";
        String[] selection_args = new String[]{songPath};

        String mediaDuration = "";
        String mediaSize = "";
        String mediaId = null;
        // Duration is read only from Q on; on older versions it stays an empty string and is left
        // out of the values below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String[] column = new String[]{MediaStore.Audio.AudioColumns.SIZE, MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.AudioColumns._ID};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(media_contents, column, selection, selection_args, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                // Only the first matching row is used. With no match, size and duration stay empty
                // strings and the id stays null.
                if (cursor.moveToFirst()) {
                    mediaDuration = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
                    mediaSize = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE));
                    mediaId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                }
                cursor.close();
            }
        } else {
            String[] column = new String[]{MediaStore.Audio.AudioColumns.SIZE, MediaStore.Audio.AudioColumns._ID};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(media_contents, column, selection, selection_args, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    mediaSize = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE));
                    mediaId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                }
                cursor.close();
            }
        }

        // Nothing is written unless the path still names a file on disk.
        File mysong = new File(songPath);
        if (mysong.exists()) {
            String path = "";
            String file_name = "";
            // Splitting at the last slash and joining again with File gives the same path. For
            // example, "/sdcard/Music/a.mp3" becomes "/sdcard/Music" and "a.mp3", and the absolute
            // path is again "/sdcard/Music/a.mp3". With no slash, both parts stay empty.
            int i = songPath.lastIndexOf("/");
            if (i != -1) {
                path = songPath.substring(0, i);
                file_name = songPath.substring(i + 1);
            }

            File ring = new File(path, file_name);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, ring.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, song.getTitle());
            values.put(MediaStore.MediaColumns.SIZE, mediaSize);
            // The MIME type is always set to audio/mp3, whatever the file's real format.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.Audio.Media.ARTIST, song.getArtist());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Audio.AudioColumns.DURATION, mediaDuration);
            }
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);

            //Update the song's row in the database, or insert one if it has none
            try {
                // The insert goes to the audio table chosen for this path, while the update below
                // uses the external table with the row's id.
                Uri uri_tone = MediaStore.Audio.Media.getContentUriForPath(ring.getAbsolutePath());
                // A null content URI skips the update, the insert and the toast, with no message.
                if (uri_tone != null) {
                    // The song's existing row is updated in place, not deleted and inserted again:
                    // deleting a media row also deletes its file. Only a file with no row gets one.
                    Uri newUri;
                    if (mediaId != null) {
                        newUri = Uri.withAppendedPath(media_contents, mediaId);
                        context.getContentResolver().update(newUri, values, null, null);
                    } else {
                        newUri = context.getContentResolver().insert(uri_tone, values);
                    }

                    RingtoneManager.setActualDefaultRingtoneUri(
                            context,
                            RingtoneManager.TYPE_RINGTONE,
                            newUri
                    );
                    Toast.makeText(context, "Ringtone Changed", Toast.LENGTH_SHORT).show();
                }
            } catch (SecurityException ignore) {
            }
        } else {
            // Reached when the song's path no longer names an existing file; no media row or
            // setting is changed.
            Toast.makeText(context, "failed to set ringtone", Toast.LENGTH_SHORT).show();
        }

    }
}
