/*
 * Clicks rows and switches on the settings screen and checks what each leaves behind: boolean
 * flags in the STORAGE_SETTINGS preferences file, or activities started with mail, share and store
 * intents. The rate row is tried twice, first under Robolectric's default of starting any intent,
 * then with activity checking on, so an unresolved store link must fall back to the web page.
 */
package com.lorberen.musicplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lorberen.musicplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built in a field initializer, so JUnit's new instance per test gives each test a freshly
     * set-up screen.
     */
    private final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    @Test
    public void rowsAndSwitchesStoreTheirFlags() {
        // Defaults: rotate true, album true, artist false, genre true.
        settings.findViewById(R.id.relRotateDiskSettings).performClick();
        // The rotate row answers with a toast besides flipping its flag.
        assertEquals("rel rotate disk", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.relAlbumGridSettings).performClick();
        settings.findViewById(R.id.relArtistGridSettings).performClick();
        settings.findViewById(R.id.switchGenreGridSettings).performClick();

        SharedPreferences prefs = app.getSharedPreferences("com.lorberen.musicplayer.util.STORAGE_SETTINGS", 0);
        // Each default passed here is the opposite of the expected value, so a missing key fails
        // too; e.g. rotate defaults to true and must now be stored false.
        assertFalse(prefs.getBoolean("com.lorberen.musicplayer.util.ROTATE_STYLE", true));
        assertFalse(prefs.getBoolean("com.lorberen.musicplayer.util.ALBUM_STYLE", true));
        assertTrue(prefs.getBoolean("com.lorberen.musicplayer.util.ARTIST_STYLE", false));
        assertFalse(prefs.getBoolean("com.lorberen.musicplayer.util.GENRE_STYLE", true));
    }

    @Test
    public void feedbackShareAndRateStartTheirIntents() {
        settings.findViewById(R.id.lnSettingsFeedback).performClick();
        // Feedback starts a chooser; the mail intent is the one wrapped in its EXTRA_INTENT.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("feedback@player-support.example", mail.getData().getSchemeSpecificPart());

        settings.findViewById(R.id.lnSettingsShare).performClick();
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the end of the share text is checked, the store page link, so the wording before it
        // may vary.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=com.lorberen.musicplayer"));

        settings.findViewById(R.id.relRateAppSettings).performClick();
        // Without activity checking the market link is started as it is.
        assertEquals("market://details?id=com.lorberen.musicplayer",
                shadowOf(app).getNextStartedActivity().getData().toString());

        // No store app: the market link is not resolved and the web page opens instead.
        shadowOf(app).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=com.lorberen.musicplayer";
        // A fake browser entry makes the web intent resolve while the market link still does not.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        settings.findViewById(R.id.relRateAppSettings).performClick();
        assertEquals(web, shadowOf(app).getNextStartedActivity().getData().toString());
    }
}
