/*
 * Drives the now-playing screen end to end through a PlaybackRig, which supplies the main screen,
 * the stored queue, the media controls and the player, with SessionLink installed as a shadow.
 * Each test acts on the screen by clicks, seek-bar callbacks or pager moves, then calls
 * TestHost.idle or idleFor so looper work and playback time advance before it checks the rig's
 * state, current title, stored settings or database rows. The last two tests read a private field
 * and the live thread list to check that the screen's seek-bar thread and Picasso dispatchers end
 * when the activity is destroyed.
 */
package com.lorberen.musicplayer.activity;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lorberen.musicplayer.PlaybackRig;
import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.SessionLink;
import com.lorberen.musicplayer.TestHost;
import com.lorberen.musicplayer.util.PlayTypeUtil;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionLink.class)
public class NowPlayingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new rig per test, built in setUp, so queue, play state and screens start from the same
     * place each time.
     */
    private PlaybackRig rig;

    @Before
    public void setUp() {
        rig = new PlaybackRig();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Clicks, then idles, so the click's posted work and the service's reply have landed before
     * the caller asserts.
     */
    private void tap(android.app.Activity screen, int id) {
        screen.findViewById(id).performClick();
        TestHost.idle();
    }

    @Test
    public void barOpensNowPlayingWithTheSessionsPlayState() {
        rig.main.get().findViewById(R.id.relNowPlayingMain).performClick();
        // While nothing plays the extra must be false; the default of true makes the assert fail
        // if the extra is missing.
        assertFalse(shadowOf(app).getNextStartedActivity().getBooleanExtra(NowPlayingActivity.IS_PLAYING, true));
        rig.controls().play();
        TestHost.idle();
        rig.main.get().findViewById(R.id.relNowPlayingMain).performClick();
        // After play the extra must be true, and the default of false again catches a missing
        // extra.
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra(NowPlayingActivity.IS_PLAYING, false));

        // With the stored song details cleared, the bar must start no activity at all.
        rig.storage.clearStorageSongDetails();
        rig.main.get().findViewById(R.id.relNowPlayingMain).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void controlsDriveTheService() {
        NowPlayingActivity screen = rig.openNowPlaying();
        assertEquals("A", text(screen, R.id.txTitleNowPlaying));
        assertEquals("Artist A", text(screen, R.id.txArtistNowPlaying));
        // The test songs last two seconds, shown as 00:02, which is why later tests idle 2100 ms
        // to run one past its end.
        assertEquals("00:02", text(screen, R.id.txMaxDurationNowPlaying));

        tap(screen, R.id.imgPlayPauseNowPlaying);
        // A single tap from the state the rig opens in starts playback.
        assertEquals(STATE_PLAYING, rig.state());
        tap(screen, R.id.imgSkipToNextNowPlaying);
        assertEquals("B", rig.current());
        assertEquals("B", text(screen, R.id.txTitleNowPlaying));
        tap(screen, R.id.imgSkipToPreviousNowPlaying);
        assertEquals("A", rig.current());

        SeekBar seekBar = screen.findViewById(R.id.seekBarNowPlaying);
        seekBar.setProgress(1500);
        // setProgress alone does not seek; the stop-tracking callback is where the screen sends
        // 1500 ms to the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        TestHost.idle();
        // playing on, the clock may have moved a frame past the seek
        int position = rig.player().getCurrentPosition();
        // Allows up to 100 ms of drift, e.g. 1500 right after the seek plus a few frames of
        // continued playback.
        assertTrue(position + " ms", position >= 1500 && position < 1600);

        ((ViewPager) screen.findViewById(R.id.viewPagerSwipeImageNowPlaying)).setCurrentItem(1);
        TestHost.idle();
        assertEquals("B", rig.current());
        tap(screen, R.id.imgPlayPauseNowPlaying);
        assertEquals(STATE_PAUSED, rig.state());
    }

    @Test
    public void repeatCyclesAndShuffleToggleAndTheServiceFollowsAtTheEnd() {
        NowPlayingActivity screen = rig.openNowPlaying();
        // Reads the same stored repeat and shuffle settings that the screen's buttons write.
        PlayTypeUtil playType = new PlayTypeUtil(app);
        String[] toasts = app.getResources().getStringArray(R.array.play_type);
        // The first two repeat taps set type 0, then type 1, each announced by the toast at that
        // index of the play_type array; the third tap below sets 2.
        for (int type : new int[]{0, 1}) {
            tap(screen, R.id.imgRepeatNowPlaying);
            assertEquals(toasts[type], ShadowToast.getTextOfLatestToast());
            assertEquals(type, playType.getRepeatType());
        }
        tap(screen, R.id.imgShuffleNowPlaying);
        assertEquals("shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(playType.getShuffle());
        tap(screen, R.id.imgShuffleNowPlaying);
        assertEquals("shuffle is off", ShadowToast.getTextOfLatestToast());
        assertFalse(playType.getShuffle());

        // Repeat all: the last song wraps to the first.
        tap(screen, R.id.imgSkipToPreviousNowPlaying);
        // From A, the first song, previous wraps back to C, the last.
        assertEquals("C", rig.current());
        // 2100 ms runs C past its two seconds, so the service moves on by the repeat rule.
        TestHost.idleFor(2100);
        assertEquals("A", rig.current());
        // Play in order: the last song stops the session.
        tap(screen, R.id.imgRepeatNowPlaying);
        assertEquals(2, playType.getRepeatType());
        tap(screen, R.id.imgSkipToPreviousNowPlaying);
        // Idles once so the skip has settled before the clock runs C out.
        TestHost.idle();
        TestHost.idleFor(2100);
        assertEquals("C", rig.current());
        // With type 2 the session stops and stays on C instead of wrapping.
        assertEquals(STATE_STOPPED, rig.state());
    }

    @Test
    public void swipeFollowsTheQueueAfterTheServiceDropsAMissingSong() {
        // Repeat type 1 is stored before the screen opens, so the end of C wraps to the start.
        new PlayTypeUtil(app).setRepeatType(1);
        NowPlayingActivity screen = rig.openNowPlaying();
        tap(screen, R.id.imgSkipToPreviousNowPlaying);
        // Deletes A's file while C plays, so the wrap to A at the end of C finds no file.
        new File(rig.storage.getQueue().get(0).getData()).delete();
        TestHost.idleFor(2100);
        // The service skips the missing A and plays B, leaving a shorter queue.
        assertEquals("B", rig.current());
        ((ViewPager) screen.findViewById(R.id.viewPagerSwipeImageNowPlaying)).setCurrentItem(1);
        TestHost.idle();
        assertEquals("C", rig.current());
    }

    @Test
    public void heartAddsAndRemovesTheFavouriteRow() {
        NowPlayingActivity screen = rig.openNowPlaying();
        // rows() returns an empty string when no row matches, which the second assert relies on.
        String favourites = "SELECT song_title FROM playlist_songs_table WHERE playlist_name = ?";
        // The first tap adds the current song, A, to the favourite playlist; the second tap
        // removes it.
        tap(screen, R.id.imgFavouriteNowPlaying);
        assertEquals("A", PlaybackRig.rows(favourites, app.getString(R.string.favourite)));
        tap(screen, R.id.imgFavouriteNowPlaying);
        assertEquals("", PlaybackRig.rows(favourites, app.getString(R.string.favourite)));
    }

    @Test
    public void lyricsAreSavedShownEditedAndDeleted() {
        NowPlayingActivity screen = rig.openNowPlaying();
        String lyrics = "SELECT song_lyrics FROM lyrics_table";
        Dialog dialog = lyrics(screen);
        // The first click on the edit view opens editing and the second saves what was typed.
        dialog.findViewById(R.id.txEditLyrics).performClick();
        ((EditText) dialog.findViewById(R.id.edLyrics)).setText("  ");
        dialog.findViewById(R.id.txEditLyrics).performClick();
        // Whitespace-only text is refused with a toast instead of being saved.
        assertEquals("empty lyrics", ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.txEditLyrics).performClick();
        ((EditText) dialog.findViewById(R.id.edLyrics)).setText("la la");
        dialog.findViewById(R.id.txEditLyrics).performClick();
        // The first save inserts and reports Succeed; a save over existing lyrics reports Updated
        // below.
        assertEquals("Succeed", ShadowToast.getTextOfLatestToast());
        dialog.dismiss();

        // Reopening the dialog shows the stored text, proving the save reached the database.
        dialog = lyrics(screen);
        assertEquals("la la", ((TextView) dialog.findViewById(R.id.txLyrics)).getText().toString());
        dialog.findViewById(R.id.txEditLyrics).performClick();
        ((EditText) dialog.findViewById(R.id.edLyrics)).setText("la la la");
        dialog.findViewById(R.id.txEditLyrics).performClick();
        assertEquals("Updated", ShadowToast.getTextOfLatestToast());
        assertEquals("la la la", PlaybackRig.rows(lyrics));

        dialog.findViewById(R.id.txDeleteLyrics).performClick();
        // Delete asks first; only the alert's positive button removes the row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertEquals("deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("", PlaybackRig.rows(lyrics));
    }

    /**
     * Opens the lyrics dialog from the options menu and returns the dialog shown last.
     */
    private static Dialog lyrics(NowPlayingActivity screen) {
        shadowOf(screen).clickMenuItem(R.id.menu_item_lyrics_now_playing);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void pagerRestoresAfterTheQueueWasShortened() {
        // Moves to B before the screen opens, so the pager starts on the second page.
        rig.controls().skipToNext();
        TestHost.idle();
        ActivityController<NowPlayingActivity> screen = rig.openNowPlayingController();
        // Keeps only the first queue item, so B's page index no longer exists when the screen is
        // recreated.
        rig.storage.setQueue(new ArrayList<>(rig.storage.getQueue().subList(0, 1)));
        screen.recreate();
        TestHost.idle();
        // The recreated screen must still show the service's current song, B.
        assertEquals("B", text(screen.get(), R.id.txTitleNowPlaying));
    }

    @Test
    public void theSeekBarThreadEndsWithTheScreen() throws InterruptedException {
        ActivityController<NowPlayingActivity> screen = rig.openNowPlayingController();
        // Taken by reflection while the screen is alive, so the same thread object can be checked
        // after destroy.
        Thread thread = ReflectionHelpers.getField(screen.get(), "threadUpdateSeekBar");
        screen.pause().stop().destroy();
        // Waits up to three seconds, so a thread finishing its current pass still counts as ended.
        thread.join(3000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void thePicassosOfTheScreenAndItsPagesEndWithIt() throws InterruptedException {
        // Creates the shared Picasso first, so its dispatcher is in the baseline set and only
        // threads started by the screen are checked.
        Picasso.get();
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<NowPlayingActivity> screen = rig.openNowPlayingController();
        // Two skips bring further pager pages into use, each of which can load art.
        tap(screen.get(), R.id.imgSkipToNextNowPlaying);
        tap(screen.get(), R.id.imgSkipToNextNowPlaying);
        screen.pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only dispatcher threads that did not exist before the screen opened must end within
            // two seconds.
            if (!before.contains(thread) && thread.getName().equals("Picasso-Dispatcher")) {
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }
}
