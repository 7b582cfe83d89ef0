/*
 * Covers the screen that lists a playlist's songs and the checklist screen opened from it. setUp
 * stores "Mix" with Bravo at order 0 and Alpha at order 1, while Charlie stays outside it, so the
 * tests can tell the playlist's own order from the library's. Changes are read back through
 * playlistRows as title and order pairs, a dragged order only after the activity has been paused
 * and stopped. The checklist tests toggle rows, filter them with the toolbar search and save,
 * either with the save button or through the dialog shown on back.
 */
package com.lorberen.musicplayer.playlist;

import static com.lorberen.musicplayer.playlist.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** A playlist's songs (type 9): play, reorder, remove, checklist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistSongsTest {
    private Application app;
    private File alpha;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.install();
        alpha = TestHost.addSong("Alpha", "Artist", "Album", null, 60000);
        File bravo = TestHost.addSong("Bravo", "Artist", "Album", null, 60000);
        TestHost.addSong("Charlie", "Artist", "Album", null, 60000);
        startApp();
        // Bravo is added first, with order 0, so the playlist's order differs from alphabetical
        // order.
        addToPlaylist("Mix", bravo.getAbsolutePath(), 0);
        addToPlaylist("Mix", alpha.getAbsolutePath(), 1);
    }

    @Test
    public void playsFromThePlaylistInItsOrder() {
        RecyclerView rv = list(open(9, "Mix").get());
        // The list follows the stored order, not the titles.
        assertEquals(Arrays.asList("Bravo", "Alpha"), titles(rv));
        tapRow(rv, 1, R.id.cardViewSongObject);
        // Tapping Alpha, the second row, loads the whole playlist into the queue in its order and
        // makes Alpha current.
        assertEquals(Arrays.asList("Bravo", "Alpha"), queueTitles());
        assertEquals("Alpha", new StorageUtil(app).getCurrentSong().getTitle());
    }

    @Test
    public void dragSavesTheSortOrderOnLeaving() {
        ActivityController<UnderPlaylistActivity> mix = open(9, "Mix");
        drag(list(mix.get()), 0, 1);
        // The swap is checked only after pause and stop, when the new order is expected to be
        // written as 0 and 1.
        mix.pause().stop();
        assertEquals(Arrays.asList("Alpha:0", "Bravo:1"), playlistRows("Mix"));
    }

    @Test
    public void rowActionRemovesTheSongFromThePlaylistOnly() {
        UnderPlaylistActivity mix = open(9, "Mix").get();
        action(mix, 0, R.id.txDeleteSongAction);
        assertEquals(Collections.singletonList("Alpha"), titles(list(mix)));
        // Alpha keeps its stored order of 1, so removing a song does not renumber the others.
        assertEquals(Collections.singletonList("Alpha:1"), playlistRows("Mix"));
        action(mix, 0, R.id.txDeleteSongAction);
        // Once the last song is removed, the empty-list message is shown.
        assertEquals(View.VISIBLE, mix.findViewById(R.id.txNoItemsUnderPlaylist).getVisibility());
    }

    @Test
    public void checklistAddsAndRemovesSongsWithSearch() {
        ActivityController<UnderPlaylistActivity> mix = open(9, "Mix");
        SongsAdditionPlaylistActivity checklist = openChecklist(mix.get());
        RecyclerView rv = checklist.findViewById(R.id.recyclerViewSongsAdditionPlaylist);
        // The checklist shows all three library songs, with Alpha at 0 and Charlie at 2; a card
        // tap and a checkbox tap both toggle a song.
        tapRow(rv, 2, R.id.cardViewSongAdditionObject);      // Charlie in
        tapRow(rv, 0, R.id.checkboxSongAdditionObject);      // Alpha out

        MenuItem search = ((Toolbar) checklist.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_search_toolbar);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("bra", false);
        // The search filters after a delay, so the loop idles in small steps until one row is
        // left. It gives up after 200 rounds, and the assertion below then fails.
        for (int i = 0; i < 200 && rv.getAdapter().getItemCount() != 1; i++) {
            TestHost.idleFor(10);
        }
        assertEquals(1, rv.getAdapter().getItemCount());
        // The save button is hidden while the search is open, so the search is collapsed before
        // saving.
        assertEquals(View.GONE, checklist.findViewById(R.id.imgSaveSongAdditionPlaylist).getVisibility());
        tapRow(rv, 0, R.id.cardViewSongAdditionObject);      // Bravo out
        search.collapseActionView();
        checklist.findViewById(R.id.imgSaveSongAdditionPlaylist).performClick();

        assertEquals("updated Successfully", ShadowToast.getTextOfLatestToast());
        // Only Charlie remains, with no order because the checklist added it; Alpha and Bravo were
        // removed.
        assertEquals(Collections.singletonList("Charlie:null"), playlistRows("Mix"));
        // Back on the playlist, the list is reloaded.
        mix.pause().stop().restart().start().resume();
        assertEquals(Collections.singletonList("Charlie"), titles(list(mix.get())));
    }

    @Test
    public void backWithUnsavedChangesAsksToSave() {
        SongsAdditionPlaylistActivity checklist = openChecklist(open(9, "Mix").get());
        tapRow(checklist.findViewById(R.id.recyclerViewSongsAdditionPlaylist), 2, R.id.cardViewSongAdditionObject);

        checklist.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save Changes!", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertTrue(checklist.isFinishing());
        // Saving from the dialog adds Charlie with no order and keeps Bravo and Alpha with their
        // orders.
        assertEquals(Arrays.asList("Charlie:null", "Bravo:0", "Alpha:1"), playlistRows("Mix"));
    }

    /** Saving the checklist of "Mix" removes a song from "Mix" only, not from "mix". */
    @Test
    public void checklistRemovesFromThisPlaylistOnly() {
        // "mix" differs from "Mix" only in case, so saving must match the playlist name exactly.
        addToPlaylist("mix", alpha.getAbsolutePath(), 0);
        SongsAdditionPlaylistActivity checklist = openChecklist(open(9, "Mix").get());
        tapRow(checklist.findViewById(R.id.recyclerViewSongsAdditionPlaylist), 0, R.id.checkboxSongAdditionObject);
        checklist.findViewById(R.id.imgSaveSongAdditionPlaylist).performClick();
        assertEquals(Collections.singletonList("Alpha:0"), playlistRows("mix"));
    }

    private SongsAdditionPlaylistActivity openChecklist(UnderPlaylistActivity mix) {
        mix.findViewById(R.id.imgAddSongsUnderPlaylist).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("Mix", intent.getStringExtra(UnderPlaylistActivity.CATEGORY));
        SongsAdditionPlaylistActivity checklist = Robolectric.buildActivity(SongsAdditionPlaylistActivity.class, intent).setup().get();
        // Idling lets the checklist finish loading its rows before the caller taps them.
        TestHost.idle();
        return checklist;
    }
}
