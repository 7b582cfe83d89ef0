/*
 * Checks the four list tabs other than Songs against four songs seeded in setUp. Each test builds
 * a fresh main screen through the Tabs helpers, taps a row, and reads back the stored queue, the
 * current song and the play counts. Play history comes from tapping rows in the Songs tab through
 * play. The Recently Played and Most Played tabs show it only once a later startMain builds them
 * again. The last test sends an empty permission result to every tab's fragments.
 */
package com.lorberen.musicplayer.songs;

import static com.lorberen.musicplayer.songs.Tabs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.TestHost;
import com.lorberen.musicplayer.activity.MainActivity;
import com.lorberen.musicplayer.util.StorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** Mini Tracks, Recently Played, Most Played and Recently Added each list and play, and drop a missing file. */
@RunWith(RobolectricTestRunner.class)
public class ListTabsTest {
    /**
     * Seconds in one day (86400), to match now, which is taken in seconds rather than
     * milliseconds.
     */
    private static final long DAY = 24 * 60 * 60;
    private File alpha;
    private File bravo;

    @Before
    public void setUp() {
        TestHost.install();
        long now = System.currentTimeMillis() / 1000;
        // The last argument is a date in seconds: Alpha is 10 days old and Bravo 1 day, both
        // inside sixty days, while Charlie at 61 days falls outside.
        alpha = TestHost.addSong("Alpha", "A", "Album", null, 60000, now - 10 * DAY);
        bravo = TestHost.addSong("Bravo", "B", "Album", null, 60000, now - DAY);
        TestHost.addSong("Charlie", "C", "Album", null, 60000, now - 61 * DAY);
        // Tiny has a 1000 duration against the others' 60000 and no date, and it is the only row
        // the Mini Tracks test expects.
        TestHost.addSong("Tiny", "T", "Album", null, 1000);
    }

    @Test
    public void miniTracksListsTheSmallFilesAndPlaysATap() {
        RecyclerView rv = tab(startMain(), "Mini Tracks", R.id.recyclerViewMiniTracks);
        assertEquals(Collections.singletonList("Tiny"), titles(rv));
        // The tapped tab's list becomes the whole queue, here a single entry.
        tapRow(rv, 0);
        assertEquals(Collections.singletonList("Tiny"), queueTitles());
        assertEquals("Tiny", current());
    }

    @Test
    public void recentlyAddedListsTheLastSixtyDaysNewestFirst() {
        RecyclerView rv = tab(startMain(), "Recently Added", R.id.recyclerViewRecentAdd);
        // Charlie, 61 days old, is left out, and Bravo at 1 day comes before Alpha at 10 days.
        assertEquals(Arrays.asList("Bravo", "Alpha"), titles(rv));
        // Row 1 is Alpha: the queue takes the tab's whole order, while the current song is the
        // tapped one, not the first.
        tapRow(rv, 1);
        assertEquals(Arrays.asList("Bravo", "Alpha"), queueTitles());
        assertEquals("Alpha", current());
    }

    @Test
    public void recentlyPlayedListsNewestFirstAndPlaysATap() {
        // Played in this order, so Bravo is the newest play and Charlie the oldest.
        play("Charlie", "Alpha", "Bravo");
        RecyclerView rv = tab(startMain(), "Recently Played", R.id.recyclerViewRecentPlay);
        assertEquals(Arrays.asList("Bravo", "Alpha", "Charlie"), titles(rv));
        tapRow(rv, 1);
        assertEquals(Arrays.asList("Bravo", "Alpha", "Charlie"), queueTitles());
        assertEquals("Alpha", current());
    }

    @Test
    public void mostPlayedListsByPlayCountAndPlaysATap() {
        // Bravo ends with 2 plays and Alpha with 1, so Bravo leads; tapping Alpha then raises its
        // count to 2, so a Most Played tap counts as a play.
        play("Alpha", "Bravo", "Bravo");
        RecyclerView rv = tab(startMain(), "Most Played", R.id.recyclerViewMostPlay);
        assertEquals(Arrays.asList("Bravo", "Alpha"), titles(rv));
        tapRow(rv, 1);
        assertEquals("Alpha", current());
        assertEquals(2, playCount("Alpha"));
    }

    /** In both tabs, a tapped missing file is dropped and the next song is played once. */
    @Test
    public void aMissingFileIsDroppedAndTheNextPlaysOnce() {
        play("Alpha", "Bravo");
        MainActivity main = startMain();
        // Recently Played shows Bravo, then Alpha.
        RecyclerView recent = tab(main, "Recently Played", R.id.recyclerViewRecentPlay);
        // The file is removed after the list is built, so its row is still there to tap.
        assertTrue(bravo.delete());
        tapRow(recent, 0);
        assertEquals("Bravo doesn't exist", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("Alpha"), queueTitles());
        // Alpha's first play came from play; the second is the single play it gets as the song
        // after the dropped Bravo.
        assertEquals(2, playCount("Alpha"));

        // A new startMain rebuilds the tabs, so Most Played shows Alpha with 2 plays and Charlie
        // with 1, and the dropped Bravo is gone.
        play("Charlie");
        RecyclerView most = tab(startMain(), "Most Played", R.id.recyclerViewMostPlay);
        assertEquals(Arrays.asList("Alpha", "Charlie"), titles(most));
        assertTrue(alpha.delete());
        tapRow(most, 0);
        assertEquals("Alpha doesn't exist", ShadowToast.getTextOfLatestToast());
        // Charlie, next after Alpha, goes from 1 play to 2, not 3.
        assertEquals(2, playCount("Charlie"));
    }

    /** An interrupted permission request hands each tab empty arrays: nothing is asked or shown. */
    @Test
    public void anInterruptedPermissionRequestIsIgnored() {
        MainActivity main = startMain();
        String[] titles = {"Mini Tracks", "Recently Added", "Recently Played", "Most Played", "Songs"};
        int[] lists = {R.id.recyclerViewMiniTracks, R.id.recyclerViewRecentAdd, R.id.recyclerViewRecentPlay,
                R.id.recyclerViewMostPlay, R.id.recyclerViewSongList};
        // Each switch first brings up that tab's fragment, and the callback then reaches every
        // fragment the manager holds, including those of tabs visited earlier.
        for (int i = 0; i < titles.length; i++) {
            tab(main, titles[i], lists[i]);
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                // Request code 1 with empty permission and result arrays, the shape of a request
                // that was cut off.
                fragment.onRequestPermissionsResult(1, new String[0], new int[0]);
            }
        }
        // No toast at all: no tab reported a refusal or showed any message.
        assertNull(ShadowToast.getLatestToast());
    }

    /** Plays the songs one after another from the Songs tab. */
    private static void play(String... titles) {
        RecyclerView songs = tab(startMain(), "Songs", R.id.recyclerViewSongList);
        for (String title : titles) {
            // Each title is looked up in the list as it stands at the moment of that tap.
            tapRow(songs, titles(songs).indexOf(title));
        }
    }

    private static String current() {
        // The song StorageUtil holds as current, not anything read off the screen.
        return new StorageUtil(RuntimeEnvironment.getApplication()).getCurrentSong().getTitle();
    }
}
