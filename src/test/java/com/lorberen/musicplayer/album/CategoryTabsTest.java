/*
 * Opens the album, artist, genre and folder tabs of the main screen through the Tabs helper and
 * checks their rows: name, song count, the UnderPlaylistActivity each opens and the four actions
 * of its row dialog. setUp adds two songs by Xan on album Blue in genre Rock and one by Yul on Red
 * with no genre, adding Bravo before Alpha so the tests can see songs come back in title order.
 * assertActions checks each action by what it leaves: the stored queue and current song, a toast,
 * a chooser's share intent, and favourite playlist rows written by PlayListActivity on a worker
 * thread. Some tests also switch list and grid from the menu and read both the setting and the
 * RecyclerView's layout manager.
 */
package com.lorberen.musicplayer.album;

import static com.lorberen.musicplayer.Tabs.act;
import static com.lorberen.musicplayer.Tabs.pathsOf;
import static com.lorberen.musicplayer.Tabs.row;
import static com.lorberen.musicplayer.Tabs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.StrictMode;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.Tabs;
import com.lorberen.musicplayer.TestHost;
import com.lorberen.musicplayer.activity.MainActivity;
import com.lorberen.musicplayer.artist.ArtistTab;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.folder.FolderTab;
import com.lorberen.musicplayer.genre.GenreTab;
import com.lorberen.musicplayer.playlist.PlayListActivity;
import com.lorberen.musicplayer.playlist.UnderPlaylistActivity;
import com.lorberen.musicplayer.util.SettingsUtil;
import com.lorberen.musicplayer.util.StorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/** The album, artist, genre and folder tabs as the user reaches them from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTabsTest {
    /**
     * Prefix of the extra keys read by the playlist screens.
     */
    private static final String P = "com.lorberen.musicplayer.playlist.";
    private Application app;
    private File alpha, bravo, charlie;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Tabs.install();
        bravo = TestHost.addSong("Bravo", "Xan", "Blue", "Rock", 60000);
        // Added after Bravo, so expecting alpha first in the queue shows title order rather than
        // insertion order.
        alpha = TestHost.addSong("Alpha", "Xan", "Blue", "Rock", 60000);
        charlie = TestHost.addSong("Charlie", "Yul", "Red", null, 60000);
    }

    @Test
    public void albumsListOpenActAndSwitchToList() {
        MainActivity main = TestHost.startMain().get();
        AlbumTab tab = Tabs.open(main, "Albums", AlbumTab.class);
        // Blue holds two songs and comes before Red, so it is row 0.
        View blue = row(tab, R.id.recyclerViewAlbum, 0);
        assertEquals("Blue", text(blue, R.id.txAlbumNameAlbumObject));
        assertEquals("2 songs", text(blue, R.id.txSongsCountAlbumObject));
        assertEquals("1 song", text(row(tab, R.id.recyclerViewAlbum, 1), R.id.txSongsCountAlbumObject));
        // Type 1 is an album; the open intent carries no sub-category.
        assertOpens(blue, 1, "Blue", null);
        // The actions carry "0" as sub-category for an album, unlike the open intent.
        assertActions(blue, R.id.imgActionAlbumObject, 1, "Blue", "0", alpha, bravo);

        // Albums start as a grid; the list menu item changes both the stored setting and the tab's
        // layout manager.
        assertTrue(layoutOf(tab, R.id.recyclerViewAlbum) instanceof StaggeredGridLayoutManager);
        shadowOf(main).clickMenuItem(R.id.sub_menu_item_list);
        assertEquals(false, new SettingsUtil(app).isAlbumGrid());
        assertTrue(layoutOf(tab, R.id.recyclerViewAlbum) instanceof LinearLayoutManager);
    }

    @Test
    public void artistsListOpenActAndSwitchToGrid() {
        MainActivity main = TestHost.startMain().get();
        ArtistTab tab = Tabs.open(main, "Artists", ArtistTab.class);
        View xan = row(tab, R.id.recyclerViewArtist, 0);
        assertEquals("Xan", text(xan, R.id.txAlbumNameAlbumObject));
        assertEquals("2 songs", text(xan, R.id.txSongsCountAlbumObject));
        // Type 2 is an artist, again with no sub-category on the open intent.
        assertOpens(xan, 2, "Xan", null);
        assertActions(xan, R.id.imgActionAlbumObject, 2, "Xan", "0", alpha, bravo);

        // Artists start as a list, so the grid item is the change here.
        shadowOf(main).clickMenuItem(R.id.sub_menu_item_grid);
        assertTrue(new SettingsUtil(app).isArtistGrid());
        assertTrue(layoutOf(tab, R.id.recyclerViewArtist) instanceof StaggeredGridLayoutManager);
    }

    @Test
    public void genresListUnknownForSongsInNoGenre() {
        MainActivity main = TestHost.startMain().get();
        GenreTab tab = Tabs.open(main, "Genres", GenreTab.class);
        assertEquals("Rock", text(row(tab, R.id.recyclerViewGenre, 0), R.id.txAlbumNameAlbumObject));
        assertEquals("2 songs", text(row(tab, R.id.recyclerViewGenre, 0), R.id.txSongsCountAlbumObject));
        // Charlie has no genre and is grouped under "unknown", row 1 after Rock.
        View unknown = row(tab, R.id.recyclerViewGenre, 1);
        assertEquals("unknown", text(unknown, R.id.txAlbumNameAlbumObject));
        assertEquals("1 song", text(unknown, R.id.txSongsCountAlbumObject));
        // Type 3 is a genre, and here both category and sub-category are "unknown".
        assertOpens(unknown, 3, "unknown", "unknown");
        assertActions(unknown, R.id.imgActionAlbumObject, 3, "unknown", "unknown", charlie);

        shadowOf(main).clickMenuItem(R.id.sub_menu_item_list);
        assertEquals(false, new SettingsUtil(app).isGenreGrid());
    }

    @Test
    public void foldersListOpenAndAct() {
        FolderTab tab = Tabs.open(TestHost.startMain().get(), "Folders", FolderTab.class);
        // All three files share one parent directory, shown as Music.
        View music = row(tab, R.id.recyclerViewFolder, 0);
        assertEquals("Music", text(music, R.id.nameFolderObject));
        assertEquals("3 songs", text(music, R.id.songCountFolderObject));
        String path = alpha.getParent();
        // Type 4 is a folder, with the directory path as sub-category.
        assertOpens(music, 4, "Music", path);
        assertActions(music, R.id.imgActionFolderObject, 4, "Music", path, alpha, bravo, charlie);
    }

    /** A song of 51200-51999 bytes is a song (not a mini track), so its folder holds it too. */
    @Test
    public void folderTakesSongsFrom51200Bytes() {
        File small = TestHost.addSong("Small", "Zed", "Grey", null, 51500);
        FolderTab tab = Tabs.open(TestHost.startMain().get(), "Folders", FolderTab.class);
        View music = row(tab, R.id.recyclerViewFolder, 0);
        assertEquals("4 songs", text(music, R.id.songCountFolderObject));
        // Small comes last by title, after Charlie.
        assertActions(music, R.id.imgActionFolderObject, 4, "Music", small.getParent(), alpha, bravo, charlie, small);
    }

    /**
     * The tab list's layout manager, used to tell grid from list.
     */
    private RecyclerView.LayoutManager layoutOf(Fragment tab, int listId) {
        return ((RecyclerView) tab.requireView().findViewById(listId)).getLayoutManager();
    }

    /**
     * Clicks the row and checks the intent it starts: target screen, type, category and
     * sub-category.
     */
    private void assertOpens(View row, int type, String category, String sub) {
        row.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(UnderPlaylistActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(type, open.getIntExtra(P + "SONGS_TYPE", 0));
        assertEquals(category, open.getStringExtra(P + "CATEGORY"));
        assertEquals(sub, open.getStringExtra(P + "SUB_CATEGORY"));
    }

    /** Play, enqueue, share and add to a playlist from the row's action dialog, checked on what each leaves. */
    private void assertActions(View row, int actionId, int type, String category, String sub, File... songs) {
        StorageUtil storage = new StorageUtil(app);
        // Expected song paths in queue order.
        List<String> paths = new ArrayList<>();
        for (File song : songs) {
            paths.add(song.getAbsolutePath());
        }
        // Play replaces the queue with the category's songs and makes the first one current.
        act(row, actionId, R.id.txPlayPlaylistAction);
        assertEquals(paths, pathsOf(storage.getQueue()));
        assertEquals(paths.get(0), storage.getCurrentSong().getData());

        // Emptying the queue first makes the enqueued result exactly the category's songs.
        storage.setQueue(new ArrayList<>());
        act(row, actionId, R.id.txEnqueuePlaylistAction);
        assertEquals("added to queue", ShadowToast.getTextOfLatestToast());
        assertEquals(paths, pathsOf(storage.getQueue()));

        // As on the phone (target 24+), a file:// share kills the app unless the VM policy allows it.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        act(row, actionId, R.id.txSharePlaylistAction);
        // The send intent is wrapped in a chooser's EXTRA_INTENT; each stream Uri's path must
        // match a song path, in order.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<String> shared = new ArrayList<>();
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            shared.add(uri.getPath());
        }
        assertEquals(paths, shared);

        // This dialog relabels the playlist option as Add to playlist.
        Dialog dialog = act(row, actionId, R.id.txRenamePlaylistAction);
        assertEquals("Add to playlist", text(dialog.getWindow().getDecorView(), R.id.txRenamePlaylistAction));
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayListActivity.class.getName(), add.getComponent().getClassName());
        // TYPE_ADD_TO_PLAYLIST is 1 here, followed by the row's own type, category and
        // sub-category.
        assertEquals(1, add.getIntExtra(P + "TYPE_ADD_TO_PLAYLIST", 0));
        assertEquals(type, add.getIntExtra(P + "SONG_TYPE_ADD_TO_PLAYLIST", 0));
        assertEquals(category, add.getStringExtra(P + "CATEGORY_ADD_TO_PLAYLIST"));
        assertEquals(sub, add.getStringExtra(P + "SUB_CATEGORY_ADD_TO_PLAYLIST"));
        // picking Favourites there adds the whole category on a worker thread, then the screen closes
        PlayListActivity picker = Robolectric.buildActivity(PlayListActivity.class, add).setup().get();
        // Row 0 of the picker is the favourite playlist, which the query below reads.
        row((RecyclerView) picker.findViewById(R.id.recyclerViewAddToPlayList), 0).performClick();
        // Polls at most 1000 times at 10 ms, about ten seconds, until the picker finishes.
        for (int i = 0; i < 1000 && !picker.isFinishing(); i++) {
            LockSupport.parkNanos(10_000_000); // real time: the worker is a real thread
        }
        assertTrue(picker.isFinishing());
        Cursor rows = DBHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT song_data FROM playlist_songs_table WHERE playlist_name = ?", new String[]{app.getString(R.string.favourite)});
        List<String> added = new ArrayList<>();
        while (rows.moveToNext()) {
            added.add(rows.getString(0));
        }
        rows.close();
        assertEquals(paths, added);
    }
}
