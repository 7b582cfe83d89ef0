/*
 * Adds one song to the end of the stored play queue if it is not already there, saves the queue
 * and sends a broadcast so listeners reload it. A song already queued only shows a toast and
 * changes nothing.
 */
package com.lorberen.musicplayer.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lorberen.musicplayer.songs.Song;

import java.util.ArrayList;

public class EnqueueSingleSongUtil {
    public void enqueueSong(Context mContext, Song song) {
        StorageUtil storageUtil = new StorageUtil(mContext);
        ArrayList<Song> songsList;
        songsList = storageUtil.getQueue();

        if (!songsList.contains(song)) {
            songsList.add(song);
            Toast.makeText(mContext, "succeed", Toast.LENGTH_SHORT).show();
            storageUtil.setQueue(songsList);
            Intent intent = new Intent("com.lorberen.musicplayer.service.BROADCAST_LOAD_NEW_SONGS");
            mContext.sendBroadcast(intent);
        } else {
            Toast.makeText(mContext, "already exists", Toast.LENGTH_SHORT).show();
        }
    }
}
