/*
 * Tests the Playlist tab inside MainActivity, reached through the Tabs helpers, against the
 * playlist_table and playlist_songs_table rows it reads and writes. Most tests build their data
 * with playlist(), which writes straight into the database and seeds the Favourite row with _id 1
 * when the table is empty. User playlists then take later ids and appear in the tab's list, while
 * Favourite has its own row and action menu. Each test opens the tab and acts through an action
 * menu or the create button, then checks toasts, started intents, the stored queue and tables via
 * query(). ok() and confirm() idle the looper after their click, so results are in place before
 * the assertions.
 */
package com.lorberen.musicplayer.playlist;

import static com.lorberen.musicplayer.Tabs.row;
import static com.lorberen.musicplayer.Tabs.text;
import static com.lorberen.musicplayer.Tabs.act;
import static com.lorberen.musicplayer.Tabs.pathsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.StrictMode;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.Tabs;
import com.lorberen.musicplayer.TestHost;
import com.lorberen.musicplayer.activity.MainActivity;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.util.StorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The Playlist tab as the user reaches it from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTabTest {
    private Application app;
    /**
     * This writable handle is shared by the inserts in playlist() and by query().
     */
    private SQLiteDatabase db;
    /**
     * The Favourite list's name comes from a resource, and all comparisons use it rather than a
     * fixed string.
     */
    private String favourite;
    private File alpha, bravo;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Tabs.install();
        db = DBHelper.getInstance(app).getWritableDatabase();
        favourite = app.getString(R.string.favourite);
        // Both songs share artist and album; only their paths are used in checks.
        alpha = TestHost.addSong("Alpha", "Xan", "Blue", null, 60000);
        bravo = TestHost.addSong("Bravo", "Xan", "Blue", null, 60000);
    }

    @Test
    public void createPlaylist() {
        PlaylistTab tab = open();
        // An all-space name is refused and the same dialog stays usable, so it is reused for the
        // valid name.
        Dialog create = create(tab, "  ");
        assertEquals("enter valid name", ShadowToast.getTextOfLatestToast());
        ok(create, "Rock");
        // Rock gets _id 2, after the Favourite row, and no sort order yet; ifnull turns that null
        // into the text null for the comparison.
        assertEquals("2|null", query("SELECT _id || '|' || ifnull(sort_order, 'null') FROM playlist_table WHERE playlist_name = 'Rock'"));
        View rock = row(tab, R.id.recyclerViewPlaylistTab, 0);
        assertEquals("Rock", text(rock, R.id.txNamePlaylistTab));
        // Row 0 of the list is Rock, because Favourite is shown outside the list.
        assertEquals("0 songs", text(rock, R.id.txSongCountPlaylistTab));
        // A second create with a taken name is refused.
        create(tab, "Rock");
        assertEquals("Rock already exists", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openPlaylistOrFavourite() {
        playlist("Rock", alpha);
        PlaylistTab tab = open();
        row(tab, R.id.recyclerViewPlaylistTab, 0).performClick();
        // Both a playlist row and the Favourite row open UnderPlaylistActivity with songs type 9
        // and the list's name.
        assertOpened("Rock");
        tab.requireView().findViewById(R.id.relFavouritePlaylistTab).performClick();
        assertOpened(favourite);
    }

    @Test
    public void playAndEnqueuePlaylistOrFavourite() {
        playlist("Rock", bravo, alpha);
        playlist(favourite, alpha);
        PlaylistTab tab = open();
        StorageUtil storage = new StorageUtil(app);
        View rock = row(tab, R.id.recyclerViewPlaylistTab, 0);
        act(rock, R.id.imgActionPlaylistTab, R.id.txPlayPlaylistAction);
        // Play replaces the queue with Rock's songs in their stored order, Bravo then Alpha, and
        // makes the first one current.
        assertEquals(paths(bravo, alpha), pathsOf(storage.getQueue()));
        assertEquals(bravo.getAbsolutePath(), storage.getCurrentSong().getData());
        // The queue is emptied first, so the enqueue result shows only what that action added.
        storage.setQueue(new ArrayList<>());
        act(rock, R.id.imgActionPlaylistTab, R.id.txEnqueuePlaylistAction);
        assertEquals("added to queue", ShadowToast.getTextOfLatestToast());
        assertEquals(paths(bravo, alpha), pathsOf(storage.getQueue()));

        act(tab.requireView(), R.id.imgFavouriteActionPlaylistTab, R.id.txPlayFavouriteAction);
        // Playing Favourite replaces the queue with its one song.
        assertEquals(paths(alpha), pathsOf(storage.getQueue()));
        act(tab.requireView(), R.id.imgFavouriteActionPlaylistTab, R.id.txEnqueueFavouriteAction);
        assertEquals("added to queue", ShadowToast.getTextOfLatestToast());
    }

    /** Sharing a playlist or Favourite sends its songs (list code 9), not a folder's. */
    @Test
    public void sharePlaylistOrFavourite() {
        playlist("Rock", bravo, alpha);
        playlist(favourite, alpha);
        PlaylistTab tab = open();
        act(row(tab, R.id.recyclerViewPlaylistTab, 0), R.id.imgActionPlaylistTab, R.id.txSharePlaylistAction);
        // The paths arrive in the playlist's stored order, Bravo then Alpha.
        assertEquals(paths(bravo, alpha), shared());
        act(tab.requireView(), R.id.imgFavouriteActionPlaylistTab, R.id.txShareFavouriteAction);
        assertEquals(paths(alpha), shared());
    }

    @Test
    public void emptyPlaylistOrFavouriteHasNothingToPlayAddOrShare() {
        // Only Favourite, seeded by this call, and Empty exist, and neither has songs.
        playlist("Empty");
        PlaylistTab tab = open();
        View empty = row(tab, R.id.recyclerViewPlaylistTab, 0);
        act(empty, R.id.imgActionPlaylistTab, R.id.txPlayPlaylistAction);
        assertEquals("no songs to play", ShadowToast.getTextOfLatestToast());
        act(empty, R.id.imgActionPlaylistTab, R.id.txEnqueuePlaylistAction);
        assertEquals("no songs to add", ShadowToast.getTextOfLatestToast());
        act(empty, R.id.imgActionPlaylistTab, R.id.txSharePlaylistAction);
        assertEquals("no songs to share", ShadowToast.getTextOfLatestToast());
        // Favourite's empty count reads "no songs", while an empty playlist row reads "0 songs".
        assertEquals("no songs", text(tab.requireView(), R.id.txSongCountFavouritePlaylistTab));
        act(tab.requireView(), R.id.imgFavouriteActionPlaylistTab, R.id.txShareFavouriteAction);
        assertEquals("no songs to share", ShadowToast.getTextOfLatestToast());
        // None of the refused actions started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void renamePlaylist() {
        playlist("Rock", alpha);
        PlaylistTab tab = open();
        act(row(tab, R.id.recyclerViewPlaylistTab, 0), R.id.imgActionPlaylistTab, R.id.txRenamePlaylistAction);
        Dialog rename = ShadowDialog.getLatestDialog();
        // The rename dialog's heading is read through its decor view.
        assertEquals("Rename playlist", text(rename.getWindow().getDecorView(), R.id.txCreateNewPlaylist));
        ok(rename, "Rock");
        // Keeping the current name counts as taken, and the dialog stays open for the next try.
        assertEquals("Rock already exists", ShadowToast.getTextOfLatestToast());
        ok(rename, "Jazz");
        assertEquals("Jazz", query("SELECT playlist_name FROM playlist_table WHERE _id = 2"));
        // The songs move with the rename, and the row's count uses the singular form for one song.
        assertEquals("1", query("SELECT count(*) FROM playlist_songs_table WHERE playlist_name = 'Jazz'"));
        assertEquals("1 song", text(row(tab, R.id.recyclerViewPlaylistTab, 0), R.id.txSongCountPlaylistTab));
    }

    @Test
    public void deletePlaylist() {
        playlist("Rock", alpha);
        PlaylistTab tab = open();
        act(row(tab, R.id.recyclerViewPlaylistTab, 0), R.id.imgActionPlaylistTab, R.id.txDeletePlaylistAction);
        confirm();
        // The playlist row and its songs are gone, and the list is empty because Favourite is not
        // part of it.
        assertEquals("0", query("SELECT count(*) FROM playlist_table WHERE playlist_name = 'Rock'"));
        assertEquals("0", query("SELECT count(*) FROM playlist_songs_table"));
        assertEquals(0, ((RecyclerView) tab.requireView().findViewById(R.id.recyclerViewPlaylistTab)).getAdapter().getItemCount());
    }

    @Test
    public void clearPlaylistOrFavourite() {
        playlist("Rock", alpha);
        playlist(favourite, bravo);
        PlaylistTab tab = open();
        act(row(tab, R.id.recyclerViewPlaylistTab, 0), R.id.imgActionPlaylistTab, R.id.txClearPlaylistAction);
        confirm();
        assertEquals("0 songs", text(row(tab, R.id.recyclerViewPlaylistTab, 0), R.id.txSongCountPlaylistTab));
        act(tab.requireView(), R.id.imgFavouriteActionPlaylistTab, R.id.txClearFavouriteAction);
        confirm();
        assertEquals("no songs", text(tab.requireView(), R.id.txSongCountFavouritePlaylistTab));
        assertEquals("0", query("SELECT count(*) FROM playlist_songs_table"));
        // Clearing removes songs only, so Favourite and Rock remain in playlist_table.
        assertEquals("2", query("SELECT count(*) FROM playlist_table"));
    }

    @Test
    public void dragReordersPlaylistsSavedOnLeaving() throws Exception {
        // The three playlists are inserted with no sort order, in the order A, B, C.
        playlist("A");
        playlist("B");
        playlist("C");
        ActivityController<MainActivity> controller = TestHost.startMain();
        // The tab is opened from a controller kept here, so the activity can be paused and stopped
        // afterwards.
        PlaylistTab tab = Tabs.open(controller.get(), "Playlists", PlaylistTab.class);
        RecyclerView list = tab.requireView().findViewById(R.id.recyclerViewPlaylistTab);
        row(tab, R.id.recyclerViewPlaylistTab, 0);
        // the drag's move step, as ItemTouchHelper calls it while the row is dragged
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onMove(list,
                list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        controller.pause().stop();
        // _id > 1 leaves out Favourite, and moving row 0 onto row 1 gives B,A,C once the order is
        // saved on stop.
        assertEquals("B,A,C", query("SELECT group_concat(playlist_name) FROM"
                + " (SELECT playlist_name FROM playlist_table WHERE _id > 1 ORDER BY sort_order)"));
    }

    /** Deleting "Rock" leaves the songs of "rock". */
    @Test
    public void deleteLeavesACaseVariantsSongs() {
        actOnRockBesideItsCaseVariant(R.id.txDeletePlaylistAction);
        confirm();
        // Only rock's song remains, so the delete matched the name exactly.
        assertEquals("rock", query("SELECT group_concat(playlist_name) FROM playlist_songs_table"));
    }

    /** Renaming "Rock" moves only its own songs. */
    @Test
    public void renameLeavesACaseVariantsSongs() {
        actOnRockBesideItsCaseVariant(R.id.txRenamePlaylistAction);
        ok(ShadowDialog.getLatestDialog(), "Jazz");
        // Rock's song moved to Jazz, while rock's song stayed.
        assertEquals("Jazz,rock", query("SELECT group_concat(playlist_name) FROM playlist_songs_table"));
    }

    /** Clearing "Rock" leaves the songs of "rock". */
    @Test
    public void clearLeavesACaseVariantsSongs() {
        actOnRockBesideItsCaseVariant(R.id.txClearPlaylistAction);
        confirm();
        assertEquals("rock", query("SELECT group_concat(playlist_name) FROM playlist_songs_table"));
    }

    /** A new playlist cannot take the favourite list's name. */
    @Test
    public void createRefusesTheFavouriteName() {
        PlaylistTab tab = open();
        create(tab, favourite);
        assertEquals(favourite + " already exists", ShadowToast.getTextOfLatestToast());
        // The only row is still the Favourite row.
        assertEquals("1", query("SELECT count(*) FROM playlist_table"));
    }

    /** The phone (target 24+) kills a file:// share unless the VM policy allows it. */
    @Test
    public void sharePlaylistWithFileUriDeath() {
        playlist("Rock", alpha);
        PlaylistTab tab = open();
        // StrictMode's enableDeathOnFileUriExposure is called through reflection; with it on, the
        // share must still start and carry Alpha's path.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        act(row(tab, R.id.recyclerViewPlaylistTab, 0), R.id.imgActionPlaylistTab, R.id.txSharePlaylistAction);
        assertEquals(paths(alpha), shared());
    }

    /** "Rock" and "rock" with a song each; the action is picked on "Rock"'s row. */
    private void actOnRockBesideItsCaseVariant(int actionId) {
        playlist("Rock", alpha);
        playlist("rock", bravo);
        // Row 0 is expected to be Rock.
        act(row(open(), R.id.recyclerViewPlaylistTab, 0), R.id.imgActionPlaylistTab, actionId);
    }

    private PlaylistTab open() {
        // Starts a new MainActivity on each call and switches it to the Playlists tab.
        return Tabs.open(TestHost.startMain().get(), "Playlists", PlaylistTab.class);
    }

    /** A playlist row (after the Favourite row a first start seeds) and its songs in order. */
    private void playlist(String name, File... songs) {
        // The Favourite row is seeded only when the table is empty, with _id 1 and sort order 0,
        // so later rows take higher ids.
        if (DatabaseUtils.queryNumEntries(db, "playlist_table") == 0) {
            db.execSQL("INSERT INTO playlist_table (_id, sort_order, playlist_name) VALUES (1, 0, ?)", new Object[]{favourite});
        }
        // Songs for Favourite are stored without a second playlist row for it.
        if (!name.equals(favourite)) {
            db.execSQL("INSERT INTO playlist_table (playlist_name) VALUES (?)", new Object[]{name});
        }
        for (int i = 0; i < songs.length; i++) {
            ContentValues values = new ContentValues();
            // Title, artist, album and album id all take the file's name; only song_data is
            // compared in the tests.
            for (String column : new String[]{"song_title", "song_artist", "song_album", "song_album_id"}) {
                values.put(column, songs[i].getName());
            }
            values.put("song_size", "60000");
            values.put("song_data", songs[i].getAbsolutePath());
            // A song's position in the argument list becomes its sort order, counted from 0.
            values.put("sort_order", i);
            values.put("playlist_name", name);
            db.insert("playlist_songs_table", null, values);
        }
    }

    /**
     * Clicks the create button and submits name, then returns the dialog so a test can retry in
     * it.
     */
    private Dialog create(PlaylistTab tab, String name) {
        tab.requireView().findViewById(R.id.imgCreatePlaylistTab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ok(dialog, name);
        return dialog;
    }

    /**
     * Sets the name, presses OK and idles, so the save and any toast are done before returning.
     */
    private static void ok(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.edNameNewPlayList)).setText(name);
        dialog.findViewById(R.id.txOKNewPlayList).performClick();
        TestHost.idle();
    }

    /**
     * Presses the positive button of the newest dialog, which must be an AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }

    private void assertOpened(String category) {
        // getNextStartedActivity consumes the intent, so each call checks the next launch.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(UnderPlaylistActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(9, open.getIntExtra("com.lorberen.musicplayer.playlist.SONGS_TYPE", 0));
        assertEquals(category, open.getStringExtra("com.lorberen.musicplayer.playlist.CATEGORY"));
    }

    private List<String> shared() {
        // The started activity is the chooser, and the send intent is its EXTRA_INTENT, holding
        // one file Uri per song.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<String> paths = new ArrayList<>();
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            paths.add(uri.getPath());
        }
        return paths;
    }

    private static List<String> paths(File... files) {
        List<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    /**
     * Returns the first column of the first row as a string; the query must return at least one
     * row.
     */
    private String query(String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }
}
