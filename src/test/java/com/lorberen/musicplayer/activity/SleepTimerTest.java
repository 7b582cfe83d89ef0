/*
 * Follows the sleep timer from the main screen's menu item through the sleep screen and its result
 * back into the main screen, then runs the clock with TestHost.idleFor to see when screens finish.
 * setUp installs the test host, marks storage permission as granted and adds one 60-second song
 * before main starts. setTimer walks the user's path and passes the sleep screen's result to main
 * with receiveResult, then idles so main can hand the time on.
 */
package com.lorberen.musicplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The sleep timer from MainActivity's menu through SleepActivity to the service. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
    /**
     * Milliseconds in a minute, for idleFor.
     */
    private static final long MINUTE = 60_000;
    private MainActivity main;

    @Before
    public void setUp() {
        TestHost.install();
        new StorageUtil(RuntimeEnvironment.getApplication()).setPermissionGranted(true);
        TestHost.addSong("Alpha", "A", "Album", null, 60000);
        main = TestHost.startMain().get();
    }

    @Test
    public void tenMinutesCloseEveryScreen() {
        setTimer(R.id.rb10Minutes);
        // A second sleep screen opened after the timer was set must close too.
        SleepActivity otherScreen = Robolectric.buildActivity(SleepActivity.class).setup().get();
        // At nine minutes the ten-minute timer has not fired yet.
        TestHost.idleFor(9 * MINUTE);
        assertFalse(main.isFinishing());
        // At eleven minutes it has, and both open screens are finishing.
        TestHost.idleFor(2 * MINUTE);
        assertTrue(main.isFinishing());
        assertTrue(otherScreen.isFinishing());
    }

    @Test
    public void cancelStopsTheRunningTimer() {
        setTimer(R.id.rb10Minutes);
        // Cancel returns 0, which reaches the service as -1; 0 minutes would close the app at once.
        setTimer(R.id.rbCancelSleep);
        // Running past the old ten-minute mark shows the cancelled timer left nothing pending.
        TestHost.idleFor(11 * MINUTE);
        assertFalse(main.isFinishing());
    }

    @Test
    public void pickedTimeIsReadAsMinutes() {
        SleepActivity sleep = Robolectric.buildActivity(SleepActivity.class).setup().get();
        sleep.findViewById(R.id.rbManualTime).performClick();
        TestHost.idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // One hour thirty, which the screen must turn into minutes.
        picker.updateTime(1, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Sleep in 1 hour, 30 minutes",
                ((TextView) sleep.findViewById(R.id.txManualTimeSleep)).getText().toString());
        // Going back is how the sleep screen returns its result.
        sleep.onBackPressed();
        // 1 × 60 + 30 = 90; the default of 0 would fail the assert.
        assertEquals(90, shadowOf(sleep).getResultIntent().getIntExtra(SleepActivity.SLEEP_TIME, 0));
    }

    /** Opens Sleep timer from the menu, taps the option, goes back and hands the result to main. */
    private void setTimer(int option) {
        shadowOf(main).clickMenuItem(R.id.menu_item_sleep_main);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Main must have started the sleep screen for a result, not some other screen.
        assertEquals(SleepActivity.class.getName(), started.intent.getComponent().getClassName());
        // Built from main's own intent, so it runs as if launched from main.
        SleepActivity sleep = Robolectric.buildActivity(SleepActivity.class, started.intent).setup().get();
        sleep.findViewById(option).performClick();
        sleep.onBackPressed();
        ShadowActivity result = shadowOf(sleep);
        // Going back sets RESULT_OK together with the chosen minutes.
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        shadowOf(main).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
        // Lets main's handling of the result reach the service before the clock is run.
        TestHost.idle();
    }

    @Test
    public void aChosenDelaySurvivesRotation() {
        ActivityController<SleepActivity> sleep = Robolectric.buildActivity(SleepActivity.class).setup();
        sleep.get().findViewById(R.id.rb20Minutes).performClick();
        // Recreating plays a rotation; the 20-minute choice must still come back in the result.
        sleep.recreate();
        sleep.get().onBackPressed();
        assertEquals(20, shadowOf(sleep.get()).getResultIntent().getIntExtra(SleepActivity.SLEEP_TIME, 0));
    }
}
