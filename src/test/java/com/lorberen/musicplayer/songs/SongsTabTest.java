/*
 * Exercises the Songs tab of a freshly started main screen: tap to play, the sort dialog, each
 * item of a row's action menu, the Settings and Queue menu items, and a song whose file has
 * vanished. setUp adds four songs with distinct titles, albums and dates, then opens the tab. Tiny
 * is never listed, so the tab starts with Alpha, Bravo and Charlie in title order. Each test acts
 * through the Tabs helpers, which let queued work run after every step. It then checks the rows,
 * the queue and current song in StorageUtil, the database play counts, toasts and started intents.
 * The last test puts RefusingStore in place as the media provider so that a delete fails.
 */
package com.lorberen.musicplayer.songs;

import static com.lorberen.musicplayer.songs.Tabs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.TestHost;
import com.lorberen.musicplayer.activity.MainActivity;
import com.lorberen.musicplayer.activity.SettingsActivity;
import com.lorberen.musicplayer.playlist.PlayListActivity;
import com.lorberen.musicplayer.playlist.UnderPlaylistActivity;
import com.lorberen.musicplayer.util.StorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The Songs tab: browse and play, sort, the row actions, its Settings and Queue items, and a missing file. */
@RunWith(RobolectricTestRunner.class)
public class SongsTabTest {
    private Application app;
    private File alpha;
    private File bravo;
    private MainActivity main;
    /**
     * The Songs list of main; a test that switches tabs must fetch it again, since each tab has
     * its own list.
     */
    private RecyclerView rv;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.install();
        // Dates 100, 300 and 200 make the newest-first date order Alpha, Charlie, Bravo, and the
        // albums Zulu, Yankee and Xray run opposite to the titles.
        bravo = TestHost.addSong("Bravo", "Amy", "Zulu", null, 60000, 100);
        alpha = TestHost.addSong("Alpha", "Zed", "Yankee", "Rock", 60000, 300);
        TestHost.addSong("Charlie", "Max", "Xray", null, 60000, 200);
        TestHost.addSong("Tiny", "T", "Album", null, 1000);
        main = startMain();
        rv = tab(main, "Songs", R.id.recyclerViewSongList);
    }

    @Test
    public void tapPlaysTheSongAndHighlightsItsRow() {
        // Ascending title order is the default.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), titles(rv));
        // Row 1 is Bravo; the queue is the whole list and current index 1 points at the tapped
        // row.
        tapRow(rv, 1);

        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), queueTitles());
        StorageUtil storage = new StorageUtil(app);
        assertEquals(1, storage.getCurrentSongIndex());
        assertEquals(bravo.getAbsolutePath(), storage.getCurrentSong().getData());
        assertEquals(1, playCount("Bravo"));
        // The media session of main reports playing, not just the stored state.
        assertEquals(PlaybackStateCompat.STATE_PLAYING,
                MediaControllerCompat.getMediaController(main).getPlaybackState().getState());
        // Only the playing row carries the highlight colour.
        assertTrue(isHighlighted(rv, 1));
        assertFalse(isHighlighted(rv, 0));
    }

    @Test
    public void tappingAMissingFileDropsItAndPlaysTheNextOnce() {
        // The file is removed after the list is built, so its row is still there to tap.
        assertTrue(alpha.delete());
        tapRow(rv, 0);

        assertEquals("Alpha doesn't exist", ShadowToast.getTextOfLatestToast());
        // The missing song leaves the on-screen list as well as the queue, without the screen
        // being started again.
        assertEquals(Arrays.asList("Bravo", "Charlie"), titles(rv));
        assertEquals(Arrays.asList("Bravo", "Charlie"), queueTitles());
        // The retry plays Bravo; the first call no longer starts it a second time.
        assertEquals(1, playCount("Bravo"));
    }

    @Test
    public void sortMenuOrdersByThePickedFieldAndDirection() {
        // Descending by title gives Charlie, Bravo, Alpha.
        sort(R.id.rbDescendingSort, R.id.txTitleSort);
        assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"), titles(rv));
        // Passing 0 clicks no direction, so the direction the reopened dialog shows is applied,
        // ascending here: albums Xray, Yankee, Zulu give Charlie, Alpha, Bravo.
        sort(0, R.id.txAlbumSort);
        assertEquals(Arrays.asList("Charlie", "Alpha", "Bravo"), titles(rv));
        // Dates 300, 200, 100 sorted newest first give Alpha, Charlie, Bravo.
        sort(R.id.rbDescendingSort, R.id.txDateSort);
        assertEquals(Arrays.asList("Alpha", "Charlie", "Bravo"), titles(rv));
    }

    @Test
    public void settingsAndQueueItemsOpenTheirScreens() {
        menu(main, R.id.menu_item_settings_sort_general_settings);
        // getNextStartedActivity consumes the intent, so the next call returns the Queue item's
        // intent.
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        menu(main, R.id.menu_item_settings_sort_general_queue);
        Intent queue = shadowOf(app).getNextStartedActivity();
        assertEquals(UnderPlaylistActivity.class.getName(), queue.getComponent().getClassName());
        // The default 0 makes the check fail if the extra is absent.
        assertEquals(10, queue.getIntExtra(UnderPlaylistActivity.SONGS_TYPE, 0));
        assertEquals("Now Playing", queue.getStringExtra(UnderPlaylistActivity.CATEGORY));
    }

    @Test
    public void playNextPutsTheSongAfterThePlayingOne() {
        // Row 2 is Charlie, and the expected queue has it moved directly after Alpha, ahead of
        // Bravo.
        action(rv, 2, R.id.txPlayNextSongAction);
        assertEquals(Arrays.asList("Alpha", "Charlie", "Bravo"), queueTitles());
    }

    @Test
    public void addToQueueOnceThenAlreadyExists() {
        // Playing Tiny from Mini Tracks makes the queue just Tiny, which has no row in the Songs
        // list.
        tapRow(tab(main, "Mini Tracks", R.id.recyclerViewMiniTracks), 0);
        // The Songs list is fetched again after switching back.
        rv = tab(main, "Songs", R.id.recyclerViewSongList);
        action(rv, 1, R.id.txAddToQueueSongAction);
        assertEquals("succeed", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Tiny", "Bravo"), queueTitles());
        // A second add of the same song is refused with a message; only the toast is checked here.
        action(rv, 1, R.id.txAddToQueueSongAction);
        assertEquals("already exists", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addToPlaylistOpensThePickerForTheSong() {
        action(rv, 0, R.id.txAddToPlaylistSongAction);
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayListActivity.class.getName(), picker.getComponent().getClassName());
        // The default -1 makes the check fail if the extra is absent.
        assertEquals(0, picker.getIntExtra("com.lorberen.musicplayer.playlist.TYPE_ADD_TO_PLAYLIST", -1));
        assertEquals(alpha.getAbsolutePath(), picker.getStringExtra("com.lorberen.musicplayer.playlist.SONG_DATA_ADD_TO_PLAYLIST"));
    }

    @Test
    public void detailsShowTheSong() {
        action(rv, 0, R.id.txDetailsSongAction);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Alpha", ((TextView) details.findViewById(R.id.txTitleHeadingSongDetails)).getText().toString());
        assertEquals("Rock", ((TextView) details.findViewById(R.id.txGenreSongDetails)).getText().toString());
    }

    @Test
    public void shareOffersTheFileInAChooser() {
        // Row 1 is Bravo.
        action(rv, 1, R.id.txShareSongAction);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The file is offered as a file URI of its path, inside the intent the chooser wraps.
        assertEquals(Uri.parse("file://" + bravo.getAbsolutePath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteRemovesTheFileTheRowAndTheQueueEntry() {
        action(rv, 1, R.id.txDeleteSongAction);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming starts the delete, and idle lets that work and the list update finish before
        // the checks.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();

        assertEquals("Bravo deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(bravo.exists());
        assertEquals(Arrays.asList("Alpha", "Charlie"), titles(rv));
        // The deleted song leaves the file system, the list and the queue together.
        assertEquals(Arrays.asList("Alpha", "Charlie"), queueTitles());
    }

    /** After a descending sort, the reopened dialog shows the ascending order it then applies. */
    @Test
    public void reopenedSortDialogShowsTheOrderItApplies() {
        sort(R.id.rbDescendingSort, R.id.txTitleSort);
        menu(main, R.id.menu_item_settings_sort_general_sort);
        // The last sort was descending, yet Ascending is checked, which is the direction sort(0,
        // …) applies in the sort test.
        assertTrue(((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rbAscendingSort)).isChecked());
    }

    /**
     * Opens the sort dialog and clicks a direction radio button unless radioId is 0. Clicking the
     * field then applies the sort, and idle lets the list redraw.
     */
    private void sort(int radioId, int fieldId) {
        menu(main, R.id.menu_item_settings_sort_general_sort);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (radioId != 0) {
            dialog.findViewById(radioId).performClick();
        }
        dialog.findViewById(fieldId).performClick();
        TestHost.idle();
    }

    @Test
    public void deleteRefusedByTheMediaLibraryKeepsTheFileAndShowsNoSuccess() {
        // Bravo is played first, so it has 1 play and is the current song in the queue.
        tapRow(rv, 1);
        // Registers RefusingStore under the media authority, so MediaStore calls made through the
        // content resolver reach it.
        org.robolectric.Robolectric.setupContentProvider(RefusingStore.class, "media");
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("_data", bravo.getAbsolutePath());
        // Gives the provider an audio row holding Bravo's path.
        app.getContentResolver().insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        action(rv, 1, R.id.txDeleteSongAction);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();

        assertTrue(bravo.exists());
        assertFalse("Bravo deleted".equals(ShadowToast.getTextOfLatestToast()));
        // The failed delete starts no new play of Bravo.
        assertEquals(1, playCount("Bravo"));
        // The list and the queue keep all three songs, in their original order.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), titles(rv));
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), queueTitles());
    }

    /** A media library that refuses deletes, as newer Android does for files of other apps. */
    public static class RefusingStore extends mediastore.MediaStoreStandIn {
        /**
         * Every delete throws SecurityException with the message "not the owner"; all other
         * provider calls are inherited.
         */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new SecurityException("not the owner");
        }
    }
}
