/*
 * Shows the album art of one queued song, either as a rectangular card or as a round disk that
 * spins while playback runs, chosen by a saved setting. onCreateView picks the song by the page
 * index argument and loads its artwork through a page-owned Picasso instance with a built-in
 * fallback image. It then creates a MediaBrowserCompat for MediaPlaybackService and, in disk mode
 * on API 19 or higher, an endless rotation animator. onStart connects the browser; on connection a
 * controller is registered and the animator is matched to the current playback state, and later
 * state changes pause or resume it. onDestroy undoes each of these.
 */
package com.lorberen.musicplayer.swipeimage;

import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.picasso.CircleTransformation;
import com.lorberen.musicplayer.service.MediaPlaybackService;
import com.lorberen.musicplayer.songs.Song;
import com.lorberen.musicplayer.util.SettingsUtil;
import com.lorberen.musicplayer.util.StorageUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SwipeImageFragmentNowPlaying extends Fragment {
    private static final String TAG = "SwipeImageFragment";
    /**
     * Stays null unless disk mode is on at API 19 or higher, and also when onCreateView returns
     * early; each animation helper checks for null.
     */
    private ObjectAnimator anim;
    private MediaControllerCompat mediaControllerCompat;
    private MediaBrowserCompat mMediaBrowserCompat;
    /**
     * Read from SettingsUtil in onCreateView; selects the round spinning disk or the rectangular
     * card, for the layout and for every animation path.
     */
    private boolean isRotateDisk;
    /**
     * Built per page in onCreateView so it can carry a failure listener; shut down in onDestroy.
     */
    private Picasso picasso;

    private final MediaBrowserCompat.ConnectionCallback mMediaBrowserCompatConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            super.onConnected();
            //Get a token of connected Media Session so that it can be controlled.
            //Register our controller with Media Controller by passing a media session token.
            //Register a callback
            Log.d(TAG, "onConnected: ");
            try {

                // The session token exists only after connecting, so the controller is built here;
                // setting it on the activity is what lets setInitialAnimation fetch it back
                // through getMediaController.
                mediaControllerCompat = new MediaControllerCompat(requireActivity(), mMediaBrowserCompat.getSessionToken());
                mediaControllerCompat.registerCallback(mMediaControllerCompatCallback);
                MediaControllerCompat.setMediaController(requireActivity(), mediaControllerCompat);
                setInitialAnimation();

            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConnectionFailed() {
            super.onConnectionFailed();
            try {
                // Each failure callback tries connect again, but only while the browser exists and
                // is not already connected.
                if (mMediaBrowserCompat != null && !mMediaBrowserCompat.isConnected()) {
                    mMediaBrowserCompat.connect();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConnectionSuspended() {
            super.onConnectionSuspended();
        }
    };

    private final MediaControllerCompat.Callback mMediaControllerCompatCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            if (state == null) {
                return;
            }
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    // startAnimation acts only on an unstarted animator and resumeAnimation only
                    // on a started one, so the pair covers both cases: the first PLAYING starts
                    // the spin at 0 degrees, and a PLAYING after a pause skips start, because a
                    // paused animator still counts as started, then resumes from the held angle.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && isRotateDisk) {
                        startAnimation();
                        resumeAnimation();
                    }
                    break;
                // Paused, stopped and error states all pause rather than cancel, so the disk keeps
                // its angle.
                case PlaybackStateCompat.STATE_PAUSED:
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && isRotateDisk) {
                        pauseAnimation();
                    }
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                case PlaybackStateCompat.STATE_ERROR:
                    Log.d(TAG, "onPlaybackStateChanged: stopped or error");
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && isRotateDisk) {
                        pauseAnimation();
                    }
                    break;
                // These states leave the animator as it is.
                case PlaybackStateCompat.STATE_NONE:
                case PlaybackStateCompat.STATE_BUFFERING:
                case PlaybackStateCompat.STATE_CONNECTING:
                case PlaybackStateCompat.STATE_FAST_FORWARDING:
                case PlaybackStateCompat.STATE_REWINDING:
                case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                    Log.d(TAG, "onPlaybackStateChanged: other states");
                    break;
                case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                    Log.d(TAG, "onPlaybackStateChanged: skipped to previous");
                    break;
                case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                    Log.d(TAG, "onPlaybackStateChanged: skipped to next");
                    break;
            }
        }


    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_swipe_image, container, false);
        Log.d(TAG, "onCreateView: ");

        // With no arguments, or when the index key is absent and yields -1, page 0 is shown.
        int position = 0;
        if (getArguments() != null) {
            position = getArguments().getInt("songIndexNowPlaying", -1);
            if (position == -1) {
                position = 0;
            }
        }

        StorageUtil storage = new StorageUtil(requireActivity());
        isRotateDisk = new SettingsUtil(requireActivity()).isRotateDisk();

        ImageView imgAlbumSwipeFragmentRectangle = fragmentView.findViewById(R.id.imgAlbumSwipeFragmentRectangle);
        ImageView imgAlbumSwipeFragmentRound = fragmentView.findViewById(R.id.imgAlbumSwipeFragmentRound);
        CardView cardViewImageContainerSwipeFragment = fragmentView.findViewById(R.id.cardViewImageContainerSwipeFragment);

        if (isRotateDisk) {
            imgAlbumSwipeFragmentRound.setVisibility(View.VISIBLE);
        } else {
            cardViewImageContainerSwipeFragment.setVisibility(View.VISIBLE);
            imgAlbumSwipeFragmentRectangle.setVisibility(View.VISIBLE);
        }
        // A null queue, or one now shorter than the saved page index, leaves the visible
        // placeholder view without artwork.
        ArrayList<Song> playlist = storage.getQueue();
        if (playlist == null || position >= playlist.size()) {
            // Returning here also leaves the browser and the animator null, so such a page never
            // connects or spins.
            return fragmentView;
        }
        Song song = playlist.get(position);
        if (song == null) {
            return fragmentView;
        }
        String album_id = song.getAlbum_id();
        // A song without an album id falls back to "0"; an id that is not a decimal long makes
        // Long.parseLong throw.
        if (album_id == null) {
            album_id = "0";
        }

        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        Uri uri = ContentUris.withAppendedId(sArtworkUri, Long.parseLong(album_id));

        if (isRotateDisk) {
            Picasso.Builder builder = new Picasso.Builder(requireActivity());
            // A separate Picasso instance, shut down in onDestroy, carries this failure listener.
            // On failure the built-in album image is drawn through the shared instance, dimmed to
            // 0.85 alpha.
            builder.listener(new Picasso.Listener() {
                @Override
                public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                    Picasso.get()
                            .load(R.drawable.album_image)
                            .fit()
                            .centerCrop()
                            .transform(new CircleTransformation())
                            .into(imgAlbumSwipeFragmentRound);
                    imgAlbumSwipeFragmentRound.setAlpha(0.85f);
                }
            });
            picasso = builder.build();
            // fit defers the load until the view is measured, and centerCrop fills those bounds
            // before the circle transformation is applied.
            picasso
                    .load(uri)
                    .fit()
                    .centerCrop()
                    .transform(new CircleTransformation())
                    .into(imgAlbumSwipeFragmentRound);
        } else {
            Picasso.Builder builder = new Picasso.Builder(requireActivity());
            // Same fallback as the disk branch, but the rectangle is loaded with fit only, with no
            // crop or circle transformation.
            builder.listener(new Picasso.Listener() {
                @Override
                public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                    Picasso.get()
                            .load(R.drawable.album_image)
                            .fit()
                            .into(imgAlbumSwipeFragmentRectangle);
                    imgAlbumSwipeFragmentRectangle.setAlpha(0.85f);
                }
            });
            picasso = builder.build();
            picasso
                    .load(uri)
                    .fit()
                    .into(imgAlbumSwipeFragmentRectangle);
        }

        // Created but not connected here; onStart connects it, and the activity's intent extras
        // are passed as root hints.
        mMediaBrowserCompat = new MediaBrowserCompat(requireActivity(),
                new ComponentName(requireActivity(), MediaPlaybackService.class),
                mMediaBrowserCompatConnectionCallback, requireActivity().getIntent().getExtras());
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && isRotateDisk) {
            // One full turn from 0 to 360 degrees every 25000 ms at constant speed, restarting
            // endlessly; it is created unstarted, so nothing spins until a PLAYING state arrives.
            anim = ObjectAnimator.ofFloat(imgAlbumSwipeFragmentRound, "rotation", 0f, 360f);
            anim.setDuration(25000);
            anim.setRepeatCount(ObjectAnimator.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatMode(ObjectAnimator.RESTART);
        }

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // onStart can run many times over the fragment's life; the isConnected check keeps a
            // restart from calling connect on a browser that is still connected.
            if (mMediaBrowserCompat != null && !mMediaBrowserCompat.isConnected()) {
                mMediaBrowserCompat.connect();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a started spin, shuts down the page's Picasso, drops the controller callback and
        // disconnects the browser so the service binding ends with the fragment.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) &&
                isRotateDisk && (anim != null)
                && anim.isStarted()) {
            // isStarted is also true for a paused animator, so a paused spin is cancelled too.
            anim.cancel();
        }
        if (picasso != null) {
            picasso.shutdown();
        }
        if (mediaControllerCompat != null) {
            mediaControllerCompat.unregisterCallback(mMediaControllerCompatCallback);
        }

        try {
            if (mMediaBrowserCompat != null && mMediaBrowserCompat.isConnected()) {
                mMediaBrowserCompat.disconnect();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void pauseAnimation() {
        //Pause animation
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) &&
                isRotateDisk && (anim != null) && anim.isRunning()) {
            // Only a running animator is paused; an unstarted or already paused one is left alone.
            anim.pause();
        }
    }

    private void resumeAnimation() {
        //resume animation
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) &&
                isRotateDisk && (anim != null) && anim.isStarted()) {
            // resume applies only to a started animator and has no effect on one that is running,
            // which lets callers always pair it with startAnimation.
            anim.resume();
        }
    }

    private void startAnimation() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) &&
                isRotateDisk && (anim != null) && !anim.isStarted()) {
            // The !isStarted guard makes start run at most once until cancel, so a pause followed
            // by play never rewinds the disk to 0 degrees.
            anim.start();
        }
    }

    private void setInitialAnimation() {
        // The controller callback fires only on later changes, so the state the session already
        // holds at connection is applied here; a null state, or any state other than playing or
        // paused, leaves the animator unstarted.
        if (MediaControllerCompat.getMediaController(requireActivity()).getPlaybackState() != null) {
            Log.d(TAG, "setInitialAnimation: getPlaybackState not null");
            if (MediaControllerCompat.getMediaController(requireActivity()).getPlaybackState().getState() ==
                    PlaybackStateCompat.STATE_PLAYING) {

                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) &&
                        isRotateDisk) {
                    startAnimation();
                    resumeAnimation();
                }

            } else if (MediaControllerCompat.getMediaController(requireActivity()).getPlaybackState().getState() ==
                    PlaybackStateCompat.STATE_PAUSED) {
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) &&
                        isRotateDisk) {
                    pauseAnimation();
                }
            }
        } else {
            Log.d(TAG, "setInitialAnimation: getPlaybackState null");
        }
    }
}
