/*
 * Starts the app the way a user does, from its splash screen, on an emulated device holding three
 * songs, and prints the main screen's tab titles, the song rows the list lays out and the
 * now-playing bar's title and artist. TestHost sets up the media library before any screen opens.
 * The splash screen's start of MainActivity is only recorded, so the test builds that activity
 * itself from the recorded intent. Nothing is asserted.
 */
package com.lorberen.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorberen.musicplayer.activity.MainActivity;
import com.lorberen.musicplayer.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: launches the app from SplashActivity on a phone with a few songs
 * and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Must run before addSong, because install clears the duration map that addSong fills.
        TestHost.install();
        // 120000 bytes of 8 kHz 8-bit audio give (120000 - 44) / 8 = 14994 ms; the next two songs
        // give 11994 ms and 2494 ms, and the null genre puts the last one in no genre.
        TestHost.addSong("Morning Light", "The Example Band", "First Album", "Pop", 120000);
        TestHost.addSong("Night Drive", "The Example Band", "First Album", "Rock", 96000);
        TestHost.addSong("Short Jingle", "Someone", "Jingles", null, 20000);

        Robolectric.buildActivity(SplashActivity.class).setup();
        // Moves the paused clock on 1.5 s so that what the splash screen posted for that span
        // runs.
        TestHost.idleFor(1500);
        Intent intent = shadowOf(app).getNextStartedActivity();
        MainActivity main = TestHost.startMain(intent).get();

        PagerAdapter tabs = ((ViewPager) main.findViewById(R.id.viewPagerMain)).getAdapter();
        StringBuilder shown = new StringBuilder("Main screen tabs:");
        for (int i = 0; i < tabs.getCount(); i++) {
            shown.append(" [").append(tabs.getPageTitle(i)).append(']');
        }
        RecyclerView songs = main.findViewById(R.id.recyclerViewSongList);
        // An exact 1080 x 1920 measure and layout makes the list bind its rows; getChildCount then
        // counts only the rows that fit, not every song.
        songs.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        songs.layout(0, 0, 1080, 1920);
        shown.append("\nSongs tab:");
        for (int i = 0; i < songs.getChildCount(); i++) {
            shown.append("\n  ").append(((TextView) songs.getChildAt(i).findViewById(R.id.txTitleSongObject)).getText());
        }
        shown.append("\nNow playing: ")
                .append(((TextView) main.findViewById(R.id.txTitleNowPlayingMain)).getText())
                .append(" - ")
                .append(((TextView) main.findViewById(R.id.txArtistNowPlayingMain)).getText());
        System.out.println(shown);
    }
}
