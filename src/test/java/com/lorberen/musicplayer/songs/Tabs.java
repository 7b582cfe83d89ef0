/*
 * Static helpers that drive MainActivity as a user would: switch the pager to a tab, tap rows,
 * open a row's action menu and click menu items. Each action is followed by TestHost.idle, so
 * queued work settles before the caller reads anything back. The read-back helpers return row
 * titles, highlight colours, the queue from StorageUtil and play counts from the DBHelper
 * database. row, from the other Tabs class, yields the view of a list row.
 */
package com.lorberen.musicplayer.songs;

import static com.lorberen.musicplayer.Tabs.row;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.DatabaseUtils;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.TestHost;
import com.lorberen.musicplayer.activity.MainActivity;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.util.StorageUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Drives MainActivity's tabs as a user would, for the tab and search tests. */
public final class Tabs {
    private Tabs() {
    }

    /** Starts the app's main screen; the service comes up once, after the first queue is stored. */
    public static MainActivity startMain() {
        // Marks permission as granted in StorageUtil before the activity exists, so the screen
        // starts with it already set.
        new StorageUtil(RuntimeEnvironment.getApplication()).setPermissionGranted(true);
        return TestHost.startMain().get();
    }

    /** Swipes the pager to the tab with this title and returns its list. */
    public static RecyclerView tab(MainActivity main, String title, int listId) {
        ViewPager pager = main.findViewById(R.id.viewPagerMain);
        // Every page is checked: with no match the pager stays where it is, and a repeated title
        // ends on its last page.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (title.equals(pager.getAdapter().getPageTitle(i))) {
                // false jumps straight to the page without a smooth scroll.
                pager.setCurrentItem(i, false);
            }
        }
        TestHost.idle();
        // Looked up on the whole activity, so it returns null if that tab's list is not in the
        // view tree.
        return main.findViewById(listId);
    }

    public static void tapRow(RecyclerView rv, int position) {
        row(rv, position).performClick();
        TestHost.idle();
    }

    /** Opens the row's action menu and picks one item of song_action_layout (0: none). */
    public static Dialog action(RecyclerView rv, int position, int itemId) {
        // The row's action icon opens the menu dialog, which is then the latest dialog.
        row(rv, position).findViewById(R.id.imgActionSongObject).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (itemId != 0) {
            dialog.findViewById(itemId).performClick();
            TestHost.idle();
        }
        return dialog;
    }

    public static List<String> titles(RecyclerView rv) {
        List<String> titles = new ArrayList<>();
        // Titles are read off the row views, so they follow the on-screen order.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(rv, i).findViewById(R.id.txTitleSongObject)).getText().toString());
        }
        return titles;
    }

    public static boolean isHighlighted(RecyclerView rv, int position) {
        // Rows are CardViews, and a highlighted row has colorPrimaryDark2 as its card background.
        CardView card = (CardView) row(rv, position);
        return card.getCardBackgroundColor().getDefaultColor()
                == RuntimeEnvironment.getApplication().getColor(R.color.colorPrimaryDark2);
    }

    public static List<String> queueTitles() {
        List<String> titles = new ArrayList<>();
        // The stored queue, not any on-screen list.
        for (Song song : new StorageUtil(RuntimeEnvironment.getApplication()).getQueue()) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    public static long playCount(String title) {
        // Counts are looked up by title; a title with no row makes longForQuery throw
        // SQLiteDoneException rather than return 0.
        return DatabaseUtils.longForQuery(DBHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase(),
                "SELECT play_count FROM most_played_table WHERE song_title = ?", new String[]{title});
    }

    public static void menu(MainActivity main, int itemId) {
        // Clicks the item through Robolectric's activity shadow, as if it were chosen from the
        // options menu.
        shadowOf(main).clickMenuItem(itemId);
        TestHost.idle();
    }
}
