/*
 * Robolectric tests of MediaPlaybackService. Each test runs on a PlaybackRig whose queue holds
 * songs A, B and C, with SessionLink as an extra shadow. setUp starts playback through the rig's
 * media controls. Tests drive the service through those controls, notification PendingIntents,
 * broadcasts, the audio-focus listener, direct lifecycle calls and ShadowMediaPlayer media info.
 * Time moves only through TestHost.idleFor. The checks read the current song title, the playback
 * state, the notification, the position and queue stored by StorageUtil, and play counts in
 * most_played_table.
 */
package com.lorberen.musicplayer.service;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.lorberen.musicplayer.PlaybackRig;
import com.lorberen.musicplayer.SessionLink;
import com.lorberen.musicplayer.TestHost;
import com.lorberen.musicplayer.util.PlayTypeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionLink.class)
public class MediaPlaybackServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh rig for each test, so queue, storage and service do not leak between tests.
     */
    private PlaybackRig rig;

    @Before
    public void setUp() {
        rig = new PlaybackRig();
        // Every test starts with A playing.
        rig.controls().play();
        TestHost.idle();
    }

    private Notification notification() {
        // Returns null once the service has cancelled its notification, which several tests
        // assert.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3456);
    }

    @Test
    public void advancesOnCompletionPastAMissingFile() {
        // Deletes B, the song that follows A.
        new File(rig.storage.getQueue().get(1).getData()).delete();
        // Idling past A's end triggers completion. B is missing, so playback passes to C and B
        // leaves the queue, taking it from 3 songs to 2.
        TestHost.idleFor(2100);
        assertEquals("C", rig.current());
        assertEquals(STATE_PLAYING, rig.state());
        assertEquals(2, rig.storage.getQueue().size());
    }

    @Test
    public void aMissingLastSongWrapsToTheFirstUnderRepeatAll() {
        new PlayTypeUtil(app).setRepeatType(1);
        // Moves to B, so C is next when B ends.
        rig.controls().skipToNext();
        TestHost.idle();
        new File(rig.storage.getQueue().get(2).getData()).delete();
        // B ends, C is missing and removed, and playback goes round to A.
        TestHost.idleFor(2100);
        assertEquals("A", rig.current());
        assertEquals(STATE_PLAYING, rig.state());
        assertEquals(2, rig.storage.getQueue().size());
    }

    @Test
    public void restartResumesTheStoredSongAndPosition() {
        rig.controls().skipToNext();
        TestHost.idleFor(700);
        rig.controls().pause();
        TestHost.idle();
        // Destroying the service while paused is what stores B and its position for the restart.
        rig.service.onDestroy();
        // 700 ms in, less the frames (15 ms each) that may pass before the player starts
        int saved = rig.storage.getCurrentSongPosition();
        assertTrue(saved >= 600);

        // A new service instance, which has only stored state to resume from.
        MediaPlaybackService restarted = Robolectric.buildService(MediaPlaybackService.class).create().get();
        TestHost.idle();
        // The toggle arrives as a start command, as a notification or media button would send it.
        restarted.onStartCommand(new Intent(MediaPlaybackService.ACTION_PLAY_PAUSE_TOGGLE), 0, 1);
        TestHost.idle();
        MediaPlayer player = ReflectionHelpers.getField(restarted, "mediaPlayer");
        assertTrue(player.isPlaying());
        // Playback resumes from the stored position rather than from 0.
        assertTrue(player.getCurrentPosition() >= saved);
        assertEquals("B", rig.current());
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsWork() throws Exception {
        assertEquals("A", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist A", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Action 2 skips to B, action 1 then pauses, and action 0 goes back to A and plays.
        notification().actions[2].actionIntent.send();
        // send() only records the service start; the rig delivers it to the service.
        rig.deliverStartedServices();
        assertEquals("B", rig.current());
        notification().actions[1].actionIntent.send();
        rig.deliverStartedServices();
        assertEquals(STATE_PAUSED, rig.state());
        notification().actions[0].actionIntent.send();
        rig.deliverStartedServices();
        assertEquals("A", rig.current());
        assertEquals(STATE_PLAYING, rig.state());
    }

    @Test
    public void mediaButtonAndHeadsetUnplugPause() {
        // MediaButtonReceiver turns the pause key into a start intent for the service, which the
        // rig then delivers.
        new MediaButtonReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        rig.deliverStartedServices();
        assertEquals(STATE_PAUSED, rig.state());

        rig.controls().play();
        TestHost.idle();
        // The headphones-unplugged broadcast must pause playback by itself.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        TestHost.idle();
        assertEquals(STATE_PAUSED, rig.state());
    }

    @Test
    public void focusLossPausesAndGainResumes() {
        // The service's listener is taken from its most recent focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A transient loss pauses, and a later gain resumes on its own.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        TestHost.idle();
        assertEquals(STATE_PAUSED, rig.state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        TestHost.idle();
        assertEquals(STATE_PLAYING, rig.state());
    }

    @Test
    public void playAfterAPermanentFocusLossPlaysFromTheSavedPosition() {
        TestHost.idleFor(600);
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest()
                .listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        TestHost.idle();
        // After a permanent loss, play must be requested explicitly.
        rig.controls().play();
        TestHost.idle();
        assertTrue(rig.player().isPlaying());
        // 600 ms in, less the frames (15 ms each) that may pass before the player starts
        assertTrue(rig.player().getCurrentPosition() >= 500);
        assertEquals(STATE_PLAYING, rig.state());
    }

    @Test
    public void sleepTimerExitClosesTheApp() {
        app.sendBroadcast(new Intent("com.lorberen.musicplayer.activity.BROADCAST_SLEEP_TIMER")
                .putExtra("com.lorberen.musicplayer.activity.SLEEP_TIME", 1));
        // SLEEP_TIME is 1, then enough simulated time passes for the timer to fire. It must finish
        // MainActivity and remove the notification.
        TestHost.idleFor(61_000);
        assertTrue(rig.main.get().isFinishing());
        assertNull(notification());
    }

    @Test
    public void taskRemovalStopsPlaybackAndKeepsThePosition() {
        TestHost.idleFor(600);
        rig.service.onTaskRemoved(new Intent());
        TestHost.idle();
        assertNull(notification());
        // Removing the task cancels the notification and still stores about 600 ms of position.
        assertTrue(rig.storage.getCurrentSongPosition() >= 500);
    }

    @Test
    public void skipBackCountsTheSongNowPlaying() {
        rig.controls().skipToNext();
        TestHost.idle();
        rig.controls().skipToPrevious();
        TestHost.idle();
        // After A, next to B and back to A, each title has a play count of 1, joined in title
        // order.
        assertEquals("A:1,B:1", PlaybackRig.rows("SELECT song_title || ':' || play_count FROM most_played_table ORDER BY song_title"));
    }

    @Test
    public void aServiceWithAnEmptyQueueIsDestroyedCleanly() {
        rig.storage.setQueue(new ArrayList<>());
        // Passes if creating and destroying a service over an empty queue throws nothing.
        Robolectric.buildService(MediaPlaybackService.class).create().destroy();
    }

    @Test
    public void aServiceThatResolvesItsSongOnTheRetryHandlesEachBroadcastOnce() {
        rig.service.onDestroy();
        // Index 5 lies past the end of the three-song queue while the stored path is A's, and the
        // duration is 0. This sets up the case the test name calls the retry.
        rig.storage.setCurrentSongIndex(5, rig.storage.getQueue().get(0).getData());
        rig.storage.setCurrentSongDuration(0);
        Robolectric.buildService(MediaPlaybackService.class).create();
        // The index is corrected to B just before the new-song broadcast.
        rig.storage.setCurrentSongIndex(1, rig.storage.getQueue().get(1).getData());
        app.sendBroadcast(new Intent(MediaPlaybackService.BROADCAST_PLAY_NEW_SONG));
        TestHost.idle();
        // B's count of exactly 1 shows the broadcast was handled once, not once per registration.
        assertEquals("1", PlaybackRig.rows("SELECT play_count FROM most_played_table WHERE song_title = 'B'"));
    }

    @Test
    public void sessionReportsThePlayersPosition() {
        TestHost.idleFor(700);
        rig.controls().pause();
        TestHost.idle();
        rig.controls().play();
        TestHost.idle();
        // Reads the position the session reports to a controller, not the player's own position.
        assertTrue(MediaControllerCompat.getMediaController(rig.main.get()).getPlaybackState().getPosition() >= 600);
    }

    @Test
    public void aSongThatCannotBeDecodedIsPassed() {
        DataSource broken = DataSource.toDataSource(rig.storage.getQueue().get(1).getData());
        // Every source gets a 2000 ms, 10 ms-preparation media info. B's alone also gets an error
        // 1 ms in.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 10);
            if (source.equals(broken)) {
                info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
            }
            return info;
        });
        // Skipping to B hits the error, so playback passes on to C.
        rig.controls().skipToNext();
        TestHost.idleFor(1000);
        assertEquals("C", rig.current());
        // Under repeat one, the failed song is skipped rather than loaded again.
        new PlayTypeUtil(rig.service).setRepeatType(0);
        // From C, previous is B, which fails again, so C stays current.
        rig.controls().skipToPrevious();
        TestHost.idleFor(1000);
        assertEquals("C", rig.current());
    }

    @Test
    public void theDurationThreadEndsWithTheService() throws InterruptedException {
        // Picks the SongThread whose enclosing instance, the synthetic this$0 field, is this rig's
        // service, so threads from other services are ignored.
        Thread thread = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getSimpleName()
                .equals("SongThread") && ReflectionHelpers.getField(t, "this$0") == rig.service).findFirst().get();
        rig.service.onDestroy();
        // Waits up to 2 s for the thread to end after the service is destroyed.
        thread.join(2000);
        assertFalse(thread.isAlive());
    }
}
