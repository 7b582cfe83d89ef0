/*
 * Exercises the song list of one album through its row action menu, its sort dialog and a row tap.
 * The shared Screens helpers start the app, open the list and read back titles and the playback
 * queue. setUp puts three songs in the same album before startApp, and the tests address Alpha,
 * Bravo and Charlie at positions 0, 1 and 2. Each test checks the effect of one action on the
 * list, the queue, the app's tables, the media store or the file on disk. TestHost.idle lets
 * posted work finish before results are read.
 */
package com.lorberen.musicplayer.playlist;

import static com.lorberen.musicplayer.playlist.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.TestHost;
import com.lorberen.musicplayer.dbHelpers.DBHelper;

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

/** A category's song list (album, type 1): the row actions, sort, and a tap on a missing file. */
@RunWith(RobolectricTestRunner.class)
public class CategoryListTest {
    private Application app;
    /**
     * These files are kept so the tests can compare absolute paths and file existence with what
     * the screens show.
     */
    private File alpha;
    private File bravo;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.install();
        // The last argument differs for each song (300, 100, 200) and sets the date order: sorted
        // ascending by date, the sort test expects Bravo, Charlie, Alpha.
        alpha = TestHost.addSong("Alpha", "Zed", "Album", "Rock", 60000, 300);
        bravo = TestHost.addSong("Bravo", "Amy", "Album", "Jazz", 60000, 100);
        // Charlie is the one song added with no genre.
        TestHost.addSong("Charlie", "Max", "Album", null, 60000, 200);
        startApp();
    }

    @Test
    public void playNextPutsTheSongAfterThePlayingOne() {
        action(open(1, "Album").get(), 2, R.id.txPlayNextSongAction);
        // Charlie, from position 2, lands after Alpha and before Bravo, so Alpha is the song
        // treated as playing after startApp.
        assertEquals(Arrays.asList("Alpha", "Charlie", "Bravo"), queueTitles());
    }

    @Test
    public void addToQueueOnceThenAlreadyExists() {
        // Delta is added after setUp, and the queue ends with Delta only after the first add.
        TestHost.addSong("Delta", "Dan", "Album", null, 60000);
        UnderPlaylistActivity album = open(1, "Album").get();
        action(album, 3, R.id.txAddToQueueSongAction);
        assertEquals("succeed", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie", "Delta"), queueTitles());
        // A second add of the same row is answered with the already-exists toast.
        action(album, 3, R.id.txAddToQueueSongAction);
        assertEquals("already exists", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailsShowTheFileTagsAndRingtoneIsHidden() {
        // 0 is passed as the action id and the returned dialog is used as the menu itself; its
        // ringtone entry is expected to be hidden in this list.
        Dialog menu = action(open(1, "Album").get(), 0, 0);
        assertEquals(View.GONE, menu.findViewById(R.id.txRingtoneSongAction).getVisibility());
        menu.findViewById(R.id.txDetailsSongAction).performClick();

        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Alpha", text(details, R.id.txTitleHeadingSongDetails));
        assertEquals(alpha.getAbsolutePath(), text(details, R.id.txLocationSongDetails1));
        assertEquals("59KB", text(details, R.id.txSizeSongDetails));
        assertEquals("00:07", text(details, R.id.txDurationSongDetails));
        assertEquals("Album", text(details, R.id.txAlbumSongDetails));
        assertEquals("Zed", text(details, R.id.txArtistSongDetails));
        assertEquals("Rock", text(details, R.id.txGenreSongDetails));
    }

    @Test
    public void shareOffersTheFileInAChooser() {
        action(open(1, "Album").get(), 1, R.id.txShareSongAction);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file://" + bravo.getAbsolutePath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteRemovesFileRowsAndQueueEntry() {
        SQLiteDatabase db = DBHelper.getInstance(app).getWritableDatabase();
        // Bravo is also put in a playlist and given a most-played row, so the delete can be
        // checked against each table that refers to it.
        addToPlaylist("Mix", bravo.getAbsolutePath(), 0);
        ContentValues played = new ContentValues();
        played.put("song_data", bravo.getAbsolutePath());
        played.put("play_count", 3);
        db.insert("most_played_table", null, played);
        UnderPlaylistActivity album = open(1, "Album").get();

        action(album, 1, R.id.txDeleteSongAction);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the deletion's posted work finish before the file, tables, media store and
        // queue are read.
        TestHost.idle();

        assertEquals("Bravo deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(bravo.exists());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "playlist_songs_table"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "most_played_table"));
        // The media store query on _data shows that the system's record of the file is removed
        // too, not only the app's tables.
        assertEquals(0, app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                "_data LIKE ?", new String[]{bravo.getAbsolutePath()}, null).getCount());
        assertEquals(Arrays.asList("Alpha", "Charlie"), titles(list(album)));
        // The service dropped it from the queue too.
        assertEquals(Arrays.asList("Alpha", "Charlie"), queueTitles());
    }

    @Test
    public void sortMenuOrdersByThePickedFieldAndDirection() {
        UnderPlaylistActivity album = open(1, "Album").get();
        RecyclerView rv = list(album);
        sort(album, R.id.rbDescendingSort, R.id.txArtistSort);
        assertEquals(Arrays.asList("Alpha", "Charlie", "Bravo"), titles(rv));
        sort(album, 0, R.id.txDateSort);
        assertEquals(Arrays.asList("Bravo", "Charlie", "Alpha"), titles(rv));
        sort(album, R.id.rbDescendingSort, R.id.txTitleSort);
        assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"), titles(rv));
    }

    @Test
    public void tappingAMissingFileDropsItAndPlaysTheNextOnce() {
        // The file is deleted after the list has loaded, so the screen still shows Bravo and meets
        // the missing file only on the tap.
        RecyclerView rv = list(open(1, "Album").get());
        assertTrue(bravo.delete());

        tapRow(rv, 1, R.id.cardViewSongObject);

        assertEquals("Bravo doesn't exist", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Alpha", "Charlie"), titles(rv));
        assertEquals(Arrays.asList("Alpha", "Charlie"), queueTitles());
        // A play count of 1 for Charlie shows the next song was started exactly once after Bravo
        // was dropped.
        assertEquals(1, DatabaseUtils.longForQuery(DBHelper.getInstance(app).getReadableDatabase(),
                "SELECT play_count FROM most_played_table WHERE song_title = 'Charlie'", null));
    }

    /**
     * Opens the sort dialog from the options menu, clicks a direction radio unless radioId is 0,
     * then clicks the field, whose click applies the sort. With 0 the direction is left as the
     * dialog shows it, and the date case expects that to be ascending.
     */
    private static void sort(UnderPlaylistActivity album, int radioId, int fieldId) {
        shadowOf(album).clickMenuItem(R.id.menu_item_sort);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (radioId != 0) {
            dialog.findViewById(radioId).performClick();
        }
        dialog.findViewById(fieldId).performClick();
        TestHost.idle();
    }

    /**
     * Reads a TextView in a dialog as a plain String, so it can be compared with assertEquals.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
