package com.lorberen.musicplayer.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.lorberen.musicplayer.songs.Song;

import java.util.ArrayList;

/**
 * Replaces or extends the stored queue with the songs of one category, always sorted by title
 * ascending. The play service is notified by broadcast.
 */
public class PlayEnqueuePlaylist {
    private static final String TAG = "PlayEnqueuePlaylist";
    private Context mContext;
    private int mType;
    private String mCategory;
    private String mSubCategory;

    public void playEnqueuePlaylist(Context context, int type, String category_name, String sub_category){
        //save the songs list and the current song to the storage
        //so that the play service can fetch them when required
        mType = type;
        mContext = context;
        mCategory = category_name;
        mSubCategory = sub_category;

        //use Storage Util to store playable file details
        StorageUtil storageUtil = new StorageUtil(mContext);

        //check if storage contains the songs details or not if it contains then clear the song past song details
        if (storageUtil.getSongsAvailability()){
            //storage contains past song details
            //clear the past details
            storageUtil.clearStorageSongDetails();
            Log.d(TAG, "playEnqueuePlaylist: songs available");
        }

        //get the songs of the selected category
        GetSongListUtil getSongListUtil = new GetSongListUtil();
        ArrayList<Song> SongList = getSongListUtil.getSongListUtil(mContext, mType, mCategory, mSubCategory, "title", "ASC");
        if (SongList == null) {
            return;
        }
        if (SongList.size() <= 0) {
            return;
        }

        //change the boolean songs availability to true of the storage, now that there are songs
        storageUtil.setSongsAvailability(true);

        //store the playable file details to the storage as Current Playlist
        storageUtil.setQueue(SongList);

        // Sent only after the new queue has been stored.
        sendLoadNewSongsBroadcast();

        //store the currently playing first file index to the storage
        int currentSongIndex = 0;
        // The first song, index 0, becomes current, and its index and path are saved together.
        String currentSongPath = SongList.get(currentSongIndex).getData();
        storageUtil.setCurrentSongIndex(currentSongIndex, currentSongPath);

        Log.d(TAG, "playEnqueuePlaylist: current song set");

        //send broadcast to play the new song
        Intent songBroadcastIntent = new Intent("com.lorberen.musicplayer.service.BROADCAST_PLAY_NEW_SONG");
        // Sent last, after both the queue and the current index are stored.
        mContext.sendBroadcast(songBroadcastIntent);
    }

    private void sendLoadNewSongsBroadcast(){
        //tell receivers to load the new songs
        Intent intent = new Intent("com.lorberen.musicplayer.service.BROADCAST_LOAD_NEW_SONGS");
        mContext.sendBroadcast(intent);
    }

    //enqueue all songs to the storage
    public void enqueue(Context context, int type, String category_name, String sub_category){
        // Unlike playEnqueuePlaylist, this leaves availability and the current song alone and
        // hands the list to EnqueueListUtil. An empty category returns with no broadcast or toast.
        mType = type;
        mContext = context;
        mCategory = category_name;
        mSubCategory = sub_category;

        //get the songs of the selected category
        GetSongListUtil getSongListUtil = new GetSongListUtil();
        ArrayList<Song> SongList = getSongListUtil.getSongListUtil(mContext, mType, mCategory,
                mSubCategory, "title", "ASC");
        if (SongList == null) {
            return;
        }
        if (SongList.size() <= 0) {
            return;
        }

        EnqueueListUtil enqueueListUtil = new EnqueueListUtil();
        enqueueListUtil.enqueueSongs(mContext, SongList);

        sendLoadNewSongsBroadcast();
        Toast.makeText(mContext, "added to queue", Toast.LENGTH_SHORT).show();


    }
}
