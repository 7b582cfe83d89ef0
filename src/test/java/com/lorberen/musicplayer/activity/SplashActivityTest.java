/*
 * Launches the splash screen under different permission outcomes and checks where it leads. With
 * the storage permission granted it starts the main screen after a delay, stores the grant and the
 * app version and prunes lyrics rows whose files are gone. Denied with a rationale it shows a
 * toast and stays; denied for good it opens the app settings and goes on to main once the
 * permission is granted on return. Time is advanced with TestHost.idleFor to bound the delay.
 */
package com.lorberen.musicplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.lorberen.musicplayer.TestHost;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.util.SettingsUtil;
import com.lorberen.musicplayer.util.StorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.install();
    }

    @Test
    public void grantedLaunchReachesMainAfterDelayAndPrunesLyricsOnce() {
        File song = TestHost.addSong("Alpha", "Artist", "Album", "Rock", 60000);
        // The lyrics rows go into the app's own database before the splash opens, so its pruning
        // sees them.
        SQLiteDatabase db = DBHelper.getInstance(app).getWritableDatabase();
        insertLyrics(db, song.getAbsolutePath());
        // A path with no file behind it: the row the splash should remove.
        insertLyrics(db, "/gone/missing.mp3");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestHost.idleFor(1000);
        // Nothing starts within the first second.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Another half second, 1500 ms in all, is enough for main to start, so the delay lies
        // between 1000 and 1500 ms.
        TestHost.idleFor(500);

        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(new StorageUtil(app).getPermissionGranted());
        // The splash records app version 10.
        assertEquals(10, new SettingsUtil(app).getAppVersion());
        // Only the row of the missing file is pruned.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "lyrics_table"));
    }

    @Test
    public void deniedAfterRationaleShowsToastAndStays() {
        // Denied plus the rationale flag makes the splash show its explanation dialog.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_EXTERNAL_STORAGE, true);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button is the user refusing again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // 2000 ms is past the 1500 ms a granted launch needs, so a late start of main would still
        // be caught.
        TestHost.idleFor(2000);

        assertEquals("permission denied", ShadowToast.getTextOfLatestToast());
        assertFalse(new StorageUtil(app).getPermissionGranted());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void grantedByHandInSettingsReachesMainOnReturn() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String[] asked = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // Called by hand with a denied result and no rationale flag set, the case of a permanent
        // refusal.
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_DENIED}); // denied for good: no rationale
        Intent settings = shadowOf(splash).getNextStartedActivityForResult().intent;
        // The screen opens the app details settings for a result.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        // Granting before the result models the user turning the permission on in settings.
        shadowOf(app).grantPermissions(asked);
        // The result code is RESULT_CANCELED, yet the splash must check the permission again and
        // go on to main.
        shadowOf(splash).receiveResult(settings, Activity.RESULT_CANCELED, null);
        TestHost.idleFor(1500);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Inserts one lyrics row for the given file path with fixed text.
     */
    private static void insertLyrics(SQLiteDatabase db, String path) {
        ContentValues values = new ContentValues();
        values.put("song_data", path);
        values.put("song_lyrics", "la la");
        db.insert("lyrics_table", null, values);
    }
}
