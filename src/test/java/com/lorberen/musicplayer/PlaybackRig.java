package com.lorberen.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.lorberen.musicplayer.activity.MainActivity;
import com.lorberen.musicplayer.activity.NowPlayingActivity;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.service.MediaPlaybackService;
import com.lorberen.musicplayer.util.StorageUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The app as a user opens it: songs A, B and C (2 s each) in the library, MainActivity with its
 * seeded queue and the real MediaPlaybackService bound through MainActivity's MediaBrowser.
 */
public final class PlaybackRig {
    public final ActivityController<MainActivity> main;
    public final MediaPlaybackService service;
    public final StorageUtil storage = new StorageUtil(RuntimeEnvironment.getApplication());

    public PlaybackRig() {
        TestHost.install();
        for (String title : new String[]{"A", "B", "C"}) {
            TestHost.addSong(title, "Artist " + title, "Album", "Pop", 16044);
        }
        storage.setPermissionGranted(true);
        main = TestHost.startMain();
        service = TestHost.service();
    }

    public MediaControllerCompat.TransportControls controls() {
        return MediaControllerCompat.getMediaController(main.get()).getTransportControls();
    }

    public int state() {
        PlaybackStateCompat state = MediaControllerCompat.getMediaController(main.get()).getPlaybackState();
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    public MediaPlayer player() {
        return ReflectionHelpers.getField(service, "mediaPlayer");
    }

    public String current() {
        return storage.getCurrentSong().getTitle();
    }

    /** Hands the service the intents started for it (notification, widget, media button). */
    public void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
        TestHost.idle();
    }

    /** The first column of each row the query returns, joined with commas. */
    public static String rows(String sql, String... args) {
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = DBHelper.getInstance(RuntimeEnvironment.getApplication())
                .getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                rows.append(rows.length() == 0 ? "" : ",").append(cursor.getString(0));
            }
        }
        return rows.toString();
    }

    /** Builds the activity the app last started, as Android would, and lets it connect. */
    public static <T extends Activity> T follow() {
        return PlaybackRig.<T>followController().get();
    }

    /** As follow, with the controller that recreates or destroys the activity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> followController() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<T> controller = (ActivityController<T>) Robolectric.buildActivity((Class<T>) ReflectionHelpers.loadClass(
                PlaybackRig.class.getClassLoader(), intent.getComponent().getClassName()), intent).setup();
        TestHost.idle();
        return controller;
    }

    /** Taps MainActivity's now-playing bar and opens the screen it starts. */
    public NowPlayingActivity openNowPlaying() {
        return openNowPlayingController().get();
    }

    /** As openNowPlaying, with the screen's controller. */
    public ActivityController<NowPlayingActivity> openNowPlayingController() {
        // Animations off, as the developer setting does: the spinning disk would otherwise keep
        // drawing frames, and each frame moves the test clock on.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ClassParameter.from(float.class, 0f));
        main.get().findViewById(R.id.relNowPlayingMain).performClick();
        return followController();
    }
}
