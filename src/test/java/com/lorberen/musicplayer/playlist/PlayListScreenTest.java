/*
 * Checks adding one song to a playlist from an album row's action menu. The row action starts
 * PlayListActivity with the song's path as an extra. Each test replays that intent into fresh
 * picker instances, either picking an existing list or creating one with the picker's create
 * button. The stored rows are read back with playlistRows to confirm that a song is added once and
 * that blank or taken names are refused.
 */
package com.lorberen.musicplayer.playlist;

import static com.lorberen.musicplayer.playlist.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

/** Add one song to a playlist from a song row, or create one there. */
@RunWith(RobolectricTestRunner.class)
public class PlayListScreenTest {
    private Application app;
    private File alpha;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.install();
        alpha = TestHost.addSong("Alpha", "Artist", "Album", "Rock", 60000);
        startApp();
    }

    @Test
    public void rowActionAddsTheSongToAPickedPlaylistOnce() {
        Intent intent = addToPlaylistIntent();
        // The song reaches the picker as its absolute path.
        assertEquals(alpha.getAbsolutePath(), intent.getStringExtra(PlayListActivity.SONG_DATA_ADD_TO_PLAYLIST));

        PlayListActivity picker = Robolectric.buildActivity(PlayListActivity.class, intent).setup().get();
        // Row 0 of the picker is the favourite list, so the check reads the rows stored under
        // R.string.favourite.
        tapRow(picker.findViewById(R.id.recyclerViewAddToPlayList), 0, R.id.cardViewAddToPlayList);
        assertEquals("Succeed", ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
        // The added row has null after the colon; rows stored with an order show that number there
        // instead.
        assertEquals(Collections.singletonList("Alpha:null"), playlistRows(app.getString(R.string.favourite)));

        // The same intent opens a second picker. Picking the same list now fails, and that picker
        // stays open.
        picker = Robolectric.buildActivity(PlayListActivity.class, intent).setup().get();
        RecyclerView rv = picker.findViewById(R.id.recyclerViewAddToPlayList);
        tapRow(rv, 0, R.id.cardViewAddToPlayList);
        assertEquals("already exists in Favourites", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
    }

    @Test
    public void createdPlaylistGetsTheSongAndNamesAreChecked() {
        Intent intent = addToPlaylistIntent();
        PlayListActivity picker = createPlaylist(intent, "Mix");
        assertEquals("Succeed", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("Alpha:null"), playlistRows("Mix"));

        // A name of only spaces is rejected, and reusing "Mix" is refused; neither case reads the
        // rows again.
        createPlaylist(intent, "   ");
        assertEquals("enter valid name", ShadowToast.getTextOfLatestToast());
        createPlaylist(intent, "Mix");
        assertEquals("Mix already exists", ShadowToast.getTextOfLatestToast());
        // The first picker, which created "Mix", is the one expected to be finishing after its
        // success.
        assertTrue(picker.isFinishing());
    }

    /** Song row action "Add to playlist" in an album list; returns the intent it started. */
    private Intent addToPlaylistIntent() {
        UnderPlaylistActivity album = open(1, "Album").get();
        action(album, 0, R.id.txAddToPlaylistSongAction);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayListActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the picker with intent and creates a playlist named name with its "+" button. */
    static PlayListActivity createPlaylist(Intent intent, String name) {
        PlayListActivity picker = Robolectric.buildActivity(PlayListActivity.class, intent).setup().get();
        picker.findViewById(R.id.imgCreatePlaylistActivity).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edNameNewPlayList)).setText(name);
        dialog.findViewById(R.id.txOKNewPlayList).performClick();
        TestHost.idle();
        return picker;
    }
}
