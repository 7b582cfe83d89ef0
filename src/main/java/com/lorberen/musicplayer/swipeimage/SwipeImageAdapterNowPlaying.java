/*
 * Supplies a pager with one album-art page per song in the saved queue. Each page is a new
 * SwipeImageFragmentNowPlaying that gets its queue index under the key "songIndexNowPlaying". The
 * page count comes from StorageUtil on every getCount call, so a null or empty queue gives zero
 * pages.
 */
package com.lorberen.musicplayer.swipeimage;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lorberen.musicplayer.songs.Song;
import com.lorberen.musicplayer.util.StorageUtil;

import java.util.ArrayList;

public class SwipeImageAdapterNowPlaying extends FragmentStatePagerAdapter {
    private static final String TAG = "SwipeImageAdapterNow";
    private final Context mContext;


    public SwipeImageAdapterNowPlaying(@NonNull FragmentManager fm, Context context) {
        super(fm);
        this.mContext = context;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        SwipeImageFragmentNowPlaying fragment = new SwipeImageFragmentNowPlaying();
        Bundle bundle = new Bundle();
        bundle.putInt("songIndexNowPlaying", position);

        Log.d(TAG, "getItem: position: " + position);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getCount() {
        // The queue is read anew on each call and not cached, so the count follows whatever queue
        // was last saved.
        ArrayList<Song> playlist = new StorageUtil(mContext).getQueue();
        if (playlist != null) {
            if (playlist.size() > 0) {
                return playlist.size();
            } else {
                return 0;
            }
        } else {
            return 0;
        }

    }
}
