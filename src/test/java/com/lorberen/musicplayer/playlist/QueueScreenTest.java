/*
 * Robolectric tests of the queue screen. Each test seeds four songs, starts the app so the stored
 * queue holds Alpha to Delta in title order, and opens UnderPlaylistActivity with type 10 through
 * the Screens helpers. The tests tap, drag, delete or "play next" rows, then check both the rows
 * on screen and the queue stored by StorageUtil. They also check that skipping to the next song
 * follows the playing song's new index. One test saves the queue as a playlist from the menu and
 * waits in real time for a worker thread.
 */
package com.lorberen.musicplayer.playlist;

import static com.lorberen.musicplayer.playlist.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.TestHost;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.util.StorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

/** The queue screen (UnderPlaylistActivity type 10). */
@RunWith(RobolectricTestRunner.class)
public class QueueScreenTest {
    /**
     * Shared by the tests; set afresh before each test.
     */
    private Application app;
    /**
     * Created only after startApp has run, so its reads see the queue and current song that
     * MainActivity stored.
     */
    private StorageUtil storage;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host is installed before any song is added, so addSong has somewhere to register the
        // files.
        TestHost.install();
        for (String title : new String[]{"Alpha", "Bravo", "Charlie", "Delta"}) {
            TestHost.addSong(title, "Artist", "Album", "Rock", 60000);
        }
        // The activity's list is built from the queue this stores, which is why the tests expect
        // title order.
        startApp();
        storage = new StorageUtil(app);
    }

    @Test
    public void tapPlaysThatSongAndHighlightsItsRow() {
        RecyclerView rv = list(open(10, "Now Playing").get());
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie", "Delta"), titles(rv));

        // Position 2 is Charlie, the third title in the queue.
        tapRow(rv, 2, R.id.cardViewSongObject);

        // The tap stores the tapped row's index as the current song.
        assertEquals(2, storage.getCurrentSongIndex());
        assertEquals("Charlie", storage.getCurrentSong().getTitle());
        // The service played it once (PLAY_NEW_SONG counts the play) and the row is highlighted.
        assertEquals(1, DatabaseUtils.longForQuery(DBHelper.getInstance(app).getReadableDatabase(),
                "SELECT play_count FROM most_played_table WHERE song_title = 'Charlie'", null));
        // Only the playing row carries the highlight colour, so Alpha at row 0 must not have it.
        assertTrue(isHighlighted(rv, 2));
        assertTrue(!isHighlighted(rv, 0));
    }

    @Test
    public void dragIsSavedOnLeavingAndNextFollowsThePlayingSong() {
        ActivityController<UnderPlaylistActivity> queue = open(10, "Now Playing");
        // Alpha plays (index 0); it is dragged below Bravo.
        drag(list(queue.get()), 0, 1);
        // The dragged order reaches storage only once the activity is paused and stopped, as the
        // assertions that follow check.
        queue.pause().stop();
        TestHost.idle();

        assertEquals(Arrays.asList("Bravo", "Alpha", "Charlie", "Delta"), queueTitles());
        // Alpha moved from index 0 to 1, and the current index moved with it from 0 to 1.
        assertEquals(1, storage.getCurrentSongIndex());
        // Next plays index 1 + 1 = 2, which after the drag is Charlie.
        skipToNext();
        assertEquals("Charlie", storage.getCurrentSong().getTitle());
    }

    @Test
    public void removingAnEntryAboveThePlayingSongKeepsNextRight() {
        RecyclerView rv = list(open(10, "Now Playing").get());
        tapRow(rv, 2, R.id.cardViewSongObject);
        UnderPlaylistActivity a = (UnderPlaylistActivity) rv.getContext();

        // Row 1 is Bravo, which lies above the playing Charlie.
        action(a, 1, R.id.txDeleteSongAction);

        assertEquals(Arrays.asList("Alpha", "Charlie", "Delta"), titles(rv));
        assertEquals(Arrays.asList("Alpha", "Charlie", "Delta"), queueTitles());
        // Removing Bravo shifts Charlie down from index 2 to 1. Next then plays index 2, which is
        // Delta.
        assertEquals(1, storage.getCurrentSongIndex());
        skipToNext();
        assertEquals("Delta", storage.getCurrentSong().getTitle());
    }

    @Test
    public void playNextOnAnEarlierSongIsTheNextOne() {
        RecyclerView rv = list(open(10, "Now Playing").get());
        tapRow(rv, 2, R.id.cardViewSongObject);
        UnderPlaylistActivity a = (UnderPlaylistActivity) rv.getContext();

        // Play next on Alpha while Charlie plays at index 2: Alpha leaves index 0, Charlie drops
        // to 1, and Alpha is put back right after it at 2.
        action(a, 0, R.id.txPlayNextSongAction);

        assertEquals(Arrays.asList("Bravo", "Charlie", "Alpha", "Delta"), queueTitles());
        assertEquals(1, storage.getCurrentSongIndex());
        skipToNext();
        assertEquals("Alpha", storage.getCurrentSong().getTitle());
    }

    @Test
    public void menuSavesTheQueueAsANewPlaylist() {
        UnderPlaylistActivity a = open(10, "Now Playing").get();
        // The queue menu item starts PlayListActivity, where the target playlist is picked.
        shadowOf(a).clickMenuItem(R.id.menu_item_playlist_activity_queue);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayListActivity.class.getName(), intent.getComponent().getClassName());

        PlayListActivity picker = PlayListScreenTest.createPlaylist(intent, "Mix");
        // The save runs on a real thread, so this polls at most 1000 × 10 ms ≈ 10 s of wall time
        // rather than idling the looper.
        for (int i = 0; i < 1000 && !picker.isFinishing(); i++) {
            LockSupport.parkNanos(10_000_000); // real time: the worker is a real thread
        }
        assertTrue(picker.isFinishing());
        // Each saved row reads "title:null", so the rows carry no sort_order value and
        // playlistRows orders them by title.
        assertEquals(Arrays.asList("Alpha:null", "Bravo:null", "Charlie:null", "Delta:null"), playlistRows("Mix"));
    }

    static boolean isHighlighted(RecyclerView rv, int position) {
        // findViewHolderForAdapterPosition returns a holder only for a row that is laid out, so
        // the position must already be on screen.
        CardView card = rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cardViewSongObject);
        // The row counts as highlighted only when its card's default background colour equals
        // colorPrimaryDark2 exactly.
        return card.getCardBackgroundColor().getDefaultColor() == app().getColor(R.color.colorPrimaryDark2);
    }

    /**
     * isHighlighted is static and cannot read the instance field, so it fetches the application
     * here.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
