/*
 * Runs music playback in the background: a MediaPlayer plays the song at a stored queue index,
 * while a media session, a foreground notification, a home-screen widget and app broadcasts drive
 * it and are kept in step with it. Notification buttons and media keys arrive in onStartCommand
 * and go through transportControls to the session callback, which calls playMedia, pauseMedia,
 * skipToNext and the like; app screens send broadcasts to the receivers built in the constructor
 * and registered in onCreate. The queue, current index, position, duration and effect settings
 * live in StorageUtil, and setActiveSong reads the current song from there, so the index must be
 * stored before it is called. Each song change runs setActiveSong, then resetMediaPlayer with
 * prepareAsync, then onPrepared, which starts playback only once user_interaction is set. Audio
 * effects belong to one player's audio session, so they are released and rebuilt whenever the
 * player is.
 */
package com.lorberen.musicplayer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.activity.MainActivity;
import com.lorberen.musicplayer.activity.WidgetPlayControl41;
import com.lorberen.musicplayer.enums.PlaybackStatus;
import com.lorberen.musicplayer.songs.Song;
import com.lorberen.musicplayer.util.GetSingleSong;
import com.lorberen.musicplayer.util.GetSongDataList;
import com.lorberen.musicplayer.util.GetSongListUtil;
import com.lorberen.musicplayer.util.PlayTypeUtil;
import com.lorberen.musicplayer.util.StorageUtil;
import com.lorberen.musicplayer.util.UpdateMostRecentPlayedUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/*
 * Music Player App Service MediaPlaybackService.java
 * In this Service class the songs are play. This is  background service class which runs independent of any UI.
 */

public class MediaPlaybackService extends MediaBrowserServiceCompat implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "MediaPlaybackService";

    /**
     * Null until initMediaPlayer runs, and set back to null after a permanent audio focus loss
     * releases it; most methods check for null and rebuild the player through initMediaPlayer and
     * resetMediaPlayer.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The four effects exist only while the stored equalizer switch is on; initEqualizer binds
     * them to the current player's audio session and releaseEqualizer nulls them, so the setters
     * skip while they are null.
     */
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private PresetReverb presetReverb;
    private AudioManager audioManager;
    /**
     * Built in the constructor and registered in onCreate; unregisterReceivers removes all of
     * them, including noisyReceiver, which is registered only while playback runs.
     */
    private final BroadcastReceiver playNewSongReceiver;
    private final BroadcastReceiver  noisyReceiver;
    private final BroadcastReceiver equalizerReceiver;
    private final BroadcastReceiver customEqualizerReceiver;
    private final BroadcastReceiver loadSongsReceiver;
    private final BroadcastReceiver bassReceiver;
    private final BroadcastReceiver virtualizerReceiver;
    private final BroadcastReceiver presetReverbReceiver;
    private final BroadcastReceiver songRemovedReceiver;
    private final BroadcastReceiver playNextReceiver;
    private final BroadcastReceiver equalizerOnOffReceiver;
    private final BroadcastReceiver sleepTimeReceiver;
    private final BroadcastReceiver songSwipedReceiver;

    /**
     * Created with no looper given, so it posts to the thread that constructs the service;
     * SongThread uses it to run updateSongDuration there.
     */
    private final Handler songThreadHandler;
    /**
     * Set on the session in initMediaSession; transportControls calls from handleIncomingActions
     * and media-button intents handled by MediaButtonReceiver end up here.
     */
    private final MediaSessionCompat.Callback mMediaSessionCallback;

    /**
     * play_state records whether playback should be running and decides whether a focus gain
     * resumes; user_interaction lets onPrepared start a prepared song; first_song sends the first
     * such start through resumeMedia; play_next and song_swiped change how the next skip under
     * shuffle picks a song.
     */
    private boolean first_song = true, user_interaction = false,
            play_state, play_next, song_swiped = false;
    /**
     * Volatile because SongThread reads is_seekBarThread_alive on its own thread. newAlbumArt is
     * set by setActiveSong and cleared once updateMetaData has decoded that song's art, so the
     * bitmap is read once per song.
     */
    private volatile boolean newAlbumArt = true, is_seekBarThread_alive;
    /**
     * resumePosition is in milliseconds and is where the next prepared song starts; songIndex
     * indexes songList; shuffleIndex holds the last random pick so randomSong does not return it
     * again next time. It starts at 0, so the first random pick is not index 0.
     */
    private int resumePosition, songIndex = -1,shuffleIndex = 0;
    /**
     * Duration in milliseconds; onCreate treats zero as no stored duration and reads it from the
     * file instead.
     */
    private int player_max_duration = 0;

    /**
     * Last decoded art, shared by the session metadata and the notification's large icon.
     */
    private Bitmap albumArt = null;

    /**
     * Taken from StorageUtil's stored current song rather than from songList, so it follows
     * whatever index and path were last stored.
     */
    private Song activeSong;
    /**
     * Filled in place by loadSongDetails and edited by removeDeletedSong, playNextAction and
     * resetActiveSong, each of which writes the result back with setQueue.
     */
    private ArrayList<Song> songList;
    private StorageUtil storageUtil;
    /**
     * Band levels read after a preset is applied in setEqualizer; null until the first preset
     * change.
     */
    private ArrayList<Integer> eqBandValues;

    /**
     * Kept so that a new sleep request or closeApp can cancel a running countdown.
     */
    private CountDownTimer sleepCountDownTimer;
    private MediaSessionCompat mMediaSession;
    /**
     * Obtained from the session's own controller, so calling it invokes mMediaSessionCallback just
     * as an outside controller would.
     */
    private MediaControllerCompat.TransportControls transportControls;

    private static final String NOTIFICATION_CHANNEL_ID = "com.lorberen.musicplayer.service.SONG_NOTIFICATION";
    /**
     * These strings are set on the explicit service intents built by playbackAction and read back
     * by handleIncomingActions, which compares them without regard to case.
     */
    private static final String ACTION_PLAY = "com.lorberen.musicplayer.service.ACTION_PLAY";
    private static final String ACTION_PAUSE = "com.lorberen.musicplayer.service.ACTION_PAUSE";
    public static final String ACTION_NEXT = "com.lorberen.musicplayer.service.ACTION_NEXT";
    private static final String ACTION_STOP = "com.lorberen.musicplayer.service.ACTION_STOP";
    public static final String ACTION_PREVIOUS = "com.lorberen.musicplayer.service.ACTION_PREVIOUS";
    public static final String ACTION_PLAY_PAUSE_TOGGLE = "com.lorberen.musicplayer.service.ACTION_PLAY_PAUSE_TOGGLE";

    /**
     * Broadcast names and extras the service's receivers listen for; each receiver checks the
     * action again before reading its extra.
     */
    public static final String BROADCAST_SONG_REMOVED = "com.lorberen.musicplayer.service.BROADCAST_SONG_REMOVED";
    public static final String SONG_REMOVED_DATA = "com.lorberen.musicplayer.service.SONG_REMOVED_DATA";

    public static final String BROADCAST_LOAD_NEW_SONGS = "com.lorberen.musicplayer.service.BROADCAST_LOAD_NEW_SONGS";
    public static final String BROADCAST_EXIT_APP = "com.lorberen.musicplayer.service.BROADCAST_EXIT_APP";
    /**
     * Sent by sendSongChangeBroadcast after a song change, once position and duration have been
     * stored.
     */
    public static final String BROADCAST_SONG_CHANGE_ACTION = "com.lorberen.musicplayer.service.BROADCAST_SONG_CHANGE_ACTION";
    public static final String BROADCAST_PLAY_NEW_SONG = "com.lorberen.musicplayer.service.BROADCAST_PLAY_NEW_SONG";
    public static final String BROADCAST_EQUALIZER = "com.lorberen.musicplayer.service.BROADCAST_EQUALIZER";

    public static final String EQUALIZER_TYPE = "com.lorberen.musicplayer.service.EQUALIZER_TYPE";

    public static final String BROADCAST_PLAY_NEXT = "com.lorberen.musicplayer.service.BROADCAST_PLAY_NEXT";
    public static final String PLAY_NEXT_DATA = "com.lorberen.musicplayer.service.PLAY_NEXT_DATA";

    public static final String BROADCAST_SONG_SWIPED = "com.lorberen.musicplayer.service.BROADCAST_SONG_SWIPED";
    public static final String SONG_SWIPED_VALUE = "com.lorberen.musicplayer.service.SONG_SWIPED_VALUE";

    /**
     * Shared by notify, startForeground and cancel, so all three act on the same notification.
     */
    private static final int NOTIFICATION_ID = 3456;

    /*
     * All actions that MediaSessionCompat or other classes intend to support when either the user
     * interacts with them or certain system events occur.
     */
    private static final long MEDIA_SESSION_ACTIONS =
            PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
            PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP |
            PlaybackStateCompat.ACTION_SEEK_TO;

    /**
     * Builds every receiver and the session callback up front so their fields can be final; none
     * is registered or used until onCreate runs, and the flag assignments repeat the fields'
     * initial values.
     */
    public MediaPlaybackService() {
        /*
         * Constructor
         * Handles the broadcast receivers when any action called from UI class
         */

        songThreadHandler = new Handler();
        is_seekBarThread_alive = false;
        play_state = false;
        songIndex = -1;
        play_next = false;
        song_swiped = false;

        // Plays the song whose index the sender has already stored; resumePosition is zeroed first
        // so onPrepared starts it from the beginning rather than at the previous song's position.
        playNewSongReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                /*
                 * Receive request to play new Song
                */
                if (BROADCAST_PLAY_NEW_SONG.equals(intent.getAction())) {
                    Log.d(TAG, "onReceive: playNewSongReceiver");
                    resumePosition = 0;
                    playNewSong();
                    sendSongChangeBroadcast();
                }
            }
        };

        // Pauses when output is about to become noisy and unregisters itself; the next playMedia
        // or resumeMedia registers it again.
        noisyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive: noisyReceiver");
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    play_state = false;
                    updateMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                    updateMetaData();
                    buildNotification(PlaybackStatus.PAUSED);
                    unregisterNoisyReceiver();
                }
            }
        };

        // Reloads queue, index, position and duration from storage and picks the active song
        // again; the player keeps its current source until the next reset.
        loadSongsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive: loadSongsReceiver");
                loadSongDetails();
                setActiveSong();

            }
        };

        mMediaSessionCallback = new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                Log.d(TAG, "onPlay: mMediaSession callback");
                // Reactivates a session that stopMedia or a permanent focus loss marked inactive.
                if (!mMediaSession.isActive()) {
                    mMediaSession.setActive(true);
                }
                // Playing counts as user interaction, so if a permanent focus loss released the
                // player, onPrepared starts the rebuilt one.
                user_interaction = true;
                playMedia();
            }

            @Override
            public void onPause() {
                Log.d(TAG, "onPause: mMediaSession callback");
                pauseMedia();
            }

            @Override
            public void onSkipToPrevious() {
                Log.d(TAG, "onSkipToPrevious: mMediaSession callback");
                // skipToPrevious and skipToNext both choose the new index by the play type, store
                // it and prepare the new song; the user_interaction they set makes onPrepared
                // start it.
                super.onSkipToPrevious();
                skipToPrevious();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                Log.d(TAG, "onSkipToNext: mMediaSession callback");
                skipToNext();

            }

            @Override
            public void onStop() {
                Log.d(TAG, "onStop: mMediaSession callback");
                // removeNotification pauses a playing player and leaves the foreground state
                // before stopSelf; the player itself is released later in closeApp.
                super.onStop();
                removeNotification();
                updateMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                updateMetaData();
                stopSelf();
            }

            @Override
            public void onSeekTo(long position) {
                Log.d(TAG, "onSeekTo: mMediaSession callback");
                super.onSeekTo(position);
                // Seeking counts as user interaction, so a player rebuilt below starts once it is
                // prepared.
                if(!user_interaction) {
                    user_interaction = true;
                }
                Log.d(TAG, "onSeekTo: ");
                // A player released by a permanent focus loss is rebuilt and prepared;
                // resumePosition is set afterwards, so onPrepared seeks to it again when
                // preparation finishes.
                if (mediaPlayer == null) {
                    initMediaPlayer();
                    resetMediaPlayer();
                    Log.d(TAG, "onSeekTo: mediaPlayer is null");
                }
                // updateSongDuration then stores the new position for the screens to read.
                resumePosition = (int) position;
                mediaPlayer.seekTo(resumePosition);
                updateSongDuration();
            }
        };

        equalizerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                /*
                 * Receive request to change equalizer
                */
                Log.d(TAG, "onReceive: equalizerReceiver");
                if (BROADCAST_EQUALIZER.equals(intent.getAction())) {
                    // -1 is the default when the extra is missing, so such broadcasts are ignored.
                    short type = intent.getShortExtra(EQUALIZER_TYPE, (short) -1);

                    if (type == -1) {
                        return;
                    }
                    // Nothing happens while the effects are off, as equalizer is null then. The
                    // preset is applied even when nothing plays, with a toast telling the user,
                    // and the resulting band levels are broadcast back.
                    if (equalizer != null && mediaPlayer != null) {
                        if(!mediaPlayer.isPlaying()){
                            Toast.makeText(context,"play a song to feel audio effect",Toast.LENGTH_SHORT).show();
                        }
                        setEqualizer(type);
                        sendEqualizerValuesBroadcast();
                    }
                }
            }
        };

        customEqualizerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                /*
                 * Receive request to apply the custom equalizer
                */
                Log.d(TAG, "onReceive: customEqualizerReceiver");
                // Reapplies the saved custom band levels; setCustomEqualizer does nothing while
                // the equalizer is off.
                if ("com.lorberen.musicplayer.activity.BROADCAST_CUSTOM_EQUALIZER".equals(intent.getAction())) {
                    setCustomEqualizer();
                }
            }
        };


        bassReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                /*
                 * Receive request to change bass boost
                */
                Log.d(TAG, "onReceive: bassReceiver");
                if ("com.lorberen.musicplayer.activity.BROADCAST_BASS".equals(intent.getAction())) {
                    // -1 marks a missing extra; any other value is cast to short and passed to
                    // BassBoost as its strength.
                    int bass = intent.getIntExtra("com.lorberen.musicplayer.activity.BASE_VALUE", -1);
                    if (bass != -1) {
                        setBassBoost(bass);
                    }
                }
            }
        };

        virtualizerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                /*
                 * Receive request to change virtualizer
                */
                Log.d(TAG, "onReceive: virtualizerReceiver");
                if ("com.lorberen.musicplayer.activity.BROADCAST_VIRTUALIZER".equals(intent.getAction())) {
                    // -1 marks a missing extra; any other value becomes the virtualizer strength
                    // through setVirtualizer.
                    int value = intent.getIntExtra("com.lorberen.musicplayer.activity.VIRTUALIZER_VALUE", -1);
                    if (value != -1) {
                        setVirtualizer(value);
                    }
                }
            }
        };

        presetReverbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                /*
                 * Receive request to change preset reverb
                */
                Log.d(TAG, "onReceive: presetReverbReceiver");
                if ("com.lorberen.musicplayer.activity.BROADCAST_PRESET_REVERB".equals(intent.getAction())) {
                    // Values 0 to 6 pick a reverb preset in setPresetReverb; -1 marks a missing
                    // extra.
                    int value = intent.getIntExtra("com.lorberen.musicplayer.activity.PRESET_REVERB_VALUE", -1);
                    if (value != -1) {
                        setPresetReverb(value);
                    }
                }
            }
        };

        sleepTimeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive: sleepTimeReceiver ");
                // Any earlier countdown is cancelled first, so a new request replaces it and a
                // broadcast without a valid time just cancels the timer.
                cancelSleepTimer();
                int time = -1;
                if ("com.lorberen.musicplayer.activity.BROADCAST_SLEEP_TIMER".equals(intent.getAction())) {
                    time = intent.getIntExtra("com.lorberen.musicplayer.activity.SLEEP_TIME", -1);
                }
                if (time == -1) {
                    return;
                }
                // The extra is in minutes: 15 gives 15 * 60 * 1000 = 900000 ms. Ticks come each
                // second but do nothing; only onFinish acts.
                sleepCountDownTimer = new CountDownTimer(time* 60 * 1000, 1000) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        // Tells the app's screens to close, then runs the service's own teardown
                        // through onDestroy.
                        sendExitBroadcast();
                        onDestroy();
                    }
                }.start();
            }
        };

        songRemovedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive: songRemovedReceiver");
                // Removes the deleted file's entry from the queue; a missing path extra is
                // ignored.
                if (BROADCAST_SONG_REMOVED.equals(intent.getAction())) {
                    String song_data = intent.getStringExtra(SONG_REMOVED_DATA);
                    if (song_data == null) {
                        return;
                    }
                    removeDeletedSong(song_data);
                }
            }
        };

        playNextReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive: playNextReceiver");
                // Moves or inserts the song given by its path right after the current one; a
                // missing path extra is ignored.
                if (BROADCAST_PLAY_NEXT.equals(intent.getAction())) {
                    String song_data = intent.getStringExtra(PLAY_NEXT_DATA);
                    if (song_data == null) {
                        return;
                    }
                    playNextAction(song_data);
                }
            }
        };

        equalizerOnOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive: equalizerOnOffReceiver");
                // The action check only decides whether to log; in each case the stored switch
                // decides, building the effects when on and releasing them when off.
                if("com.lorberen.musicplayer.activity.BROADCAST_EQUALIZER_ON_OFF".equals(intent.getAction())){
                    Log.d(TAG, "onReceive: on off: "+storageUtil.getEqualizerOnOff());
                }
                if(storageUtil.getEqualizerOnOff()) {
                    initEqualizer();
                }
                else{
                    releaseEqualizer();
                }
            }
        };
        // Skips on a swipe: 0 means next, 1 previous, any other value does nothing. song_swiped is
        // true only during that skip call, where it keeps the pick sequential under shuffle.
        songSwipedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BROADCAST_SONG_SWIPED.equals(intent.getAction())) {
                    Log.d(TAG, "onReceive: swipeSongChangeReceiver");
                    int swipe_value = intent.getIntExtra(SONG_SWIPED_VALUE, -1);
                    if (swipe_value == -1) {
                        return;
                    }
                    song_swiped = true;
                    if (swipe_value == 0) {
                        skipToNext();
                    } else if (swipe_value == 1) {
                        skipToPrevious();
                    }
                    Log.d(TAG, "onReceive: song_swiped: " + song_swiped);
                    song_swiped = false;
                }
            }
        };
    }

    /**
     * Grants a browse root only to this app's own package; returning null makes the system refuse
     * browser connections from other packages.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        /*
         * (Optional) Controls the level of access for the specified package name.
         */
        Log.d(TAG, "onGetRoot: ");
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot(getString(R.string.app_name), null);
        }
        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        /*
         * Called by the MediaBrowserCompat to load a media item by its parentId.
         */
        Log.d(TAG, "onLoadChildren: ");
        // The root has no children: the result is sent as null.
        result.sendResult(null);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.d(TAG, "onBufferingUpdate: ");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        /*
        Invoked when the end of a media source has been reached during playback
        */
        Log.d(TAG, "onCompletion: mediaPlayer completed");
        // Effects are released here while switched on; resetMediaPlayer builds them again for the
        // next song after it calls prepareAsync.
        if(storageUtil.getEqualizerOnOff()) {
            releaseEqualizer();
        }
        play_state = false;
        // Play type 0 replays the stored current song through playNewSong; 1 and 3 move on through
        // skipToNext, which may pick at random under type 3; 2 advances through playOrder, which
        // stops after the last entry. Any other value leaves playback stopped.
        int type = getPlayType();
        resumePosition = 0;
        Log.d(TAG, "onCompletion: playtype: " + type);
        switch (type) {
            case 0:
                playNewSong();
                break;
            case 1:
            case 3:
                skipToNext();
                break;
            case 2:
                playOrder();
                break;
        }
    }

    /**
     * Returning true marks the error as handled. MediaPlayer therefore does not call onCompletion
     * itself; it is called here, so a song that fails moves on by the play type like a finished
     * one, instead of being reloaded again and again. Under repeat one, where onCompletion would
     * reload the same song, the failed song is skipped.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        /*
        Invoked when there has been an error during an asynchronous operation
        (other errors will throw exceptions at method call time)
        */
        Log.d(TAG, "onError: what: " + what + " extra: " + extra);

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.e(TAG, "onError: MEDIA ERROR UNKNOWN: " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.e(TAG, "onError: MEDIA ERROR SERVER DIED: " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.e(TAG, "onError: MEDIA NOT VALID FOR PROGRESSIVE PLAYBACK: " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                Log.e(TAG, "onError: IO: " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                Log.e(TAG, "onError: MalFormed: " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                Log.e(TAG, "onError: UnSupported: " + extra);
                break;
        }
        // initMediaPlayer replaces the mediaPlayer field; mp itself is only passed on to
        // onCompletion, which does not use it.
        if (mp == null) {
            initMediaPlayer();
        }
        if (getPlayType() == 0) {
            skipToNext();
        } else {
            onCompletion(mp);
        }
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onInfo: ");
        // Returning false tells MediaPlayer the info event was not handled here.
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.d(TAG, "onSeekComplete: ");
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        /*
         * Called by the system when the audio focus changes
         */
        Log.d(TAG, "onAudioFocusChange: ");

        switch (focusChange) {
            // Resumes only when play_state says playback was meant to run, so focus returning
            // after the user paused does nothing.
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "onAudioFocusChange: gain");

                if (play_state) {
                    // resume playback
                    if (mediaPlayer == null) {
                        /*
                         * The player was released, so recreate and prepare it
                         */
                        initMediaPlayer();
                        // onPrepared then starts the rebuilt player, as user_interaction is
                        // already set whenever play_state is true.
                        resetMediaPlayer();
                    } else if (!mediaPlayer.isPlaying()) {

                        // Focus is requested again before starting; play_state is then read back
                        // from the player, so a refused request leaves it false.
                        if (requestAudioFocus()) {
                            mediaPlayer.start();
                            updateMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                            updateMetaData();
                            buildNotification(PlaybackStatus.PLAYING);
                            if(!mMediaSession.isActive()) {
                                mMediaSession.setActive(true);
                            }
                            registerNoisyReceiver();
                        }
                        play_state = mediaPlayer.isPlaying();
                        updateSongDuration();
                        startSongThread();
                    }
                    // set the volume to full volume
                    mediaPlayer.setVolume(1.0f, 1.0f);

                } else {
                    Log.d(TAG, "onAudioFocusChange: play state false");
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // lost focus for short time
                Log.d(TAG, "onAudioFocusChange: loss_transient");
                // Pauses but leaves play_state true, so the matching focus gain resumes playback.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    updateSongDuration();
                    updateMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                    updateMetaData();
                    buildNotification(PlaybackStatus.PAUSED);
                    unregisterNoisyReceiver();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // lost focus for short time, but it's ok to keep playing
                // at an attenuated level
                Log.d(TAG, "onAudioFocusChange: duck");

                // Drops to a tenth of full volume; the next focus gain sets it back to 1.0 when
                // play_state is true.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // lost focus for an unbounded amount of time
                Log.d(TAG, "onAudioFocusChange: loss");

                // Saves the position, then releases the player, so the next play, seek or skip
                // builds a fresh one that onPrepared seeks back to resumePosition. Focus is
                // abandoned only if it was playing, and the session is marked inactive until
                // playback starts again.
                if (mediaPlayer != null) {
                    resumePosition = mediaPlayer.getCurrentPosition();
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        removeAudioFocus();
                        play_state = false;
                        updateMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                        updateSongDuration();
                    }
                    unregisterNoisyReceiver();
                    if(mMediaSession.isActive()) {
                        mMediaSession.setActive(false);
                    }
                    mediaPlayer.release();
                    updateMetaData();
                    buildNotification(PlaybackStatus.PAUSED);
                }
                // Set to null even when the player was already null, so later paths see the
                // released state.
                mediaPlayer = null;
                break;
        }
    }

    /**
     * Asks for lasting focus on the music stream with this service as listener and keeps the
     * AudioManager for removeAudioFocus; the result is true only when the request is granted, and
     * callers start the player only then.
     */
    private boolean requestAudioFocus() {
        Log.d(TAG, "requestAudioFocus: ");
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int requestFocusValue = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        if (audioManager != null) {
            requestFocusValue = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        return requestFocusValue == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Does nothing until requestAudioFocus has run once, since audioManager is null before that.
     */
    private void removeAudioFocus() {
        Log.d(TAG, "removeAudioFocus: ");
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
            Log.d(TAG, "removeAudioFocus: abandoned");
        }
    }

    /**
     * Custom actions from the notification's PendingIntents are handled first, then
     * MediaButtonReceiver passes any media-button key event in the intent to the session; both
     * paths reach mMediaSessionCallback.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
         * Handles notification and media button actions sent to the service
         */

        Log.d(TAG, "onStartCommand: ");
        handleIncomingActions(intent);
        MediaButtonReceiver.handleIntent(mMediaSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        /*
        * Create a Service MediaSession with context & Initialize the session's callback
        */
        super.onCreate();
        Log.d(TAG, "onCreate: ");
        // The queue is loaded first: with an empty queue the service stops and returns before the
        // session, player and receivers exist, which closeApp allows for.
        try {
            storageUtil = new StorageUtil(getApplicationContext());
            songList = new ArrayList<>();
            loadSongDetails();
            if (songList.size() == 0) {
                Toast.makeText(this, "no songs to play", Toast.LENGTH_SHORT).show();
                stopSelf();
                return;
            }
            // A zero stored duration means none was saved, so the active song's length is read
            // from its file and stored for the screens.
            if (player_max_duration == 0) {
                Log.d(TAG, "onCreate: no songs played yet");
                // loadSongDetails has already read the stored index; a zero index is kept as it
                // is.
                if (songIndex != 0) {
                    songIndex = new StorageUtil(getApplicationContext()).getCurrentSongIndex();
                }
                setActiveSong();
                if (activeSong != null) {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    try {
                        //Get active song Duration
                        mediaMetadataRetriever.setDataSource(activeSong.getData());
                        String string = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        mediaMetadataRetriever.release();
                        // A missing duration makes parseInt throw; the RuntimeException catch
                        // takes it and the stored duration stays as it was.
                        player_max_duration = Integer.parseInt(string);
                        Log.d(TAG, "onCreate: temp duration: " + player_max_duration);
                        storageUtil.setCurrentSongDuration(player_max_duration);
                    } catch (IllegalArgumentException iae) {
                        iae.printStackTrace();
                    } catch (IllegalStateException ise) {
                        ise.printStackTrace();
                    } catch (RuntimeException | IOException re) {
                        re.printStackTrace();
                    }
                } else {
                    // A song found on the retry is set up by the nested onCreate, which builds the
                    // player and receivers, so this call returns. With none, it carries on here.
                    setActiveSong();
                    if (activeSong != null) {
                        onCreate();
                        return;
                    }
                }
            } else {
                setActiveSong();
            }
        } catch (NullPointerException npe) {
            // A null dereference while loading stops the service, but the setup below still runs.
            npe.printStackTrace();
            stopSelf();
        }
        // The session is built before the player, because the playback methods update it as soon
        // as onPrepared starts a song.
        if (mMediaSession == null) {
            Log.d(TAG, "onCreate: media session: null");
            try {
                initMediaSession();
            } catch (RemoteException e) {
                e.printStackTrace();
                stopSelf();
            }
        }
        // Preparing the active song here lets a later play start at once; onPrepared does not
        // start it yet, as user_interaction is still false.
        initMediaPlayer();
        resetMediaPlayer();
        // Receivers are registered last, once the queue, session and player they act on are in
        // place.
        registerLoadSongsReceiver();
        registerPlayNewSongRequestReceiver();
        registerSleepTimeReceiver();
        registerSongRemovedReceiver();
        registerPlayNextReceiver();
        registerEqualizerOnOffReceiver();
        registerSongSwipedReceiver();
        registerEqualizerReceiver();
        registerCustomEqualizerReceiver();
        registerBassReceiver();
        registerVirtualizerReceiver();
        registerPresetReverbReceiver();
    }

    private void initMediaSession() throws RemoteException {
        /*
         * Initialize the mMediaSession
         * Manage a single full (or mini) Song, as defined by the listener for each MediaMetaData,PlaybackState,QueueTitle
         */

        Log.d(TAG, "initMediaSession: ");
        if (mMediaSession != null)
            return; //mediaSessionManager exists

        // Naming MediaButtonReceiver ties the session's media-button handling to that receiver.
        ComponentName componentName = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);

        //Create a new MediaSession
        mMediaSession = new MediaSessionCompat(getApplicationContext(), "Tag", componentName, null);

        // handleIncomingActions sends commands through these controls, so notification buttons run
        // the same callback as other controllers.
        transportControls = mMediaSession.getController().getTransportControls();

        //Handle transport control callbacks
        mMediaSession.setCallback(mMediaSessionCallback);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
        // PendingIntent the system uses to deliver media-button events to MediaButtonReceiver for
        // this session.
        PendingIntent mediaButtonReceiverPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
        mMediaSession.setMediaButtonReceiver(mediaButtonReceiverPendingIntent);

        //Set the session's token so that client activities can communicate with it.
        setSessionToken(mMediaSession.getSessionToken());

        mMediaSession.setActive(true); // Activate the MediaSession.
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        /*
         * Invoked when the media source is ready for playback
         */
        Log.d(TAG, "onPrepared: ");
        // Continues a saved position, such as one kept across a focus loss or a restart of the
        // service; zero starts from the beginning.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        // Until a play, seek, skip or new-song request has set user_interaction, a prepared song
        // just waits. The first start goes through resumeMedia, which seeks again and skips on
        // when the saved position equals the duration; later starts go through playMedia.
        if (user_interaction) {
            if (first_song) {
                first_song = false;
                resumeMedia();
            }else {
                playMedia();
            }
        } else {
            Log.d(TAG, "onPrepared: !user interaction");
        }
    }

    /**
     * Effects belong to the audio session of the player being replaced, so they are released
     * before a new player is made; resetMediaPlayer builds them again. No data source is set here,
     * so resetMediaPlayer must follow before playback.
     */
    private void initMediaPlayer() throws IllegalStateException {
        Log.d(TAG, "initMediaPlayer: ");
        if (storageUtil.getEqualizerOnOff()) {
            releaseEqualizer();
        }

        mediaPlayer = new MediaPlayer();

        // This service is the listener for all six events, so completion, preparation and errors
        // all come back to its own methods.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);

        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);
    }

    /**
     * Prepares the active song: checks that the library has songs, resets the player to idle, sets
     * the file as source and calls prepareAsync, whose completion arrives in onPrepared.
     */
    private void resetMediaPlayer() throws IllegalStateException {
        // A null or empty result from the library stops here with a toast, leaving the player as
        // it is.
        ArrayList<String> dataList = new GetSongDataList().songDataList(getApplicationContext(), 11, "Songs", "0");
        if (dataList == null) {
            Toast.makeText(this, "no songs available to play", Toast.LENGTH_SHORT).show();
            return;
        } else if (dataList.size() <= 0) {
            Toast.makeText(this, "no songs available to play", Toast.LENGTH_SHORT).show();
            return;
        }
        // Effects are released before the reset and rebuilt after prepareAsync, so they match the
        // player as set up here.
        if (storageUtil.getEqualizerOnOff()) {
            releaseEqualizer();
        }
        // reset returns the player to the idle state, which setDataSource needs; a null player is
        // built and set up through the nested call instead.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        } else {
            initMediaPlayer();
            resetMediaPlayer();
        }

        //prevents the CPU from going to sleep during background playback of audio/video
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            // With no active song the player stays reset and nothing is prepared.
            if (activeSong == null) {
                return;
            }
            Log.d(TAG, "resetMediaPlayer: active song: !null");

            //checks that song file is present or not (this check is important for if song is deleted from device)
            if (new File(activeSong.getData()).exists()) {
                mediaPlayer.setDataSource(activeSong.getData());
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            } else {
                // A missing file is dropped through setActiveSong, whose resetActiveSong removes
                // it from the queue and picks another song; the retry then prepares that one.
                Log.d(TAG, "resetMediaPlayer: file doesn't exists");
                setActiveSong();
                resetMediaPlayer();
                return;
            }
        } catch (IOException ex) {
            Log.d(TAG, "resetMediaPlayer: exception");
            ex.printStackTrace();
            // A source that cannot be read stops the service.
            stopSelf();
        } catch (IllegalStateException ise) {
            stopSelf();
            ise.printStackTrace();
        }
        /*
         * Prepares the player for playback, asynchronously.
         */
        try {
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
        // Rebuilds the effects on this player when the stored switch is on.
        if (storageUtil.getEqualizerOnOff()) {
            initEqualizer();
        }
    }

    /**
     * Does nothing unless the player is playing. Pausing marks the session paused, switches the
     * notification to its play button, stops listening for noisy output and saves the position, so
     * a later resumeMedia or rebuilt player can continue from it.
     */
    private void pauseMedia() {
        Log.d(TAG, "pauseMedia: ");
        if (mediaPlayer == null) {
            Log.d(TAG, "pauseMedia: media player: null");
            return;
        }
        if (mediaPlayer.isPlaying()) {
            Log.d(TAG, "pauseMedia: media player: playing");

            mediaPlayer.pause();
            updateMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
            updateMetaData();
            buildNotification(PlaybackStatus.PAUSED);
            unregisterNoisyReceiver();
            play_state = false;
            updateSongDuration();
            // startSongThread starts the ticker only if none is running.
            startSongThread();
        } else {
            Log.d(TAG, "pauseMedia: media player: !playing");
        }

    }

    /**
     * Starts the prepared player after audio focus is granted, then marks it playing in
     * play_state, the session, the notification and the widget. An empty or null queue does
     * nothing.
     */
    private void playMedia() {
        Log.d(TAG, "playMedia: ");
        if (songList == null) {
            Log.d(TAG, "playMedia: song data list: null");
            return;
        } else if (songList.size() <= 0) {
            Log.d(TAG, "playMedia: song data list <=0");
            return;
        }
        // A null player, such as after a permanent focus loss, is rebuilt and prepared instead;
        // onPrepared then starts it, since each caller runs after user_interaction is set.
        if (mediaPlayer != null) {
            Log.d(TAG, "playMedia: media player: !null");
            if (requestAudioFocus()) {
                Log.d(TAG, "playMedia: requests audio focus");
                mediaPlayer.start();
                play_state = true;
                updateMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                updateMetaData();
                buildNotification(PlaybackStatus.PLAYING);
                if(!mMediaSession.isActive()) {
                    mMediaSession.setActive(true);
                }
                registerNoisyReceiver();
            }
            // Position and duration are stored even when focus was refused and nothing started.
            updateSongDuration();
            startSongThread();
        } else {
            Log.d(TAG, "playMedia: media player: null");
            initMediaPlayer();
            resetMediaPlayer();
        }
    }

    private void resumeMedia() {
        Log.d(TAG, "resumeMedia: ");
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                // A saved position equal to the duration means the song had ended, e.g.
                // resumePosition 215000 with a 215000 ms song, so the next song is played instead.
                if (resumePosition == mediaPlayer.getDuration()) {
                    skipToNext();
                } else {
                    if (resumePosition > 0) {
                        mediaPlayer.seekTo(resumePosition);
                    }
                    if (requestAudioFocus()) {
                        mediaPlayer.start();
                        updateMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                        updateMetaData();
                        buildNotification(PlaybackStatus.PLAYING);
                        if(!mMediaSession.isActive()) {
                            mMediaSession.setActive(true);
                        }
                        registerNoisyReceiver();
                    }
                    // play_state is read back from the player, so a refused focus request leaves
                    // it false and a later focus gain does not resume.
                    play_state = mediaPlayer.isPlaying();
                    updateSongDuration();
                    startSongThread();
                }
            } else {
                Log.d(TAG, "resumeMedia: media player: !playing");
            }
        } else {
            Log.d(TAG, "resumeMedia: media player: null");
        }
    }

    /**
     * Acts only while playing. stop leaves the player in its stopped state, from which
     * resetMediaPlayer's reset can prepare a new song; the notification is built paused, which
     * also updates the widget, and then removed.
     */
    private void stopMedia() {
        Log.d(TAG, "stopMedia: ");
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            Log.d(TAG, "stopMedia: playing");
            mediaPlayer.stop();
            play_state = false;
            updateMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
            updateMetaData();
            buildNotification(PlaybackStatus.PAUSED);
            removeNotification();
            updateSongDuration();
            unregisterNoisyReceiver();
            if(mMediaSession.isActive()) {
                mMediaSession.setActive(false);
            }
        }
    }

    /**
     * Moves songIndex by the play type, stores the index and the song's path, makes it the active
     * song, counts a play for it and prepares it; user_interaction is set so onPrepared starts it.
     */
    private void skipToNext() {
        /*
         *Play the next song
         */
        Log.d(TAG, "skipToNext: ");
        if (songList == null) {
            return;
        } else if (songList.size() <= 0) {
            return;
        }
        if(!user_interaction) {
            user_interaction = true;
        }
        // play the next song from the list (used to auto play the next song)
        int type = getPlayType();
        resumePosition = 0;
        // A random pick happens only under shuffle (type 3) when the skip is not a swipe: with
        // song_swiped and type 3 the test becomes type == 1, which is false, so a swipe steps in
        // order. With song_swiped and any other type the test is type == 3, also false.
        if((song_swiped && type == 3) ? type == 1 :type == 3){
            // plays a random song, avoiding the previously shuffled one
            if (!play_next){
                randomSong();
            }else{
                // plays the new song which exists in middle of playing songs.
                if (songIndex < songList.size() - 1) {
                    // After playNextAction has put a song right after the current one, play_next
                    // makes this skip step to it in order even under shuffle; the flag is then
                    // cleared.
                    songIndex += 1;
                } else {
                    songIndex = 0;
                    Log.d(TAG, "skipToNext: index zeroed ");
                }
                play_next = false;
            }
        } else {
            //Get next index position using given data
            if (songIndex < songList.size() - 1) {
                // Wraps past the end: with 5 songs, index 2 becomes 3 here, and index 4 becomes 0
                // in the else branch.
                songIndex += 1;
            } else {
                songIndex = 0;
                Log.d(TAG, "skipToNext: index zeroed ");
            }
            if (play_next) {
                play_next = false;
            }
        }
        // The new song starts at zero. Storage must hold the new index and path before
        // setActiveSong, which reads the current song from storage.
        storageUtil.setCurrentSongPosition(0);

        //sets new index to localStorage
        storageUtil.setCurrentSongIndex(songIndex,songList.get(songIndex).getData());

        //Update the active song after getting the new index position
        setActiveSong();

        // Counts a play for the song that is now active.
        new UpdateMostRecentPlayedUtil().incrementPlayCountRecentPlayed(getApplicationContext(),activeSong);
        // A playing player is stopped first; resetMediaPlayer then resets it and prepares the new
        // song.
        if (mediaPlayer != null) {
            Log.d(TAG, "skipToNext: media player: !null");
            if (mediaPlayer.isPlaying()) {
                Log.d(TAG, "skipToNext: media player: playing");
                //Stop playing current song
                mediaPlayer.stop();
            }
        } else {
            initMediaPlayer();
        }
        resetMediaPlayer();
        // Send new song details to all receivers
        sendSongChangeBroadcast();
    }

    /**
     * Returns the stored repeat type, except that an enabled shuffle overrides it with 3, the
     * value the skip methods test for random picks and onCompletion sends to skipToNext.
     */
    private int getPlayType(){
        PlayTypeUtil playTypeUtil = new PlayTypeUtil(getApplicationContext());
        int type = playTypeUtil.getRepeatType();
        if(playTypeUtil.getShuffle()) {
            type = 3;
        }
        return type;
    }

    private void skipToPrevious() {
        /*
         * Play the previous song
         * */
        Log.d(TAG, "skipToPrevious: called");
        if (songList == null) {
            return;
        } else if (songList.size() <= 0) {
            return;
        }
        if(!user_interaction) {
            user_interaction = true;
        }
        int type = getPlayType();
        resumePosition = 0;
        // Same test as in skipToNext: a random song only under shuffle when the skip is not a
        // swipe.
        if((song_swiped && type == 3) ? type == 1 :type == 3){
            randomSong();
        } else if (songIndex == 0) {
            // Wraps to the end: with 5 songs, index 0 becomes 4; otherwise the index moves down by
            // one.
            songIndex = songList.size() - 1;
        } else {
            songIndex -= 1;
        }

        storageUtil.setCurrentSongPosition(0);

        //sets new index to localStorage
        storageUtil.setCurrentSongIndex(songIndex,songList.get(songIndex).getData());
        setActiveSong();
        // This runs after setActiveSong, as in skipToNext, so the count goes to the song now
        // playing.
        new UpdateMostRecentPlayedUtil().incrementPlayCountRecentPlayed(getApplicationContext(),activeSong);

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } else {
            initMediaPlayer();
        }
        resetMediaPlayer();
        sendSongChangeBroadcast();
    }

    /**
     * Registered without the not-exported flag used for the app's own broadcasts, as the
     * becoming-noisy intent comes from the system. Called on each start of playback.
     */
    private void registerNoisyReceiver() {
        // Register the BECOME_NOISY BroadcastReceiver.
        Log.d(TAG, "registerNoisyReceiver: ");
        try {
            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            /*
             * Fires when audio output is about to become noisy, e.g. when headphones are unplugged.
             */
            registerReceiver(noisyReceiver, intentFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on each pause and at close; when the receiver is not registered, the
     * IllegalArgumentException is caught and only printed.
     */
    private void unregisterNoisyReceiver() {
        Log.d(TAG, "unregisterNoisyReceiver: ");
        try {
            //Will Unregister the BECOME_NOISY BroadcastReceiver
            unregisterReceiver(noisyReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes the active song's art, artist, album, title and place in the queue to the session,
     * which session controllers and the MediaStyle notification read. Without an active song
     * nothing is sent.
     */
    private void updateMetaData() {
        Log.d(TAG, "updateMetaData: ");
        if (activeSong == null)
            return; //nothing to play
        // The art is decoded only after setActiveSong has set newAlbumArt, so pausing and resuming
        // reuse the same bitmap.
        if (newAlbumArt) {
            albumArt = getBitmapMetaDataRetriever(activeSong.getData());
            newAlbumArt = false;
        }

        // The track number is songIndex + 1, so index 0 shows as track 1 of songList.size().
        MediaMetadataCompat.Builder packData = new MediaMetadataCompat.Builder()
            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
            .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, albumArt)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, activeSong.getArtist())
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, activeSong.getAlbum())
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, activeSong.getTitle())
            .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, songIndex + 1);
        // The track count is added only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            packData.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, songList.size());
        }
        mMediaSession.setMetadata(packData.build());
    }

    /**
     * Needs activeSong to be set, as its title and artist are read directly for the notification.
     */
    private void buildNotification(PlaybackStatus playbackStatus) {
        /*
         * Build a new notification according to the current state of the MediaPlayer
         */
        Log.d(TAG, "buildNotification: ");
        // Creating a channel whose ID already exists does not add a second one, so this runs on
        // each build.
        createNotificationChannel();
        int notificationAction = R.drawable.ic_play_notification;
        PendingIntent play_pauseAction;

        //Build a new notification according to the current state of the MediaPlayer
        if (playbackStatus == PlaybackStatus.PLAYING) {
            // The widget gets the same playing or paused state as the notification, and the centre
            // action becomes pause or play to match: playbackAction(1) sends ACTION_PAUSE,
            // playbackAction(0) ACTION_PLAY.
            new WidgetPlayControl41().receiveUpdatesPlayBackService(getApplicationContext(),activeSong,true);
            notificationAction = R.drawable.ic_pause_notification;
            //create the pause action
            play_pauseAction = playbackAction(1);
        } else if (playbackStatus == PlaybackStatus.PAUSED) {
            new WidgetPlayControl41().receiveUpdatesPlayBackService(getApplicationContext(),activeSong,false);
            notificationAction = R.drawable.ic_play_notification;
            //create the play action
            play_pauseAction = playbackAction(0);
        } else {
            play_pauseAction = playbackAction(0);
        }

        // Tapping the notification opens MainActivity.
        PendingIntent contentAction = PendingIntent.getActivity(getApplicationContext(), 0,
                new Intent(getApplicationContext(), MainActivity.class), 0);

        // setShowActionsInCompactView(0, 1, 2) refers to the actions in the order added: previous,
        // play or pause, next. Dismissing the notification sends a stop key event through
        // getActionIntent.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setShowWhen(false)
                // Set the large icon
                .setLargeIcon(albumArt)
                .setSmallIcon(R.drawable.ic_music_note)
                // Set the content title
                .setContentTitle(activeSong.getTitle())

                // Set the content
                .setContentText(activeSong.getArtist())
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentIntent(contentAction)
                .setDeleteIntent(getActionIntent(MediaPlaybackService.this))
                .setOngoing(true)
                .setAutoCancel(true)
                // Set the Notification style
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mMediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2))
                // Add previous button intent
                .addAction(R.drawable.ic_skip_previous_notification, "previous", playbackAction(4))
                // Add play pause button intent
                .addAction(notificationAction, "pause", play_pauseAction)
                // Add next button intent
                .addAction(R.drawable.ic_skip_next_notification, "next", playbackAction(2));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(getResources().getColor(R.color.notification_color));
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // trigger build notification by building
        if (notificationManager != null) {
            // The same notification is posted and then made the foreground notification, which
            // keeps the service running while playing; a failure of startForeground is only
            // printed.
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            try {
                startForeground(NOTIFICATION_ID, notificationBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a media-button broadcast limited to this package that carries a stop key press, for
     * the session to handle as stop. The key code doubles as the request code.
     */
    private static PendingIntent getActionIntent(Context context) {
        Log.d(TAG, "getActionIntent: ");
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(context.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        return PendingIntent.getBroadcast(context, KeyEvent.KEYCODE_MEDIA_STOP, intent, 0);
    }

    /**
     * Pauses a playing player first so sound does not go on without a notification, then cancels
     * the notification and leaves the foreground state; stopForeground(true) also removes it.
     */
    private void removeNotification() {
        Log.d(TAG, "removeNotification: ");
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            updateMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
            updateMetaData();
            unregisterNoisyReceiver();
            play_state = false;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            Log.d(TAG, "removeNotification: notification not null");
            notificationManager.cancel(NOTIFICATION_ID);
            try {
                stopForeground(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "removeNotification: notification is null");
        }
    }

    /**
     * Builds an explicit PendingIntent back to this service for one action: 0 play, 1 pause, 2
     * next, 3 stop, 4 previous. The number is also the request code, and any other number gives
     * null.
     */
    private PendingIntent playbackAction(int actionNumber) {
        Log.d(TAG, "playbackAction: ");
        Intent playbackAction = new Intent(this, MediaPlaybackService.class);
        switch (actionNumber) {
            case 0:
                // Play
                Log.d(TAG, "playbackAction: play");
                playbackAction.setAction(ACTION_PLAY);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 1:
                // Pause
                Log.d(TAG, "playbackAction: pause");
                playbackAction.setAction(ACTION_PAUSE);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 2:
                // Next track
                Log.d(TAG, "playbackAction: next track");
                playbackAction.setAction(ACTION_NEXT);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 3:
                Log.d(TAG, "playbackAction: stop");
                playbackAction.setAction(ACTION_STOP);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 4:
                // Previous track
                Log.d(TAG, "playbackAction: previous track");
                playbackAction.setAction(ACTION_PREVIOUS);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            default:
                break;
        }
        return null;
    }

    /**
     * Maps the action strings onto transport controls, comparing without case; intents without an
     * action, such as those carrying only a media key event, are left to MediaButtonReceiver in
     * onStartCommand.
     */
    private void handleIncomingActions(Intent playbackAction) {
        /*
         *  Handle intent action from notification buttons presses
         */
        Log.d(TAG, "handleIncomingActions: ");
        if (playbackAction == null || playbackAction.getAction() == null)
            return;

        String actionString = playbackAction.getAction();
        Log.d(TAG, "handleIncomingActions: action: " + actionString);
        if (actionString.equalsIgnoreCase(ACTION_PLAY_PAUSE_TOGGLE)) {
            // The toggle reads the player: pause while playing, otherwise play, including when the
            // player is null and playMedia has to rebuild it.
            if(mediaPlayer != null) {
                if(mediaPlayer.isPlaying()) {
                    transportControls.pause();
                } else{
                    transportControls.play();
                }
            }
            else {
                transportControls.play();
            }
        } else if (actionString.equalsIgnoreCase(ACTION_PLAY)) {
            transportControls.play();
        } else if (actionString.equalsIgnoreCase(ACTION_PAUSE)) {
            transportControls.pause();
        } else if (actionString.equalsIgnoreCase(ACTION_NEXT)) {
            Log.d(TAG, "handleIncomingActions: next");
            transportControls.skipToNext();
        } else if (actionString.equalsIgnoreCase(ACTION_PREVIOUS)) {
            transportControls.skipToPrevious();
        } else if (actionString.equalsIgnoreCase(ACTION_STOP)) {
            transportControls.stop();
        }
    }

    /**
     * Also called directly by the sleep timer and onTaskRemoved, so closeApp can run more than
     * once; unregistering a receiver that is already gone is caught and printed.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
        closeApp();
    }

    /**
     * Saves the position while the player still exists, cancels the sleep timer, releases effects,
     * then stops and releases the player, drops focus and the notification, unregisters receivers,
     * ends SongThread and releases the session before stopping the service.
     */
    private void closeApp() throws IllegalStateException {
        Log.d(TAG, "closeApp: ");
        updateSongDuration();
        cancelSleepTimer();
        if (storageUtil.getEqualizerOnOff()) {
            releaseEqualizer();
        }
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                Log.d(TAG, "closeApp: media player !null & released");
            }
            removeAudioFocus();
            removeNotification();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
        unregisterReceivers();
        // Ends the SongThread.
        is_seekBarThread_alive = false;
        // mMediaSession is null when onCreate returned early on an empty queue.
        if (mMediaSession != null) {
            if(mMediaSession.isActive()) {
                mMediaSession.setActive(false);
            }
            mMediaSession.release();
        }
        stopSelf();
    }

    /**
     * Removing the app's task from recents tears the service down at once through onDestroy.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved: ");
        super.onTaskRemoved(rootIntent);
        onDestroy();
    }

    private void startSongThread() {
        Log.d(TAG, "startSongThread: ");
        SongThread songThread = new SongThread();
        // is_seekBarThread_alive is set when the thread starts and cleared by closeApp, which ends
        // the thread. While it is set, no second SongThread is started.
        if (!is_seekBarThread_alive) {
            Log.d(TAG, "startSongThread: thread: !alive");
            // Set before start, as the thread's loop reads it.
            is_seekBarThread_alive = true;
            songThread.start();
        } else {
            Log.d(TAG, "startSongThread: thread: alive");
        }
    }

    /**
     * Copies the player's position and duration into the fields and into storage, where screens
     * and onCreate read them; a player in a state that refuses the query leaves the previous
     * values in place.
     */
    private void updateSongDuration() throws IllegalStateException {
        try {
            if (mediaPlayer != null) {
                resumePosition = mediaPlayer.getCurrentPosition();
                player_max_duration = mediaPlayer.getDuration();
                storageUtil.setCurrentSongPosition(resumePosition);
                storageUtil.setCurrentSongDuration(player_max_duration);
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

    /**
     * Stores position and duration before broadcasting, so receivers reading storage see values
     * from the current player.
     */
    private void sendSongChangeBroadcast() {
        Log.d(TAG, "sendSongChangeBroadcast: ");
        updateSongDuration();
        Intent broadcastIntent = new Intent(BROADCAST_SONG_CHANGE_ACTION);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Plays the index a screen stored: it makes that the active song, counts a play, stops the
     * current player, prepares the new song and shows a playing notification; onPrepared starts it
     * since user_interaction is set.
     */
    private void playNewSong() {
        Log.d(TAG, "playNewSong: ");
        if(!user_interaction) {
            user_interaction = true;
        }
        //Read the selected index from storage
        songIndex = storageUtil.getCurrentSongIndex();
        // An index outside the queue stops the service, though the steps below still run with the
        // previous active song.
        if (songIndex != -1 && songIndex < songList.size()) {
            setActiveSong();
            new UpdateMostRecentPlayedUtil().incrementPlayCountRecentPlayed(getApplicationContext(),activeSong);
        } else {
            stopSelf();
        }
        stopMedia();
        //NULL MediaPlayer
        if (mediaPlayer == null) {
            initMediaPlayer();
        }
        resetMediaPlayer();
        // The notification shows playing before preparation has finished.
        buildNotification(PlaybackStatus.PLAYING);
    }

    /**
     * Draws from the whole queue and draws again while it hits shuffleIndex, so it does not return
     * the index it returned last time: with 4 songs and shuffleIndex 2, a draw of 2 is redrawn and
     * a draw of 1 is kept and stored. A queue of one yields 0.
     */
    private void randomSong() {
        /*
         * Gets random index from songList
         */
        Log.d(TAG, "randomSong: ");
        if (songList.size() > 1) {
            //Generates a random index of songList
            Random random = new Random();
            songIndex = random.nextInt(songList.size());
            if (songIndex==shuffleIndex){
                randomSong();
            } else {
                shuffleIndex=songIndex;
            }
        } else {
            songIndex = 0;
        }
    }

    /**
     * Advances until the last entry, then stops: with 5 songs, index 2 moves on to 3, while index
     * 4 marks the session stopped and shows a paused notification without starting anything.
     */
    private void playOrder() {
        /*
         * When the list of songs playback is completed and nextTrack is not available
         */
        Log.d(TAG, "playOrder: ");
        if (songIndex != (songList.size() - 1)) {
            //increments song index and skip to next song
            skipToNext();
        } else {
            updateMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
            updateMetaData();
            buildNotification(PlaybackStatus.PAUSED);
        }
    }

    private void loadSongDetails() {
        /*
         * Loads songList from the storageUtil using its getQueue method.
         * loads currentSongIndex, position and duration from storageUtil class
         */
        Log.d(TAG, "loadSongDetails: ");
        // The list is refilled in place, so the same list object stays in use.
        if (songList != null) {
            if(!songList.isEmpty()) {
                songList.clear();
            }
            songList.addAll(storageUtil.getQueue());
        } else {
            // A null list is replaced and the method runs again to fill it.
            songList = new ArrayList<>();
            loadSongDetails();
        }
        songIndex = storageUtil.getCurrentSongIndex();
        resumePosition = storageUtil.getCurrentSongPosition();
        player_max_duration = storageUtil.getCurrentSongDuration();
        // A saved position past the saved duration is dropped: position 300000 with duration
        // 240000 restarts at 0.
        if (resumePosition > player_max_duration) {
            resumePosition = 0;
        }
    }

    /**
     * Sets activeSong from the stored current song after checking songIndex against the queue. An
     * empty queue or a missing file goes to resetActiveSong, which removes the entry or refills
     * the queue and calls this again, so the pair repeats until a file exists or no songs are
     * found.
     */
    private void setActiveSong() {
        /*
         * Sets the activeSong with currentSong using index & songList
         */
        Log.d(TAG, "setActiveSong: ");
        try {
            if (songList.size() <= 0) {
                Log.d(TAG, "setActiveSong: 1 index: " + songIndex + " size: " + songList.size());
                //songList is empty, reset the queue
                resetActiveSong();
            }
            // An index out of range resets songIndex to 0 and stops the service without changing
            // activeSong.
            if (songIndex < 0 || songIndex >= songList.size()) {
                Log.d(TAG, "setActiveSong: 6 index: " + songIndex + " size: " + songList.size());
                songIndex = 0;
                stopSelf();
            } else {
                Log.d(TAG, "setActiveSong: 2 index: " + songIndex + " size: " + songList.size());
                activeSong = storageUtil.getCurrentSong();
                // The next updateMetaData decodes this song's art.
                newAlbumArt = true;
                if (activeSong != null) {
                    Log.d(TAG, "setActiveSong: 3 index: " + songIndex + " size: " + songList.size());
                    if (!(new File(activeSong.getData()).exists())) {
                        Log.d(TAG, "setActiveSong: 4 index: " + songIndex + " size: " + songList.size());
                        //song file doesn't exist
                        resetActiveSong();
                    }
                }else {
                    Log.d(TAG, "setActiveSong: 5 index: " + songIndex + " size: " + songList.size());
                    //no current song stored
                    resetActiveSong();
                }
            }

        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Drops the entry at songIndex and restores a playable state: stored position and duration are
     * zeroed, then either the library refills an emptied queue or the shortened queue is stored
     * with a valid index.
     */
    private void resetActiveSong(){
        Log.d(TAG, "resetActiveSong: ");
        try{
            storageUtil.setCurrentSongPosition(0);
            storageUtil.setCurrentSongDuration(0);
            if (songList.size() > 0) {
                Log.d(TAG, "resetActiveSong: 1 index: " + songIndex + " size: " + songList.size());
                // songIndex must point into the queue here; an index out of range throws
                // IndexOutOfBoundsException, which the catch below prints.
                songList.remove(songIndex);
            }
            if (songList.size() == 0) {
                Log.d(TAG, "resetActiveSong: 2 index: " + songIndex + " size: " + songList.size());
                // An emptied queue is refilled with the list GetSongListUtil returns under Songs,
                // sorted by title ascending; if that is empty, the list under Mini Tracks is used
                // with a toast, and if both are missing nothing is stored.
                ArrayList<Song> songListUtil = new GetSongListUtil().getSongListUtil(getApplicationContext(),0,"Songs","0","title","ASC");
                if (songListUtil == null) {
                    Log.d(TAG, "resetActiveSong: 3 index: " + songIndex + " size: " + songList.size());
                    return;
                } else if (songListUtil.size() <= 0) {
                    Log.d(TAG, "resetActiveSong: 4 index: " + songIndex + " size: " + songList.size());
                    songListUtil = new GetSongListUtil().getSongListUtil(getApplicationContext(), 5, "Mini Tracks", null,"title","ASC");
                    if (songListUtil == null) {
                        Log.d(TAG, "resetActiveSong: 5 index: " + songIndex + " size: " + songList.size());
                        Toast.makeText(this, "no songs available", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (songListUtil.size() <= 0) {
                        Log.d(TAG, "resetActiveSong: 7 index: " + songIndex + " size: " + songList.size());
                        Toast.makeText(this, "no songs available", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        Log.d(TAG, "resetActiveSong: 6 index: " + songIndex + " size: " + songList.size());
                        Toast.makeText(this, "Mini tracks only available", Toast.LENGTH_SHORT).show();
                    }
                }
                // The new queue is stored with index 0 and marked available, then loadSongDetails
                // reads it back into songList.
                storageUtil.setQueue(songListUtil);
                storageUtil.setCurrentSongIndex(0,songListUtil.get(0).getData());
                storageUtil.setSongsAvailability(true);
                loadSongDetails();
            } else {
                // Example: a queue of 5 at songIndex 4 loses its last entry. The size becomes 4,
                // so index 4 is out of range and playback restarts at 0. Index 0 and the queue are
                // stored first, as below, because setActiveSong reads the stored current song.
                if(songIndex == -1 || songIndex >= songList.size()){
                    Log.d(TAG, "resetActiveSong: 9 index: " + songIndex + " size: " + songList.size());
                    songIndex = 0;
                    storageUtil.setCurrentSongIndex(songIndex,songList.get(songIndex).getData());
                    storageUtil.setQueue(songList);
                    setActiveSong();
                }else{
                    Log.d(TAG, "resetActiveSong: 8 index: " + songIndex + " size: " + songList.size());
                    storageUtil.setCurrentSongIndex(songIndex,songList.get(songIndex).getData());
                    storageUtil.setQueue(songList);
                    setActiveSong();
                }
            }
        }catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the art embedded in the file at the given path, or the bundled notification image
     * when there is none, it cannot be decoded, memory runs out or the file cannot be read.
     */
    private Bitmap getBitmapMetaDataRetriever(String currentData) throws IllegalArgumentException {
        /*
         * Gets bitmap of current song
         */

        Bitmap bmp;
        Log.d(TAG, "getBitmapMetaDataRetriever: ");
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(currentData);
            } catch (RuntimeException e) {
                // A file the retriever can't open still releases it.
                mediaMetadataRetriever.release();
                throw e;
            }
            byte[] arts = mediaMetadataRetriever.getEmbeddedPicture();
            //release the mediaMetaDataRetriever instance
            mediaMetadataRetriever.release();
            bmp = null;
            if (arts != null) {
                InputStream inputStream =new ByteArrayInputStream(arts);
                try {
                    bmp = BitmapFactory.decodeStream(inputStream);
                } catch (OutOfMemoryError OME) {
                    OME.printStackTrace();
                    bmp = null;
                }
                if(bmp != null) {
                    return bmp;
                }
            }
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } catch (RuntimeException | IOException re) {
            re.printStackTrace();
        }
        return BitmapFactory.decodeResource(getResources(), R.drawable.album_image_notification);
    }

    /**
     * Publishes the state with the last saved resumePosition and speed 1, so callers save the
     * position first when it matters; the same action set is advertised each time.
     */
    private void updateMediaPlaybackState(int playbackState) {
        Log.d(TAG, "updateMediaPlaybackState: ");
        mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(MEDIA_SESSION_ACTIONS)
            .setState(playbackState, resumePosition, 1).build());
    }

    /**
     * The low-importance channel keeps the notification silent, and its badge is turned off.
     */
    private void createNotificationChannel() {
        Log.d(TAG, "createNotificationChannel: ");

        /*
         Notification channels are required from Android O onwards.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "SONG_NOTIFICATION", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Current playing song details");
            channel.setShowBadge(false);

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null)
                manager.createNotificationChannel(channel);
        }
    }

    /**
     * Used by the sleep timer just before the service tears itself down.
     */
    private void sendExitBroadcast() {
        Log.d(TAG, "sendExitBroadcast: ");
        Intent broadcastIntent = new Intent(BROADCAST_EXIT_APP);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Attaches the four effects to the player's audio session with the highest priority. Each is
     * made only when its field is null, so repeated calls keep existing effects; one try block
     * covers all four, so an exception skips the effects after it. A null player is built first
     * and the method runs again.
     */
    private void initEqualizer() {
        Log.d(TAG, "initEqualizer: ");
        if (mediaPlayer != null) {
            try {
                if (equalizer == null) {
                    Log.d(TAG, "initEqualizer: null");
                    equalizer = new Equalizer(Integer.MAX_VALUE, mediaPlayer.getAudioSessionId());
                    //gets saved index/ preset value from the local shared preference. To set the current equalizer type
                    int type = storageUtil.getCurrentEqualizer();
                    // Stored type 0 means the custom band levels; any other value n selects preset
                    // n - 1, e.g. 3 selects preset 2.
                    if (type == 0) {
                        setCustomEqualizer();
                        Log.d(TAG, "initEqualizer: current equalizer: Custom");
                    } else {
                        equalizer.usePreset((short) (type - 1));
                        Log.d(TAG, "initEqualizer: current equalizer: " + equalizer.getPresetName(equalizer.getCurrentPreset()));
                    }
                    equalizer.setEnabled(true);
                }else{
                    Log.d(TAG, "initEqualizer: not null");
                }
                if (bassBoost == null) {
                    bassBoost = new BassBoost(Integer.MAX_VALUE, mediaPlayer.getAudioSessionId());
                    if (bassBoost.getStrengthSupported()) {
                        bassBoost.setEnabled(true);
                        // Strength values from storage are cast to short and applied only when the
                        // device supports strength.
                        bassBoost.setStrength((short) storageUtil.getBassValue());
                        Log.d(TAG, "initEqualizer: bass boost value: " + bassBoost.getRoundedStrength());
                    }
                }
                if (virtualizer == null) {
                    virtualizer = new Virtualizer(Integer.MAX_VALUE, mediaPlayer.getAudioSessionId());
                    if (virtualizer.getStrengthSupported()) {
                        virtualizer.setEnabled(true);
                        virtualizer.setStrength((short) storageUtil.getVirtualizerValue());
                        Log.d(TAG, "initEqualizer: virtualizer value: " + virtualizer.getRoundedStrength());
                    }
                }
                if (presetReverb == null) {
                    presetReverb = new PresetReverb(Integer.MAX_VALUE, mediaPlayer.getAudioSessionId());
                    // The stored reverb value is used directly as the preset number, the same
                    // numbering that setPresetReverb maps case by case.
                    presetReverb.setPreset((short) storageUtil.getPresetReverbValue());
                    Log.d(TAG, "initEqualizer: Reverb: " + presetReverb.getPreset());
                    presetReverb.setEnabled(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (equalizer != null) {
                Log.d(TAG, "initEqualizer: no of bands: " + equalizer.getNumberOfBands());
                Log.d(TAG, "initEqualizer: no of presets: " + equalizer.getNumberOfPresets());
            }
        } else {
            initMediaPlayer();
            initEqualizer();
        }
    }

    /**
     * Sends the band levels recorded by the last setEqualizer; before any preset change the list
     * extra is null.
     */
    private void sendEqualizerValuesBroadcast() {
        Log.d(TAG, "sendEqualizerValuesBroadcast: ");
        Intent broadcastIntent = new Intent("com.lorberen.musicplayer.activity.BROADCAST_EQUALIZER_VALUES");
        broadcastIntent.putIntegerArrayListExtra("com.lorberen.musicplayer.activity.CUSTOM_EQUALIZER_ARRAYLIST", eqBandValues);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Applies saved custom band levels, one per band index in list order; with no saved list the
     * first preset is used, and while the equalizer is off nothing happens.
     */
    private void setCustomEqualizer() throws IllegalStateException, IllegalArgumentException, UnsupportedOperationException {
        Log.d(TAG, "setCustomEqualizer: ");
        if (equalizer != null) {
            ArrayList<Integer> savedEqProgress = storageUtil.getCustomEqualizer();
            short index;
            if (savedEqProgress != null) {
                short bandLevelMin = equalizer.getBandLevelRange()[0];
                // With a range minimum of -1500 and a saved 1200, the band is set to -1500 + 1200
                // = -300; the number of saved values decides how many bands are set.
                for (index = 0; index < savedEqProgress.size(); index++) {
                    // saved values are offsets from the minimum band level
                    equalizer.setBandLevel(index, (short) (bandLevelMin + savedEqProgress.get(index)));
                    Log.d(TAG, "setCustomEqualizer: Band Index: " + index + " Modified band Level: " + equalizer.getBandLevel(index));
                }
            } else {
                // No custom values saved yet, use the first preset
                equalizer.usePreset((short) 0);
            }
            Log.d(TAG, "setCustomEqualizer: available: " + equalizer.getEnabled());
        }
    }

    /**
     * Does nothing unless the effects are on and the device supports strength; the value is cast
     * to short.
     */
    private void setBassBoost(int bass) throws IllegalStateException, IllegalArgumentException, UnsupportedOperationException {
        Log.d(TAG, "setBassBoost: ");
        if (mediaPlayer != null && bassBoost != null) {
            if (bassBoost.getStrengthSupported()) {
                Log.d(TAG, "setBassBoost: bass Boost: " + bassBoost.getEnabled());
                Log.d(TAG, "setBassBoost: bass: " + bass);
                bassBoost.setStrength((short) bass);
                Log.d(TAG, "setBassBoost: bass Value: " + bassBoost.getRoundedStrength());
            }
        }
    }

    /**
     * Needs a non-null equalizer, which equalizerReceiver checks before calling. Applies the
     * preset, then records the resulting level of each band for sendEqualizerValuesBroadcast.
     */
    private void setEqualizer(short type) {
        Log.d(TAG, "setEqualizer: ");
        equalizer.usePreset(type);
        short currentPreset = equalizer.getCurrentPreset();
        Log.d(TAG, "setEqualizer: available: " + equalizer.getEnabled());
        Log.d(TAG, "setEqualizer: current preset: " + equalizer.getPresetName(currentPreset));
        eqBandValues = new ArrayList<>();
        short index;
        for (index = 0; index < equalizer.getNumberOfBands(); index++) {
            // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz: 60000 becomes 60Hz.
            String freq = equalizer.getCenterFreq(index) / 1000 + "Hz";
            Log.d(TAG, "setEqualizer: freq: " + freq);
            short Value = equalizer.getBandLevel(index);
            eqBandValues.add(Integer.valueOf(Value));
        }
    }

    /**
     * Does nothing unless the effects are on and the device supports strength; the value is cast
     * to short.
     */
    private void setVirtualizer(int virtualize) throws IllegalStateException, IllegalArgumentException, UnsupportedOperationException {
        if (mediaPlayer != null && virtualizer != null) {
            if (virtualizer.getStrengthSupported()) {
                Log.d(TAG, "setVirtualizer: virtualizer : " + virtualizer.getEnabled());
                Log.d(TAG, "setVirtualizer: Virtualize value: " + virtualize);
                virtualizer.setStrength((short) virtualize);
                Log.d(TAG, "setVirtualizer: virtualizer Value: " + virtualizer.getRoundedStrength());
            }
        }
    }

    /**
     * Maps 0 to 6 onto the PresetReverb presets from none to plate; other values leave the preset
     * unchanged.
     */
    private void setPresetReverb(int pReverb) throws IllegalStateException, IllegalArgumentException, UnsupportedOperationException {
        Log.d(TAG, "setPresetReverb: setPresetReverb");
        if (mediaPlayer != null && presetReverb != null) {
            Log.d(TAG, "setPresetReverb: reverb : " + presetReverb.getEnabled());
            Log.d(TAG, "setPresetReverb: reverb value: " + pReverb);
            switch (pReverb) {
                case 0:
                    presetReverb.setPreset(PresetReverb.PRESET_NONE);
                    break;
                case 1:
                    presetReverb.setPreset(PresetReverb.PRESET_SMALLROOM);
                    break;
                case 2:
                    presetReverb.setPreset(PresetReverb.PRESET_MEDIUMROOM);
                    break;
                case 3:
                    presetReverb.setPreset(PresetReverb.PRESET_LARGEROOM);
                    break;
                case 4:
                    presetReverb.setPreset(PresetReverb.PRESET_MEDIUMHALL);
                    break;
                case 5:
                    presetReverb.setPreset(PresetReverb.PRESET_LARGEHALL);
                    break;
                case 6:
                    presetReverb.setPreset(PresetReverb.PRESET_PLATE);
                    break;
            }

            Log.d(TAG, "setPresetReverb: presetreverb Value: " + presetReverb.getPreset());
        }
    }

    /**
     * Disables and releases each effect that exists and nulls its field, so the next initEqualizer
     * builds fresh ones and the setters skip until then.
     */
    private void releaseEqualizer() {
        Log.d(TAG, "releaseEqualizer: ");
        if (equalizer != null) {
            equalizer.setEnabled(false);
            equalizer.release();
            equalizer = null;
        }
        if (virtualizer != null) {
            virtualizer.setEnabled(false);
            virtualizer.release();
            virtualizer = null;
        }
        if (bassBoost != null) {
            bassBoost.setEnabled(false);
            bassBoost.release();
            bassBoost = null;
        }
        if (presetReverb != null) {
            presetReverb.setEnabled(false);
            presetReverb.release();
            presetReverb = null;
        }
    }

    /**
     * The field is not cleared, so a later call cancels the same timer again.
     */
    private void cancelSleepTimer() {
        Log.d(TAG, "cancelSleepTimer: ");
        if (sleepCountDownTimer != null) {
            sleepCountDownTimer.cancel();
        }
    }

    /*
     * Registers the receivers.
     */

    private void registerLoadSongsReceiver() throws IllegalArgumentException {
        Log.d(TAG, "registerLoadSongsReceiver: ");
        try {
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; the app receivers below
            // are registered the same way, and each unregister method catches the exception raised
            // for a receiver that was never registered.
            IntentFilter filter = new IntentFilter(BROADCAST_LOAD_NEW_SONGS);
            ContextCompat.registerReceiver(this, loadSongsReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    private void unregisterLoadSongsReceiver() throws IllegalArgumentException {
        Log.d(TAG, "unregisterLoadSongsReceiver: ");
        try {
            unregisterReceiver(loadSongsReceiver);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    private void registerEqualizerReceiver() throws IllegalArgumentException {
        Log.d(TAG, "registerEqualizerReceiver: ");
        try {
            IntentFilter filter = new IntentFilter(BROADCAST_EQUALIZER);
            ContextCompat.registerReceiver(this, equalizerReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }
    private void unregisterEqualizerReceiver() throws IllegalArgumentException {
        Log.d(TAG, "unregisterEqualizerReceiver: ");
        try {
            unregisterReceiver(equalizerReceiver);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    private void registerPlayNewSongRequestReceiver() throws IllegalArgumentException {
        Log.d(TAG, "registerPlayNewSongRequestReceiver: ");
        try {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAY_NEW_SONG);
            ContextCompat.registerReceiver(this, playNewSongReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    private void unregisterPlayNewSongRequestReceiver() throws IllegalArgumentException {
        Log.d(TAG, "unregisterPlayNewSongRequestReceiver: ");
        try {
            unregisterReceiver(playNewSongReceiver);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    private void registerCustomEqualizerReceiver() throws IllegalArgumentException {
        Log.d(TAG, "registerCustomEqualizerReceiver: ");
        try {
            IntentFilter filter = new IntentFilter("com.lorberen.musicplayer.activity.BROADCAST_CUSTOM_EQUALIZER");
            ContextCompat.registerReceiver(this, customEqualizerReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    private void unregisterCustomEqualizerReceiver() throws IllegalArgumentException {
        Log.d(TAG, "unregisterCustomEqualizerReceiver: ");
        try {
            unregisterReceiver(customEqualizerReceiver);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    private void registerSleepTimeReceiver() throws IllegalArgumentException {
        Log.d(TAG, "registerSleepTimeReceiver: ");
        try {
            IntentFilter filter = new IntentFilter("com.lorberen.musicplayer.activity.BROADCAST_SLEEP_TIMER");
            ContextCompat.registerReceiver(this, sleepTimeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    private void unregisterSleepTimeReceiver() throws IllegalArgumentException {
        Log.d(TAG, "unregisterSleepTimeReceiver: ");
        try {
            unregisterReceiver(sleepTimeReceiver);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    private void registerPresetReverbReceiver() throws IllegalArgumentException {
        Log.d(TAG, "registerPresetReverbReceiver: ");
        try {
            IntentFilter filter = new IntentFilter("com.lorberen.musicplayer.activity.BROADCAST_PRESET_REVERB");
            ContextCompat.registerReceiver(this, presetReverbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    private void unregisterPresetReverbReceiver() throws IllegalArgumentException {
        Log.d(TAG, "unregisterPresetReverbReceiver: ");
        try {
            unregisterReceiver(presetReverbReceiver);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    private void registerBassReceiver() throws IllegalArgumentException {
        Log.d(TAG, "registerBassReceiver: ");
        try {
            IntentFilter filter = new IntentFilter("com.lorberen.musicplayer.activity.BROADCAST_BASS");
            ContextCompat.registerReceiver(this, bassReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    private void unregisterBassReceiver() throws IllegalArgumentException {
        Log.d(TAG, "unregisterBassReceiver: ");
        try {
            unregisterReceiver(bassReceiver);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    private void registerVirtualizerReceiver() throws IllegalArgumentException {
        Log.d(TAG, "registerVirtualizerReceiver: ");
        try {
            IntentFilter filter = new IntentFilter("com.lorberen.musicplayer.activity.BROADCAST_VIRTUALIZER");
            ContextCompat.registerReceiver(this, virtualizerReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    private void unregisterVirtualizerReceiver() throws IllegalArgumentException {
        Log.d(TAG, "unregisterVirtualizerReceiver: ");
        try {
            unregisterReceiver(virtualizerReceiver);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    /**
     * Removes each receiver, including the noisy one; each call tolerates a receiver that was
     * never registered, as when onCreate returned early.
     */
    private void unregisterReceivers() {
        Log.d(TAG, "unregisterReceivers: ");
        unregisterLoadSongsReceiver();
        unregisterPlayNewSongRequestReceiver();
        unregisterNoisyReceiver();
        unregisterSleepTimeReceiver();
        unregisterSongRemovedReceiver();
        unregisterPlayNextReceiver();
        unregisterEqualizerOnOffReceiver();
        unregisterSongSwipedReceiver();

        unregisterEqualizerReceiver();
        unregisterCustomEqualizerReceiver();
        unregisterBassReceiver();
        unregisterVirtualizerReceiver();
        unregisterPresetReverbReceiver();
    }

    private void registerSongRemovedReceiver() throws IllegalArgumentException {
        Log.d(TAG, "registerSongRemovedReceiver: ");
        try {
            IntentFilter filter = new IntentFilter(BROADCAST_SONG_REMOVED);
            ContextCompat.registerReceiver(this, songRemovedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    private void unregisterSongRemovedReceiver() throws IllegalArgumentException {
        Log.d(TAG, "unregisterSongRemovedReceiver: ");
        try {
            unregisterReceiver(songRemovedReceiver);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    /**
     * Removes the first queue entry whose path equals songVal and stores the queue. Returning
     * right after the removal ends the for-each before it reads the changed list, which could
     * otherwise throw ConcurrentModificationException.
     */
    private void removeDeletedSong(String songVal) {
        Log.d(TAG, "removeDeletedSong: ");
        if(songVal != null){
            for(Song song:songList){
                if(song.getData().equals(songVal)){
                    // Example: queue [A,B,C,D] playing C at index 2; deleting A gives [B,C,D] and
                    // index 1, still C. Deleting D leaves index 2.
                    int removedIndex = songList.indexOf(song);
                    songList.remove(removedIndex);
                    // An entry above the playing song moves it up by one, so the index (service
                    // and stored) follows it and Next still plays its real neighbour.
                    if (removedIndex < songIndex) {
                        songIndex -= 1;
                        storageUtil.setCurrentSongIndex(songIndex, songList.get(songIndex).getData());
                    }
                    storageUtil.setQueue(songList);
                    return;
                }
            }
        }
    }

    private void registerPlayNextReceiver() throws IllegalArgumentException {
        Log.d(TAG, "registerPlayNextReceiver: ");
        try {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAY_NEXT);
            ContextCompat.registerReceiver(this, playNextReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    private void registerEqualizerOnOffReceiver() throws IllegalArgumentException {
        Log.d(TAG, "registerEqualizerOnOffReceiver: ");
        try {
            IntentFilter filter = new IntentFilter("com.lorberen.musicplayer.activity.BROADCAST_EQUALIZER_ON_OFF");
            ContextCompat.registerReceiver(this, equalizerOnOffReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    private void unregisterEqualizerOnOffReceiver() throws IllegalArgumentException {
        Log.d(TAG, "unregisterEqualizerOnOffReceiver: ");
        try {
            unregisterReceiver(equalizerOnOffReceiver);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    private void registerSongSwipedReceiver() throws IllegalArgumentException {
        Log.d(TAG, "registerSongSwipedReceiver: ");
        try {
            IntentFilter filter = new IntentFilter(BROADCAST_SONG_SWIPED);
            ContextCompat.registerReceiver(this, songSwipedReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }
    private void unregisterSongSwipedReceiver() throws IllegalArgumentException {
        Log.d(TAG, "unregisterSongSwipedReceiver: ");
        try {
            unregisterReceiver(songSwipedReceiver);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    private void unregisterPlayNextReceiver() throws IllegalArgumentException {
        Log.d(TAG, "unregisterPlayNextReceiver: ");
        try {
            unregisterReceiver(playNextReceiver);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    /**
     * Looks the song up by path, and an unknown path does nothing. A song already queued is moved,
     * a new one is inserted after the current index, and play_next makes the next skip step to it
     * even under shuffle.
     */
    private void playNextAction(String data) {
        Log.d(TAG, "playNextAction: ");
        int value = -1;
        Song song = new GetSingleSong().getSong(getApplicationContext(), data);
        if (song == null) {
            return;
        }
        for (Song queuedSong : songList) {
            if (queuedSong.getData().equals(data)) {
                // Example with queue [A,B,C,D] and songIndex 1 (B). Playing D next: remove index 3
                // to get [A,B,C], then insert at 2 to get [A,B,D,C]. Playing A next: remove index
                // 0 to get [B,C,D], then insert at 1 to get [B,A,C,D]; B is now at 0, so songIndex
                // (service and stored) moves down by one. If the found song is the current one,
                // the list stays as it is.
                value = songList.indexOf(queuedSong);
                if(value != songIndex) {
                    songList.remove(value);
                    if (value < songIndex) {
                        songList.add(songIndex, song);
                        songIndex -= 1;
                        storageUtil.setCurrentSongIndex(songIndex, songList.get(songIndex).getData());
                    }
                    else {
                        songList.add(songIndex+1, song);
                    }
                }
                // The loop stops after the first match, as the list has just been changed.
                break;
            }
        }
        // Not queued yet: with [A,B,C] and songIndex 1, a new E goes to index 2, giving [A,B,E,C].
        if(value == -1) {
            songList.add(songIndex + 1, song);
        }
        play_next = true;
        storageUtil.setQueue(songList);
    }

    /**
     * Its own thread only sleeps; each half second it posts updateSongDuration to
     * songThreadHandler, so the player is read on the thread the service was built on.
     */
    class SongThread extends Thread {
        /*
         * Updates the current song duration and positions using Handler method
         * Handler updates the current duration of the songs every half second according to the song playing time
         */
        public void run() {
            if (mediaPlayer != null) {
                // This loop runs until closeApp clears is_seekBarThread_alive, for as long as the
                // stored duration is zero or more. updateSongDuration rewrites that value from
                // the player on every tick, so otherwise the loop ends only when the player
                // reports a negative duration. MediaPlayer returns -1 when no duration is
                // available.
                while (is_seekBarThread_alive && storageUtil.getCurrentSongDuration() + 1 > 0) {
                    songThreadHandler.post(new Runnable() {
                        public void run() {
                            updateSongDuration();
                        }
                    });
                    try {
                        SongThread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
