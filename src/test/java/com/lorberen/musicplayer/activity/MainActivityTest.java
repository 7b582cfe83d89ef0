/*
 * Checks what MainActivity seeds on its first start with storage permission granted: the first
 * queue and current song, the ten tab rows and the favourite playlist. It also checks that a
 * second start adds none of them again. setUp gives each test a fresh database and media library
 * and stores the permission flag SplashActivity would.
 */
package com.lorberen.musicplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.media.session.MediaControllerCompat;
import android.widget.TextView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.TestHost;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.util.StorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.install();
        new StorageUtil(app).setPermissionGranted(true);
    }

    @Test
    public void firstRunSeedsTabsFavouriteAndQueueOnce() {
        // 60000 bytes play for (60000 - 44) / 8 = 7494 ms; Tiny's 1000 bytes play for only 119 ms.
        TestHost.addSong("Bravo", "B", "Album", null, 60000);
        File alpha = TestHost.addSong("Alpha", "A", "Album", null, 60000);
        TestHost.addSong("Tiny", "T", "Album", null, 1000);

        MainActivity main = TestHost.startMain().get();
        StorageUtil storageUtil = new StorageUtil(app);
        // The queue holds the two long songs without Tiny, and Alpha, though added after Bravo, is
        // the current song.
        assertEquals(2, storageUtil.getQueue().size());
        assertEquals(alpha.getAbsolutePath(), storageUtil.getCurrentSong().getData());
        assertTrue(storageUtil.getSongsAvailability());
        assertEquals("Alpha", ((TextView) main.findViewById(R.id.txTitleNowPlayingMain)).getText().toString());
        // The service was brought up through the media browser.
        assertTrue(MediaControllerCompat.getMediaController(main) != null);

        // A second start must not seed again: the counts below must still read 10 tabs and 1
        // playlist.
        TestHost.startMain();
        SQLiteDatabase db = DBHelper.getInstance(app).getReadableDatabase();
        assertEquals(10, DatabaseUtils.queryNumEntries(db, "tab_layout_table"));
        String[] titles = app.getResources().getStringArray(R.array.tab_title_list);
        // Each row's _id indexes the tab_title_list array, and every tab starts visible.
        Cursor tabs = db.rawQuery("SELECT _id, tab_title, visibility FROM tab_layout_table ORDER BY sort_order", null);
        while (tabs.moveToNext()) {
            assertEquals(titles[tabs.getInt(0)], tabs.getString(1));
            assertEquals(1, tabs.getInt(2));
        }
        tabs.close();
        Cursor playlists = db.rawQuery("SELECT _id, playlist_name FROM playlist_table", null);
        assertEquals(1, playlists.getCount());
        playlists.moveToFirst();
        assertEquals(1, playlists.getInt(0));
        assertEquals(app.getString(R.string.favourite), playlists.getString(1));
        playlists.close();
    }

    @Test
    public void onlyMiniTracksGiveTheFirstQueue() {
        // With only a 119 ms song in the library, that song still becomes the current one.
        File tiny = TestHost.addSong("Tiny", "T", "Album", null, 1000);
        TestHost.startMain();
        assertEquals(tiny.getAbsolutePath(), new StorageUtil(app).getCurrentSong().getData());
    }
}
