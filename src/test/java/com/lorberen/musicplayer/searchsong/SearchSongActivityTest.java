/*
 * Tests of the song search screen opened from MainActivity's menu. addSongs seeds three songs with
 * distinct artists and albums, starts MainActivity, clicks the search item and builds
 * SearchSongActivity from the intent that was started. find types a query and then waits in wall
 * time while idling the looper, because the filter runs off the main thread. The assertions cover
 * filtered rows, the stored queue, the current index, play counts, the missing-file path and the
 * empty-library exit.
 */
package com.lorberen.musicplayer.searchsong;

import static com.lorberen.musicplayer.songs.Tabs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.TestHost;
import com.lorberen.musicplayer.util.StorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** Search from MainActivity's menu, and a missing file in the filtered list. */
@RunWith(RobolectricTestRunner.class)
public class SearchSongActivityTest {
    private Application app;
    private SearchSongActivity search;
    private RecyclerView rv;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.install();
    }

    @Test
    public void typingFiltersByAlbumAndArtistAndATapPlaysWithEveryAsQueue() {
        addSongs();
        // "zulu" matches only Bravo's album "Zulu", so matching ignores case.
        find("zulu");
        assertEquals(Collections.singletonList("Bravo"), titles(rv));
        // "max" matches only Charlie's artist "Max".
        find("max");
        assertEquals(Collections.singletonList("Charlie"), titles(rv));

        tapRow(rv, 0);
        // The queue becomes every song in title order, not the one filtered row, so Charlie sits
        // at index 2.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), queueTitles());
        assertEquals(2, new StorageUtil(app).getCurrentSongIndex());
        assertEquals("Charlie", new StorageUtil(app).getCurrentSong().getTitle());
        // The tap counted exactly one play for Charlie.
        assertEquals(1, playCount("Charlie"));
    }

    /** The tapped row of the filtered list is the one checked and dropped, and Bravo plays once. */
    @Test
    public void aMissingFileInTheFilteredListIsDroppedThere() {
        File alpha = addSongs();
        // "zed" matches only Alpha's artist "Zed".
        find("zed");
        assertEquals(Collections.singletonList("Alpha"), titles(rv));
        // The file is deleted after the list has shown it, so the check happens only at the tap.
        assertTrue(alpha.delete());
        tapRow(rv, 0);
        assertEquals("Alpha doesn't exist", ShadowToast.getTextOfLatestToast());
        // The missing song is dropped from the filtered list it was tapped in.
        assertEquals(0, rv.getAdapter().getItemCount());

        find("");
        // An empty query lists every song still known, and Alpha is gone.
        assertEquals(Arrays.asList("Bravo", "Charlie"), titles(rv));
        tapRow(rv, 0);
        // The new queue leaves Alpha out, and Bravo at row 0 plays once.
        assertEquals(Arrays.asList("Bravo", "Charlie"), queueTitles());
        assertEquals(1, playCount("Bravo"));
    }

    @Test
    public void anEmptyLibraryGivesAMessageAndCloses() {
        // No songs were added, so the activity shows its message and finishes during create.
        search = Robolectric.buildActivity(SearchSongActivity.class).create().get();
        assertEquals("no songs to search", ShadowToast.getTextOfLatestToast());
        assertTrue(search.isFinishing());
    }

    private File addSongs() {
        TestHost.addSong("Bravo", "Amy", "Zulu", null, 60000);
        // Only Alpha's file is kept, for the missing-file test.
        File alpha = TestHost.addSong("Alpha", "Zed", "Yankee", null, 60000);
        TestHost.addSong("Charlie", "Max", "Xray", null, 60000);
        menu(startMain(), R.id.menu_item_search_main);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchSongActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the started intent, so the activity sees exactly what MainActivity sent.
        search = Robolectric.buildActivity(SearchSongActivity.class, intent).setup().get();
        TestHost.idle();
        rv = search.findViewById(R.id.recyclerViewSearchSong);
        return alpha;
    }

    /** Types into the search field, which is open from the start; the filter runs off the main thread. */
    private void find(String query) {
        Toolbar toolbar = search.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_item_search_toolbar).getActionView()).setQuery(query, false);
        // 100 rounds of 10 ms gives the filter thread about 1 s of wall time. Idling after each
        // sleep lets results it posts back reach the list.
        for (int i = 0; i < 100; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of cutting the wait short unnoticed.
                throw new AssertionError(e);
            }
            TestHost.idle();
        }
    }
}
