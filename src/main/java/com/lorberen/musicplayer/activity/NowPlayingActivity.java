/*
 * Shows and controls the song that MediaPlaybackService is playing. A MediaBrowserCompat connects
 * to the service, and the MediaControllerCompat it yields carries the transport commands. Title,
 * album art, favourite icon, seek bar and swipe pager are kept in step with the service. The
 * current song, its index, duration and position are read from StorageUtil, so those stored values
 * are the state shared with the service. Updates arrive through the controller callback for play
 * state, a song-change broadcast, and a background thread that posts a seek bar refresh to the
 * main thread once a second. Repeat and shuffle modes are kept through PlayTypeUtil, and
 * favourites and lyrics through SQLite tables opened with DBHelper.
 */
package com.lorberen.musicplayer.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.StrictMode;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.playlist.PlayListActivity;
import com.lorberen.musicplayer.playlist.UnderPlaylistActivity;
import com.lorberen.musicplayer.service.MediaPlaybackService;
import com.lorberen.musicplayer.songs.Song;
import com.lorberen.musicplayer.swipeimage.SwipeImageAdapterNowPlaying;
import com.lorberen.musicplayer.swipeimage.ZoomOutPageTransformerNowPlaying;
import com.lorberen.musicplayer.util.BlurBuilderUtil;
import com.lorberen.musicplayer.util.PlayTypeUtil;
import com.lorberen.musicplayer.util.SongDetailsDialogUtil;
import com.lorberen.musicplayer.util.StorageUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Most screen state lives in fields shared by the callbacks, the receivers and the seek bar
 * thread, and is refilled from StorageUtil whenever the song changes.
 */
public class NowPlayingActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "NowPlayingActivity";
    /**
     * Built in onCreate, connected in onStart when not yet connected, and disconnected only in
     * onDestroy.
     */
    private MediaBrowserCompat mMediaBrowserCompat;
    /**
     * Both values are in milliseconds, as updateSongProgress divides them by 1000 to get seconds;
     * the seek bar's max and progress use the same unit.
     */
    private int current_song_seek_value = 0, current_song_max_duration = 0;
    /**
     * Set in onConnected and registered as the activity's controller, so
     * MediaControllerCompat.getMediaController(this) returns it from then on and null before.
     */
    private MediaControllerCompat mediaControllerCompat;

    private ViewPager viewPagerSwipeImageNowPlaying;
    private SwipeImageAdapterNowPlaying mSwipeImageAdapter;
    /**
     * A new dialog is built each time the lyrics menu item is chosen.
     */
    private Dialog lyricDialog;
    /**
     * Lyrics of the song shown in the dialog, or null when none are stored; the dialog's cancel
     * and delete handlers read and reset it.
     */
    private String lyrics;

    private ImageView imgShuffleNowPlaying;

    private StorageUtil storageUtil;
    private ImageView imgPlayTypeNowPlaying, imgPlayPauseNowPlaying, imgFavouriteNowPlaying;
    /**
     * Optional launch extra giving the play state, so the play/pause icon is right before the
     * controller's first state callback arrives.
     */
    public static final String IS_PLAYING = "com.lorberen.musicplayer.activity.IS_PLAYING";
    /**
     * Persisted through PlayTypeUtil; updateShuffle and updatePlayType keep it on only while
     * playType is 1.
     */
    private boolean shuffle = false;
    /**
     * Toast labels for the repeat modes, loaded in onCreate and indexed by playType like
     * playTypeIcon.
     */
    private final ArrayList<String> playTypeArrayList = new ArrayList<>();
    /**
     * Indexed by playType, which updatePlayType keeps in the range 0 to 2.
     */
    private final int[] playTypeIcon = new int[]{R.drawable.ic_play_repeat_one, R.drawable.ic_play_repeat_all, R.drawable.ic_play_order_new};
    private PlayTypeUtil playTypeUtil;
    private int playType;

    private SeekBar seekBarNowPlaying;

    //seekBar
    private volatile SongThread threadUpdateSeekBar;
    /**
     * Created lazily in setCurrentSong with a failure listener and shut down in onDestroy.
     */
    private Picasso picasso;
    /**
     * Chooses whether the play/pause button sends pause or play; written by the controller
     * callback, the launch extra and the skip actions.
     */
    private volatile boolean play = false;

    /**
     * Created while the activity is being constructed on the main thread, so runnables posted here
     * from SongThread run on the UI thread where views may be touched.
     */
    private final Handler threadHandlerNowPlaying = new Handler();

    /**
     * Kept in a field because Picasso holds only a weak reference to a Target, and a target held
     * nowhere else could be collected before the image arrives.
     */
    private final Target mTarget = new Target() {
        // The loaded album art becomes the screen background after being darkened by doBrightness
        // and then blurred.
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Log.d(TAG, "onBitmapLoaded: ");
            ConstraintLayout mConstrainLayout = findViewById(R.id.constraint_layout_now_playing);
            Bitmap b;
            Log.d(TAG, "onBitmapLoaded: brightness");
            // Any failure while darkening, blurring or setting the background is only logged, and
            // the previous background stays.
            try {
                b = doBrightness(bitmap);
                Log.d(TAG, "onBitmapLoaded: brightness after");
                b = BlurBuilderUtil.blur(getApplicationContext(),b,0.1f,25f);
                mConstrainLayout.setBackground(new BitmapDrawable(getResources(), b));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "onBitmapLoaded: after set");


        }

        // When no art can be loaded, the background falls back to the plain now-playing colour.
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            Log.d(TAG, "onBitmapFailed: start");
            ConstraintLayout mConstrainLayout = findViewById(R.id.constraint_layout_now_playing);
            mConstrainLayout.setBackgroundColor(getResources().getColor(R.color.colorNowPlayingBg));
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            Log.d(TAG, "onPrepareLoad: ");
        }
    };
    /**
     * Song change from the service. The seek bar thread is started here only when none exists yet,
     * for a change that arrives before any thread has been created. Then the pager pages (the
     * service may have dropped a missing song from the queue), the seek bar and the title, art and
     * favourite state are refreshed for the new song.
     */
    private final BroadcastReceiver songChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.lorberen.musicplayer.service.BROADCAST_SONG_CHANGE_ACTION".equals(intent.getAction())) {
                if (threadUpdateSeekBar == null) {
                    startThread();
                }
                mSwipeImageAdapter.notifyDataSetChanged();
                setSeekBar();
                setCurrentSong();
            }
        }
    };

    /**
     * Builds a new bitmap of the same size and config in which every colour channel is lowered by
     * 100 and clamped into 0..255, while alpha is kept. Example: a pixel with red 180, green 60
     * and blue 255 becomes red 80, green 0 and blue 155. It reads and writes one pixel at a time,
     * so the work grows with width times height.
     */
    private static Bitmap doBrightness(Bitmap src) {
        // image size
        int width = src.getWidth();
        int height = src.getHeight();
        // create output bitmap
        Bitmap bmOut = Bitmap.createBitmap(width, height, src.getConfig());
        int a, r, g, b;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int pixel = src.getPixel(x, y);
                a = Color.alpha(pixel);
                r = Color.red(pixel);
                g = Color.green(pixel);
                b = Color.blue(pixel);
                // darken every channel R, G, B
                r = r - 100;
                // Only the lower clamp can take effect after a subtraction; channel values below
                // 100 end at 0.
                if (r > 255) {
                    r = 255;
                } else if (r < 0) {
                    r = 0;
                }
                g = g - 100;
                if (g > 255) {
                    g = 255;
                } else if (g < 0) {
                    g = 0;
                }
                b = b - 100;
                if (b > 255) {
                    b = 255;
                } else if (b < 0) {
                    b = 0;
                }
                // set new pixel color to output bitmap
                bmOut.setPixel(x, y, Color.argb(a, r, g, b));
            }
        }
        // return final image
        return bmOut;
    }

    /**
     * Connection to MediaPlaybackService; the controller only exists after onConnected, so
     * transport calls made before it fail inside their try blocks.
     */
    private final MediaBrowserCompat.ConnectionCallback mMediaBrowserCompatConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            super.onConnected();
            Log.d(TAG, "onConnected: ");
            try {
                // The session token from the connected browser ties the controller to the
                // service's media session.
                mediaControllerCompat = new MediaControllerCompat(NowPlayingActivity.this, mMediaBrowserCompat.getSessionToken());
                mediaControllerCompat.registerCallback(mMediaControllerCompatCallback);
                // Registering the controller on the activity is what lets the click handlers and
                // setSeekBar reach it through getMediaController(this).
                MediaControllerCompat.setMediaController(NowPlayingActivity.this, mediaControllerCompat);

                // The song is shown first, then a fresh seek bar thread replaces any earlier one,
                // and the bar is filled at once rather than after the thread's first tick.
                setCurrentSong();
                startThread();
                setSeekBar();
            } catch (RemoteException e) {
                e.printStackTrace();
            }


        }

        // On a failed connection, a new connect is tried at once if the browser is still not
        // connected; an IllegalStateException from connect is only logged.
        @Override
        public void onConnectionFailed() {
            super.onConnectionFailed();
            try {
                if (mMediaBrowserCompat != null && !mMediaBrowserCompat.isConnected())
                    mMediaBrowserCompat.connect();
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
        // Mirrors the session's play state into the play/pause icon and the play flag.
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);

            // A null state leaves the icon and flag as they are.
            if (state == null) {
                return;
            }
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING: {
                    imgPlayPauseNowPlaying.setImageResource(R.drawable.ic_pause_circle_outline);
                    play = true;
                    break;
                }
                case PlaybackStateCompat.STATE_PAUSED: {
                    imgPlayPauseNowPlaying.setImageResource(R.drawable.ic_play_circle_outline);
                    play = false;
                    break;
                }
                // Transitional states only log, so the icon keeps its last value until a playing,
                // paused, stopped or error state arrives.
                case PlaybackStateCompat.STATE_NONE:
                case PlaybackStateCompat.STATE_BUFFERING:
                case PlaybackStateCompat.STATE_FAST_FORWARDING:
                case PlaybackStateCompat.STATE_REWINDING:
                case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                case PlaybackStateCompat.STATE_CONNECTING:
                    Log.d(TAG, "onPlaybackStateChanged: other states");
                    break;
                case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                    Log.d(TAG, "onPlaybackStateChanged: skipped to previous");
                    break;
                case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                    Log.d(TAG, "onPlaybackStateChanged: skipped to next");
                    break;
                // Stopped and error both count as not playing, so the next button press sends
                // play.
                case PlaybackStateCompat.STATE_STOPPED:
                case PlaybackStateCompat.STATE_ERROR:
                    Log.d(TAG, "onPlaybackStateChanged: stopped or error");
                    play = false;

                    imgPlayPauseNowPlaying.setImageResource(R.drawable.ic_play_circle_outline);
                    break;

            }

        }
    };

    /**
     * Closes this screen when the service broadcasts that the app is exiting.
     */
    private final BroadcastReceiver exitAppBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lorberen.musicplayer.service.BROADCAST_EXIT_APP".equals(intent.getAction())) {
                NowPlayingActivity.this.finish();
            }
        }
    };

    /**
     * Views, pager, buttons, repeat and shuffle state, seek bar and receivers are set up here; the
     * service connection itself starts in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(getResources().getString(R.string.now_playing));
        }

        // Translucent status bar lets the layout draw behind it on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Replaces the VM policy with one that detects nothing, which removes the file URI
        // exposure check that would otherwise throw when shareMp3 sends a file scheme URI on
        // Android N and later.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        seekBarNowPlaying = findViewById(R.id.seekBarNowPlaying);
        imgPlayPauseNowPlaying = findViewById(R.id.imgPlayPauseNowPlaying);
        imgPlayTypeNowPlaying = findViewById(R.id.imgRepeatNowPlaying);
        imgShuffleNowPlaying = findViewById(R.id.imgShuffleNowPlaying);
        imgFavouriteNowPlaying = findViewById(R.id.imgFavouriteNowPlaying);

        Intent launchIntent = getIntent();
        // Without the extra, the icon keeps its layout default until the controller reports a
        // state.
        if (launchIntent.hasExtra(IS_PLAYING)) {
            play = launchIntent.getBooleanExtra(IS_PLAYING, false);
            if (play) {
                imgPlayPauseNowPlaying.setImageResource(R.drawable.ic_pause_circle_outline);
            } else {
                imgPlayPauseNowPlaying.setImageResource(R.drawable.ic_play_circle_outline);
            }
        }
        storageUtil = new StorageUtil(getApplicationContext());


        //viewpager slide view change song
        viewPagerSwipeImageNowPlaying = findViewById(R.id.viewPagerSwipeImageNowPlaying);
        // The adapter supplies one page per queued song; its position is compared with the stored
        // current index to tell swipe direction.
        mSwipeImageAdapter = new SwipeImageAdapterNowPlaying(getSupportFragmentManager(), this);
        viewPagerSwipeImageNowPlaying.setAdapter(mSwipeImageAdapter);
        viewPagerSwipeImageNowPlaying.setPageTransformer(true, new ZoomOutPageTransformerNowPlaying());
        try {
            viewPagerSwipeImageNowPlaying.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                // Compares the selected page with the service's stored index: a lower page asks
                // for the previous song and a higher one for the next. Example: stored index 4 and
                // page 3 sends value 1, page 5 sends value 0. When setCurrentSong moves the pager
                // to the stored index itself, the two are equal and nothing is sent, so
                // programmatic moves do not loop back to the service.
                @Override
                public void onPageSelected(int position) {
                    int index = storageUtil.getCurrentSongIndex();
                    Log.d(TAG, "onPageSelected: index: " + index);
                    Log.d(TAG, "onPageSelected: position: " + position);

                    // An index of -1 skips the comparison entirely.
                    if (index == -1) {
                        return;
                    }

                    if (index > position) {
                        Log.d(TAG, "onPageSelected: skip to previous");
                        sendSongSwipedBroadcast(1);

                    } else if (index < position) {
                        Log.d(TAG, "onPageSelected: skip to next");
                        sendSongSwipedBroadcast(0);

                    }

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }


        //click listener
        ImageView imgAddToPlaylistNowPlaying = findViewById(R.id.imgAddToPlaylistNowPlaying);
        imgAddToPlaylistNowPlaying.setOnClickListener(this);


        // Setting the same listener on the add-to-playlist view again has no extra effect.
        imgFavouriteNowPlaying.setOnClickListener(this);
        imgAddToPlaylistNowPlaying.setOnClickListener(this);


        // Fills the seek bar from stored values so it shows a position before the service
        // connection completes.
        setInitialSong();

        imgPlayPauseNowPlaying.setOnClickListener(this);
        imgPlayTypeNowPlaying.setOnClickListener(this);
        imgShuffleNowPlaying.setOnClickListener(this);
        findViewById(R.id.imgSkipToPreviousNowPlaying).setOnClickListener(this);
        findViewById(R.id.imgSkipToNextNowPlaying).setOnClickListener(this);

        playTypeUtil = new PlayTypeUtil(getApplicationContext());
        Collections.addAll(playTypeArrayList, getResources().getStringArray(R.array.play_type));
        // The stored repeat type picks the icon directly, so it must be 0, 1 or 2 to index
        // playTypeIcon.
        playType = playTypeUtil.getRepeatType();
        imgPlayTypeNowPlaying.setImageResource(playTypeIcon[playType]);
        // Only the on icon is set here; the off state relies on the layout's default image.
        shuffle = playTypeUtil.getShuffle();
        if (shuffle) {
            imgShuffleNowPlaying.setImageResource(R.drawable.ic_play_shuffle_on);
        }


        // The launch extras go to the service as root hints.
        mMediaBrowserCompat = new MediaBrowserCompat(this, new ComponentName(this, MediaPlaybackService.class), mMediaBrowserCompatConnectionCallback, getIntent().getExtras());

        // Progress track tinted by multiplying with the design colour, and thumb drawn solid
        // white.
        seekBarNowPlaying.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorDesign), PorterDuff.Mode.MULTIPLY);
        seekBarNowPlaying.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        seekBarNowPlaying.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Fires for user drags and for setProgress calls from setSeekBar alike, so the time
            // labels follow both.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                current_song_seek_value = progress;
                //seekbar progress on Song Progress
                updateSongProgress(current_song_seek_value, current_song_max_duration);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The service is asked to seek only when the finger is lifted, not on every drag step;
            // before the controller exists the call throws and is only logged.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    MediaControllerCompat.getMediaController(NowPlayingActivity.this).getTransportControls().seekTo(seekBar.getProgress());
                    current_song_seek_value = seekBar.getProgress();
                    updateSongProgress(current_song_seek_value, current_song_max_duration);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
//        adviews

        AdView mAdView = findViewById(R.id.adViewBannerNowPlaying);
        // A banner ad is requested with default settings.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Both receivers stay registered until onDestroy, so the screen reacts to song changes and
        // exit requests even while stopped.
        registerExitBroadcastReceiver();

        registerSongChangeBroadcastReceiver();

    }

    /**
     * Flips shuffle and saves it. Turning it on also sets playType to 0 and lets updatePlayType
     * advance it to 1, so shuffle always pairs with playType 1 and the toast for that change is
     * suppressed by passing 1. A showToast of 0 shows the shuffle toast; any other value keeps
     * quiet.
     */
    private void updateShuffle(int showToast) {
        shuffle = !shuffle;
        if (shuffle) {
            imgShuffleNowPlaying.setImageResource(R.drawable.ic_play_shuffle_on);
            playType = 0;
            // With playType advanced from 0 to 1, updatePlayType does not call back into
            // updateShuffle, so the two methods do not recurse here.
            updatePlayType(1);
            if (showToast == 0) {
                Toast.makeText(this, "shuffle is on", Toast.LENGTH_SHORT).show();
            }
        } else {
            imgShuffleNowPlaying.setImageResource(R.drawable.ic_play_shuffle_off);
            if (showToast == 0) {
                Toast.makeText(this, "shuffle is off", Toast.LENGTH_SHORT).show();
            }
        }
        playTypeUtil.setShuffle(shuffle);
    }

    /**
     * Cleanup runs after the base class; both unregister calls tolerate a receiver that was never
     * registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the seek bar thread and the Picasso instance of setCurrentSong.
        threadUpdateSeekBar = null;
        if (picasso != null) {
            picasso.shutdown();
        }
        unregisterExitBroadcastReceiver();
        unregisterSongChangeBroadcastReceiver();
        // The callback is removed before disconnecting so that no state change reaches views of a
        // destroyed activity.
        if (mediaControllerCompat != null)
            mediaControllerCompat.unregisterCallback(mMediaControllerCompatCallback);

        try {
            if (mMediaBrowserCompat != null && mMediaBrowserCompat.isConnected()) {
                mMediaBrowserCompat.disconnect();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Converts millisecond values to whole seconds and writes both labels. Example: 125900 ms and
     * 240000 ms show 02:05 and 04:00.
     */
    private void updateSongProgress(int current_time, int total_time) {

        String currentDuration, maxDuration;
        TextView txCurrentDuration = findViewById(R.id.txCurrentDurationNowPlaying);
        TextView txMaxDuration = findViewById(R.id.txMaxDurationNowPlaying);

        current_time = (current_time / 1000);
        total_time = (total_time / 1000);

        currentDuration = calculateDuration(current_time);
        maxDuration = calculateDuration(total_time);

        txCurrentDuration.setText(currentDuration);
        txMaxDuration.setText(maxDuration);
    }

    /**
     * Formats whole seconds as minutes and seconds, each padded to two digits. Examples: 0 gives
     * 00:00, 65 gives 01:05, 600 gives 10:00, and 7200 gives 120:00, since minutes are not capped
     * at two digits.
     */
    private String calculateDuration(int time) {
        String duration;
        int minute = time / 60;
        int seconds = time - (minute * 60);

        // 1440 minutes or more is shown as 00:00 and the seek bar progress is reset to 0.
        if (minute >= 1440) {
            minute = 0;
            seconds = 0;
            seekBarNowPlaying.setProgress(0);
        }

        duration = Integer.toString(minute);

        // A minute value of 0 and one below 10 both end up as two digits; 10 and above are printed
        // as they are.
        if (duration.equals("0"))
            duration = "00";

        else if (minute < 10)
            duration = "0" + minute;

//        appended
        String secondString = Integer.toString(seconds);

        // Seconds get the same padding: 0 becomes :00 and 5 becomes :05.
        if (secondString.equals("0"))
            duration += ":00";
        else if (seconds < 10)
            duration += ":0" + seconds;

        else {
            duration += ":" + seconds;
        }

        return duration;
    }

    //seekbar thread
    class SongThread extends Thread {

        /**
         * Each second the loop posts a seek bar refresh to the main thread, because views may only
         * be changed there. The loop also stops once the stored duration is 0 or less, so a later
         * song change has to start a new thread.
         */
        @Override
        public void run() {

            // A thread ends once another takes its place or onDestroy clears the field.
            while (threadUpdateSeekBar == this && storageUtil.getCurrentSongDuration() > 0) {

                threadHandlerNowPlaying.post(new Runnable() {
                    @Override
                    public void run() {
                        setSeekBar();
                    }
                });

                // An interrupt only cuts the current sleep short; the loop condition still decides
                // whether to go on.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Replacing the field makes any running thread end at its next check, so only the newest
     * thread keeps refreshing; the field is volatile so the old thread sees the change.
     */
    private void startThread() {
        try {
            threadUpdateSeekBar = new SongThread();
            threadUpdateSeekBar.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads duration and position from StorageUtil and clamps the position to the duration.
     * Example: position 185000 with duration 180000 sets progress 180000. Before the controller
     * exists, getMediaController returns null and the resulting NullPointerException is only
     * logged, so the labels are not updated in that case.
     */
    private void setSeekBar() {
        try {
            // With no playback state, the stored values are not reread, and the labels are redrawn
            // from the last known values.
            if (MediaControllerCompat.getMediaController(this).getPlaybackState() != null) {

                current_song_max_duration = storageUtil.getCurrentSongDuration();
                current_song_seek_value = storageUtil.getCurrentSongPosition();
                seekBarNowPlaying.setMax(current_song_max_duration);

                if (current_song_seek_value > current_song_max_duration) {
                    current_song_seek_value = current_song_max_duration;
                }
                seekBarNowPlaying.setProgress(current_song_seek_value);
            }
            updateSongProgress(current_song_seek_value, current_song_max_duration);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills only the seek bar; setProgress triggers the listener, which draws the time labels.
     */
    private void setInitialSong() {
        current_song_max_duration = storageUtil.getCurrentSongDuration();
        current_song_seek_value = storageUtil.getCurrentSongPosition();
        seekBarNowPlaying.setMax(current_song_max_duration);
        seekBarNowPlaying.setProgress(current_song_seek_value);
    }

    //set current song
    private void setCurrentSong() throws IllegalArgumentException {
        // Takes everything from the song stored as current: title, artist, pager page, favourite
        // icon and album art background. A null album id is replaced by "0"; a non-numeric one
        // makes Long.parseLong throw NumberFormatException, a kind of IllegalArgumentException,
        // which leaves this method. Example: album id "42" appends 42 to the album art content
        // URI.
        final Song currentSong = storageUtil.getCurrentSong();
        TextView txTitle = findViewById(R.id.txTitleNowPlaying);
        TextView txArtist = findViewById(R.id.txArtistNowPlaying);
        txTitle.setText(currentSong.getTitle());
        txArtist.setText(currentSong.getArtist());

        String album_id = currentSong.getAlbum_id();

        if (album_id == null) {
            album_id = "0";
        }
        Uri trackUri = ContentUris
                .withAppendedId(
                        Uri.parse("content://media/external/audio/albumart"),
                        Long.parseLong(album_id));
        try {
            // Moving the pager to the stored index does not make onPageSelected send a swipe
            // broadcast, because page and index then match.
            viewPagerSwipeImageNowPlaying.setCurrentItem(storageUtil.getCurrentSongIndex());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Favourite state is looked up in the database every time the song changes.
        if (isFavourite(currentSong.getData())) {
            imgFavouriteNowPlaying.setImageResource(R.drawable.ic_favorite_on);
        } else {
            imgFavouriteNowPlaying.setImageResource(R.drawable.ic_favorite_off);
        }

        Log.d(TAG, "setCurrentSong: blur");
        // A Picasso instance of its own, built on the first call and shut down in onDestroy,
        // carries the failure listener. That listener loads the bundled album image into the same
        // target when the album art URI cannot be loaded.
        if (picasso == null) {
            Picasso.Builder builder = new Picasso.Builder(this);
            builder.listener(new Picasso.Listener() {
                @Override
                public void onImageLoadFailed(Picasso picasso, final Uri uri, Exception e) {

                    try {
                        // The fallback image is loaded with the shared default Picasso instance,
                        // not the custom one, into the same target.
                        Picasso.get().load(R.drawable.album_image).into(mTarget);
                    } catch (java.lang.OutOfMemoryError ex) {
                        Toast.makeText(NowPlayingActivity.this, "out of memory", Toast.LENGTH_SHORT).show();
                        ex.printStackTrace();
                    }
                }
            });
            picasso = builder.build();
        }

        try {
            // Each call loads into the same target, so a later song's art replaces an earlier
            // request for it.
            picasso.load(trackUri).into(mTarget);

        } catch (java.lang.OutOfMemoryError e) {
            Toast.makeText(this, "out of memory", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }


    }


    /**
     * Runs the normal back handling, then finishes this activity as well.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        finish();
        return true;
    }

    //    repeat type change
    private void updatePlayType(int showToast) {
        // Cycles the repeat type 0, 1, 2, 0, and so on. Moving to 0 or 2 forces shuffle off:
        // shuffle is set to true first so that updateShuffle always flips it to false. Example:
        // type 1 becomes 2 with shuffle off; type 0 becomes 1 and shuffle is left as it was.
        if (playType < 2)
            ++playType;
        else
            playType = 0;

        if (playType == 0 || playType == 2) {
            shuffle = true;
            updateShuffle(1);
        }
        // Saved before the icon changes, so the stored type and the icon agree after each call.
        playTypeUtil.setRepeatType(playType);
        imgPlayTypeNowPlaying.setImageResource(playTypeIcon[playType]);
        // A showToast of 0 shows the mode's label; updateShuffle passes 1 to stay quiet.
        if (showToast == 0)
            Toast.makeText(this, playTypeArrayList.get(playType), Toast.LENGTH_SHORT).show();

    }

    @Override
    protected void onStart() {

        // Pager pages and song details are refreshed on every return to the screen, because the
        // song may have changed while the screen was stopped.
        super.onStart();
        Log.d(TAG, "onStart: ");

        if (mSwipeImageAdapter != null)
            mSwipeImageAdapter.notifyDataSetChanged();
        setCurrentSong();
        try {
            // Connect is skipped when already connected, since the browser stays connected until
            // onDestroy.
            if (mMediaBrowserCompat != null && !mMediaBrowserCompat.isConnected()) {
                mMediaBrowserCompat.connect();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        Log.d(TAG, "onResume: ");
        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

    }

    //    equilizer
    private void navigateToEqualizerActivity() {
        Intent equalizerIntent = new Intent(NowPlayingActivity.this, EqualizerActivity.class);
        startActivity(equalizerIntent);

    }

    /**
     * Registration errors are only logged, so the screen still works without song-change updates.
     */
    private void registerSongChangeBroadcastReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter("com.lorberen.musicplayer.service.BROADCAST_SONG_CHANGE_ACTION");
            registerReceiver(songChangeReceiver, intentFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }


    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * catching it lets onDestroy run after a failed registration.
     */
    private void unregisterSongChangeBroadcastReceiver() {
        try {
            unregisterReceiver(songChangeReceiver);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void registerExitBroadcastReceiver() throws IllegalArgumentException {
        try {
            IntentFilter intentFilter = new IntentFilter("com.lorberen.musicplayer.service.BROADCAST_EXIT_APP");
            registerReceiver(exitAppBroadcastReceiver, intentFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void unregisterExitBroadcastReceiver() throws IllegalArgumentException {
        try {
            unregisterReceiver(exitAppBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }


    /**
     * Hands the current song's file path to PlayListActivity, which the extra at 0 marks as an
     * add-to-playlist request.
     */
    private void addToPlaylist() {
        String song_data = storageUtil.getCurrentSong().getData();
        Intent addToPlaylistIntent = new Intent(this, PlayListActivity.class);
        addToPlaylistIntent.putExtra("com.lorberen.musicplayer.playlist.TYPE_ADD_TO_PLAYLIST", 0);
        addToPlaylistIntent.putExtra("com.lorberen.musicplayer.playlist.SONG_DATA_ADD_TO_PLAYLIST", song_data);
        startActivity(addToPlaylistIntent);
    }

//-----------------------------------------------------------------------------------favourites

    private void setFavourite() {

        // Toggles the current song in the favourite playlist, whose rows are found by song path
        // and the localized favourite name, so a row saved under one language's name is not
        // matched under another.
        Song currentSong = storageUtil.getCurrentSong();

        SQLiteDatabase mSQLiteDatabase = DBHelper.getInstance(getApplicationContext()).getWritableDatabase();
        if (isFavourite(currentSong.getData())) {
            try {
                // Removal deletes every row with this path in the favourite playlist, and the icon
                // only switches if no exception was thrown.
                mSQLiteDatabase.delete("playlist_songs_table", "song_data = ?  AND playlist_name = ? ", new String[]{
                        currentSong.getData(), getResources().getString(R.string.favourite)});

                imgFavouriteNowPlaying.setImageResource(R.drawable.ic_favorite_off);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // The row copies the song's details into playlist_songs_table under the favourite
            // playlist name.
            ContentValues values = new ContentValues();
            values.put("song_data", currentSong.getData());
            values.put("playlist_name", getResources().getString(R.string.favourite));
            values.put("song_title", currentSong.getTitle());
            values.put("song_artist", currentSong.getArtist());
            values.put("song_album", currentSong.getAlbum());
            values.put("song_album_id", currentSong.getAlbum_id());
            values.put("song_size", currentSong.getSize());
            values.put("song_data", currentSong.getData());

            try {
                // insert reports failure by returning -1 rather than throwing, so the icon
                // switches to on even when no row was added.
                mSQLiteDatabase.insert("playlist_songs_table", null, values);
                imgFavouriteNowPlaying.setImageResource(R.drawable.ic_favorite_on);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * True only when at least one matching row exists; any query error counts as not favourite.
     */
    private boolean isFavourite(String data) {

        boolean favourite = false;
        SQLiteDatabase mSQLiteDatabase = DBHelper.getInstance(getApplicationContext()).getReadableDatabase();
        try {
            String selection = "song_data = ?  AND playlist_name = ? ";
            String[] selectionArgs = new String[]{data, getResources().getString(R.string.favourite)};
            Cursor cursor = null;
            try {
                cursor = mSQLiteDatabase.query("playlist_songs_table", new String[]{"song_data"},
                        selection, selectionArgs, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    favourite = true;
                }

                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return favourite;
    }

    /**
     * Shares the current song's file through a chooser. On Android N and later it is sent with a
     * file scheme URI and a read grant, which onCreate's cleared VM policy allows; on older
     * versions it is sent only if the file exists.
     */
    private void shareMp3() {
        String song_data = storageUtil.getCurrentSong().getData();

        File mp3FileToSend = new File(song_data);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The new-task and clear-top flags are set on the share intent itself, before it is
            // wrapped by the chooser.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + song_data));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Share Song"));
        } else {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            if (mp3FileToSend.exists()) {
                sendIntent.setType("audio/*");
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + song_data));
                startActivity(Intent.createChooser(sendIntent, "Share Song"));
            }
        }
    }

    /**
     * Opens UnderPlaylistActivity with the songs type 10 and the category label "Now Playing".
     */
    private void navigateToQueue() {
        Intent navigateToQueueIntent = new Intent(this, UnderPlaylistActivity.class);
        navigateToQueueIntent.putExtra("com.lorberen.musicplayer.playlist.SONGS_TYPE", 10);
        navigateToQueueIntent.putExtra("com.lorberen.musicplayer.playlist.CATEGORY", "Now Playing");

        startActivity(navigateToQueueIntent);
    }

    /**
     * Asks the service to change songs after a swipe: 1 for the previous song and 0 for the next,
     * as chosen in onPageSelected.
     */
    private void sendSongSwipedBroadcast(int value) {
        Log.d(TAG, "sendSongSwipedBroadcast: ");

        Intent swipeIntent = new Intent("com.lorberen.musicplayer.service.BROADCAST_SONG_SWIPED");
        swipeIntent.putExtra("com.lorberen.musicplayer.service.SONG_SWIPED_VALUE", value);
        sendBroadcast(swipeIntent);
        // Marked as playing right away, so the next press of the play/pause button sends pause
        // even before the service reports its state.
        play = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
    }

//    lyrics

    private void initializeLyricDialog() {
        // Builds a fresh full-screen dialog with a transparent window background and dimmed
        // content behind it.
        Log.d(TAG, "initializeSongActionDialog: ");

        lyricDialog = new Dialog(this);

        lyricDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        lyricDialog.setContentView(R.layout.lyrics_dialog_layout);

        Window window = lyricDialog.getWindow();
        if (window != null) {

            WindowManager.LayoutParams layoutParam = window.getAttributes();
            layoutParam.gravity = Gravity.CENTER;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(layoutParam);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Back closes the dialog, but a touch outside does not.
        lyricDialog.setCancelable(true);
        lyricDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Shows a song's lyrics with view, edit, delete and search actions. The edit button's label
     * holds the mode: "edit" means viewing and "save" means editing, and each handler branches on
     * it.
     */
    private void showLyric(final Song song) {
        initializeLyricDialog();
        lyricDialog.show();

        // Loaded after the dialog is shown; null switches the dialog to its no-lyrics message.
        lyrics = loadLyrics(song);

        final TextView txCancelLyrics = lyricDialog.findViewById(R.id.txCancelLyrics);
        final TextView txEditLyrics = lyricDialog.findViewById(R.id.txEditLyrics);
        final TextView txDeleteLyrics = lyricDialog.findViewById(R.id.txDeleteLyrics);
        final TextView txSearchLyrics = lyricDialog.findViewById(R.id.txSearchLyrics);
        final EditText edLyrics = lyricDialog.findViewById(R.id.edLyrics);
        final TextView txLyrics = lyricDialog.findViewById(R.id.txLyrics);
        final ScrollView scrollViewLyrics = lyricDialog.findViewById(R.id.scrollViewLyrics);
        final TextView txNoLyrics = lyricDialog.findViewById(R.id.txNoLyrics);

        // Delete is enabled only when lyrics exist; otherwise its layout default stays.
        if (lyrics != null) {
            edLyrics.setText(lyrics);
            txLyrics.setText(lyrics);
            scrollViewLyrics.setVisibility(View.VISIBLE);
            txDeleteLyrics.setEnabled(true);
            txDeleteLyrics.setAlpha(1.0f);

        } else {

            txNoLyrics.setVisibility(View.VISIBLE);
        }
        // In view mode cancel closes the dialog. In edit mode it drops the edits, restores the
        // stored lyrics or the no-lyrics message, and goes back to view mode.
        View.OnClickListener cancel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (txEditLyrics.getText().equals(getResources().getString(R.string.edit))) {

                    lyricDialog.dismiss();
                } else {
                    if (lyrics != null) {
                        edLyrics.setText(lyrics);
                        scrollViewLyrics.setVisibility(View.VISIBLE);
                        txDeleteLyrics.setAlpha(1.0f);
                        txDeleteLyrics.setEnabled(true);
                    } else {

                        txNoLyrics.setVisibility(View.VISIBLE);
                    }
                    edLyrics.setVisibility(View.GONE);

                    txEditLyrics.setText(getResources().getString(R.string.edit));
                }

            }
        };
        txCancelLyrics.setOnClickListener(cancel);
        txEditLyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Pressing in view mode opens the editor and dims delete. Pressing in edit mode
                // saves the trimmed text, and a failed save closes the dialog.
                if (txEditLyrics.getText().toString().equals(getResources().getString(R.string.edit))) {

                    scrollViewLyrics.setVisibility(View.GONE);
                    txNoLyrics.setVisibility(View.GONE);
                    edLyrics.setVisibility(View.VISIBLE);

                    txEditLyrics.setText(getResources().getString(R.string.save));
                    txDeleteLyrics.setEnabled(false);
                    txDeleteLyrics.setAlpha(0.7f);
                } else if (txEditLyrics.getText().toString().equals(getResources().getString(R.string.save))) {
                    // Blank text is not saved; the dialog returns to view mode with a toast.
                    if (!TextUtils.isEmpty(edLyrics.getText().toString().trim())) {

                        if (saveLyrics(song, edLyrics.getText().toString().trim()) == 1) {
                            lyrics = edLyrics.getText().toString().trim();

                            txLyrics.setText(lyrics);
                            edLyrics.setVisibility(View.GONE);
                            scrollViewLyrics.setVisibility(View.VISIBLE);
                            txEditLyrics.setText(getResources().getString(R.string.edit));
                            txDeleteLyrics.setEnabled(true);
                            txDeleteLyrics.setAlpha(1.0f);
                        } else {
                            lyricDialog.dismiss();
                        }
                    } else {
                        Toast.makeText(NowPlayingActivity.this, "empty lyrics", Toast.LENGTH_SHORT).show();
                        txEditLyrics.setText(getResources().getString(R.string.edit));
                        edLyrics.setVisibility(View.GONE);
                        scrollViewLyrics.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // After confirmation, deletes the stored lyrics of this song; nothing happens when the
        // shown lyrics are blank.
        txDeleteLyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                new AlertDialog.Builder(NowPlayingActivity.this).setTitle(getResources().getString(R.string.are_you_sure))
                        .setMessage("Do you want to delete lyrics?").setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (!TextUtils.isEmpty(txLyrics.getText().toString().trim())) {


                            // On success the dialog shows the no-lyrics state; on failure it
                            // closes.
                            if (deleteLyrics(song) == 1) {
                                lyrics = null;
                                txLyrics.setText("");
                                edLyrics.setText("");
                                txDeleteLyrics.setEnabled(false);
                                txDeleteLyrics.setAlpha(0.7f);
                                scrollViewLyrics.setVisibility(View.GONE);
                                edLyrics.setVisibility(View.GONE);
                                txNoLyrics.setVisibility(View.VISIBLE);
                            } else {
                                lyricDialog.dismiss();
                            }
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();

            }
        });
        txSearchLyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reserved characters are encoded and spaces become "+". Example: "Hello World"
                // opens a search for "lyrics+Hello+World". The dialog then switches to edit mode so
                // the found lyrics can be pasted and saved.
                String searchString = Uri.encode(song.getTitle(), " ").replace(" ", "+");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com/search?q=lyrics+" + searchString));
                startActivity(browserIntent);

                scrollViewLyrics.setVisibility(View.GONE);
                txNoLyrics.setVisibility(View.GONE);
                edLyrics.setVisibility(View.VISIBLE);

                txEditLyrics.setText(getResources().getString(R.string.save));
                txDeleteLyrics.setEnabled(false);
                txDeleteLyrics.setAlpha(0.7f);
                Toast.makeText(NowPlayingActivity.this, "copy and paste lyrics", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Deletes the song's row from lyrics_table and returns 1 only when exactly one row was
     * removed; zero rows, several rows, a null song or an exception give 0.
     */
    private int deleteLyrics(Song song) {
        if (song == null) {
            return 0;
        }
        SQLiteDatabase mSQLiteDatabase = DBHelper.getInstance(getApplicationContext()).getReadableDatabase();
        String where = "song_data = ? ";
        String[] whereArgs = new String[]{song.getData()};
        try {
            long rowDeleted = mSQLiteDatabase.delete("lyrics_table", where, whereArgs);

            if (rowDeleted == 1) {
                Toast.makeText(this, "deleted", Toast.LENGTH_SHORT).show();
                return 1;
            } else {
                Toast.makeText(this, "failed to delete", Toast.LENGTH_SHORT).show();
                return 0;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the lyrics in the first matching row of lyrics_table, or null when there is no row
     * or the query fails.
     */
    private String loadLyrics(Song song) {
        String savedLyrics = null;
        SQLiteDatabase mSQLiteDatabase = DBHelper.getInstance(getApplicationContext()).getReadableDatabase();
        Cursor cursor = null;
        try {
            String where = "song_data = ? ";
            String[] whereArgs = new String[]{song.getData()};

            try {
                cursor = mSQLiteDatabase.query("lyrics_table", new String[]{"song_lyrics"},
                        where, whereArgs, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    savedLyrics = (cursor.getString(cursor.getColumnIndex("song_lyrics")));
                }

                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return savedLyrics;
    }

    /**
     * Inserts a lyrics row for a song that has none and updates the existing row otherwise,
     * returning 1 on success. A null song or null text returns 0 before the database is touched.
     */
    private int saveLyrics(Song song, String lyrics) {

        if (song == null || lyrics == null)
            return 0;

        SQLiteDatabase mSQLiteDatabase = DBHelper.getInstance(getApplicationContext()).getReadableDatabase();

        String where = "song_data = ? ";

        String[] whereArgs = new String[]{song.getData()};

        Cursor cursor = null;

        boolean available = false;
        try {
            try {
                cursor = mSQLiteDatabase.query("lyrics_table", new String[]{"song_lyrics"},
                        where, whereArgs, null, null, null);

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                // An existing row is detected by the cursor having a first row; a failed query
                // counts as no row and leads to an insert.
                available = cursor.moveToFirst();
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        ContentValues contentValues = new ContentValues();
        try {

            if (!available) {
                contentValues.put("song_data", song.getData());
                contentValues.put("song_lyrics", lyrics);
                long rowInserted = mSQLiteDatabase.insert("lyrics_table", null, contentValues);
                // insert returns -1 on failure, so any other row id counts as saved.
                if (rowInserted != -1) {
                    Toast.makeText(this, "Succeed", Toast.LENGTH_SHORT).show();
                    return 1;
                } else
                    Toast.makeText(this, "failed to save", Toast.LENGTH_SHORT).show();
            } else {
                contentValues.put("song_lyrics", lyrics);
                long rowUpdated = mSQLiteDatabase.update("lyrics_table", contentValues, where, whereArgs);
                // The update counts as done only when exactly one row changed.
                if (rowUpdated == 1) {

                    Toast.makeText(this, "Updated", Toast.LENGTH_SHORT).show();
                    return 1;
                } else {

                    Toast.makeText(this, "failed to update", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after any failed insert, failed update or exception.
        return 0;
    }

    //    menu editor
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_now_playing, menu);

        return true;
    }

    /**
     * Each handled item runs its action and then still falls through to the base class, which
     * handles items such as home.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {

            case R.id.menu_item_details_now_playing:
                SongDetailsDialogUtil songDetailsDialogUtil = new SongDetailsDialogUtil();
                // Details and lyrics read the current song through a new StorageUtil rather than
                // the field, with the same result.
                songDetailsDialogUtil.showSongDetails(this, new StorageUtil(getApplicationContext()).getCurrentSong());
                break;
            case R.id.menu_item_equalizer_now_playing:
                navigateToEqualizerActivity();

                break;
            case R.id.menu_item_share_now_playing:
                shareMp3();
                break;
            case R.id.menu_item_lyrics_now_playing:
                showLyric(new StorageUtil(getApplicationContext()).getCurrentSong());
                break;
            case R.id.menu_item_queue_now_playing:
                navigateToQueue();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Buttons act through the registered media controller; if it does not exist yet, the call
     * fails and is only logged.
     */
    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick: ");

        switch (v.getId()) {
            case R.id.imgPlayPauseNowPlaying:
                try {
                    // The play flag, not the icon, decides whether pause or play is sent.
                    if (play) {
                        MediaControllerCompat.getMediaController(this).getTransportControls().pause();
                    } else {
                        MediaControllerCompat.getMediaController(this).getTransportControls().play();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case R.id.imgSkipToNextNowPlaying:

                try {
                    MediaControllerCompat.getMediaController(this).getTransportControls().skipToNext();
                    // Skipping marks the player as playing, as a swipe does.
                    play = true;

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case R.id.imgSkipToPreviousNowPlaying:
                try {
                    MediaControllerCompat.getMediaController(this).getTransportControls().skipToPrevious();
                    play = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;


            case R.id.imgRepeatNowPlaying:

                // Passing 0 makes both mode changes show their toast.
                updatePlayType(0);
                break;

            case R.id.imgShuffleNowPlaying:
                updateShuffle(0);
                break;

            case R.id.imgFavouriteNowPlaying:
                setFavourite();

                break;
            case R.id.imgAddToPlaylistNowPlaying:
                addToPlaylist();
                break;
        }
    }
}
