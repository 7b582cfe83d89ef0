/*
 * Appends to the stored play queue each given song not already in it, in the given order, and
 * saves the queue back through StorageUtil; songs already present are skipped, not moved.
 */
package com.lorberen.musicplayer.util;

import android.content.Context;

import com.lorberen.musicplayer.songs.Song;

import java.util.ArrayList;

class EnqueueListUtil {
    void enqueueSongs(Context mContext, ArrayList<Song> songs) {
        StorageUtil storageUtil = new StorageUtil(mContext);
        ArrayList<Song> queueList = storageUtil.getQueue();
        for (Song song : songs) {
            if (!queueList.contains(song)) {
                queueList.add(song);
            }
        }
        storageUtil.setQueue(queueList);
    }
}
