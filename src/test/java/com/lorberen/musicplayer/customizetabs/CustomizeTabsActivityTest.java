/*
 * Drives the tab customization screen under Robolectric and checks what it writes to
 * tab_layout_table and to the home-tab setting. Each test first lets MainActivity seed the table,
 * then opens CustomizeTabsActivity and acts on its rows. The database is read only after the
 * activity is paused and stopped, so each assertion covers whatever the screen has saved by the
 * time it leaves the foreground. The first test then starts MainActivity again to confirm that its
 * pager is built from the saved order, visibility and home tab.
 */
package com.lorberen.musicplayer.customizetabs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.TestHost;
import com.lorberen.musicplayer.activity.MainActivity;
import com.lorberen.musicplayer.activity.SettingsActivity;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.util.SettingsUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CustomizeTabsActivityTest {

    @After
    public void tearDown() {
        // Only the first test sets this property; clearing it returns the other tests to
        // Robolectric's default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void orderVisibilityAndHomeTabAreSavedOnLeaving() throws Exception {
        // As on a phone, a spinner reports its selection after layout, not inside setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Application app = RuntimeEnvironment.getApplication();
        TestHost.install();
        Robolectric.buildActivity(MainActivity.class).create(); // seeds tab_layout_table
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The screen is opened from the settings entry rather than built directly, so it runs from
        // the same launch intent a user would start; the next statement takes that intent from the
        // shadow application.
        settings.findViewById(R.id.lnSettingsCustomizeTabs).performClick();
        ActivityController<CustomizeTabsActivity> controller = Robolectric
                .buildActivity(CustomizeTabsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        CustomizeTabsActivity tabs = controller.get();
        RecyclerView list = tabs.findViewById(R.id.recyclerViewTabOrder);
        // Ten tabs are seeded, with Folders first; all later row positions refer to this seeded
        // order.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("Folders", ((TextView) row(list, 0).findViewById(R.id.txTitleCustomTitleObject)).getText());

        // The test expects the Songs row, unlike the rows it taps next, to start with its checkbox
        // disabled.
        assertFalse(row(list, 2).findViewById(R.id.checkboxCustomTabObject).isEnabled()); // Songs
        row(list, 3).findViewById(R.id.cardViewCustomTabObject).performClick(); // hide Albums
        row(list, 5).findViewById(R.id.cardViewCustomTabObject).performClick(); // hide Genres
        // A drag of Folders over Playlists: ItemTouchHelper calls its callback's onMove.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0)))
                .onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        Spinner spinner = tabs.findViewById(R.id.spinnerCustomizeTabs);
        // Position 2 is the home tab before any change; position 3 is Albums, which matches the
        // home id 3 checked after saving.
        assertEquals(2, spinner.getSelectedItemPosition());
        spinner.setSelection(3); // Albums becomes home, so it is kept visible
        // With real spinner selection, the listener fires only after a layout pass, and idling the
        // looper lets that pass run.
        TestHost.idle();

        tabs.onBackPressed();
        assertEquals("you may need to restart the app", ShadowToast.getTextOfLatestToast());
        // The database is read only after pause and stop, so the checks below cover what the
        // screen saved by then, not during the clicks.
        controller.pause().stop();

        assertEquals(3, new SettingsUtil(app).getHomeTabId());
        Cursor c = DBHelper.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT _id, visibility FROM tab_layout_table ORDER BY sort_order", null);
        // Rows are copied by cursor position in sort_order, so index i of each array is the i-th
        // tab in the saved order.
        int[] ids = new int[c.getCount()];
        int[] visible = new int[c.getCount()];
        while (c.moveToNext()) {
            ids[c.getPosition()] = c.getInt(0);
            visible[c.getPosition()] = c.getInt(1);
        }
        c.close();
        // The drag puts Folders (0) after Playlists (1). Index 3, Albums, is still visible
        // although it was hidden, because it is home; index 5, Genres, stays hidden.
        assertArrayEquals(new int[]{1, 0, 2, 3, 4, 5, 6, 7, 8, 9}, ids);
        assertArrayEquals(new int[]{1, 1, 1, 1, 1, 0, 1, 1, 1, 1}, visible);

        // MainActivity builds its pages from the saved rows on its next start.
        ViewPager pager = Robolectric.buildActivity(MainActivity.class).create().get().findViewById(R.id.viewPagerMain);
        // Nine pages are the ten tabs minus the hidden Genres, and the pager opens on the saved
        // home tab, Albums.
        assertEquals(9, pager.getAdapter().getCount());
        assertEquals("Playlists", pager.getAdapter().getPageTitle(0));
        assertEquals("Albums", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }

    @Test
    public void tappingTheSongsCardKeepsTheSongsTabVisible() {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.install();
        Robolectric.buildActivity(MainActivity.class).create(); // seeds tab_layout_table
        new SettingsUtil(app).setHomeTabId(3); // Albums is home, so saving does not keep Songs shown
        ActivityController<CustomizeTabsActivity> controller = Robolectric.buildActivity(CustomizeTabsActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recyclerViewTabOrder);
        // Tapping the card of the Songs row, position 2, is expected to leave its visibility at 1
        // once the screen has saved.
        row(list, 2).findViewById(R.id.cardViewCustomTabObject).performClick();
        controller.pause().stop();
        Cursor c = DBHelper.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT visibility FROM tab_layout_table WHERE _id = 2", null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
    }

    /** The Songs row's holder, recycled for the Albums row, has its checkbox enabled again. */
    @Test
    public void aRecycledSongsHolderIsEnabledForItsNewTab() {
        TestHost.install();
        Robolectric.buildActivity(MainActivity.class).create(); // seeds tab_layout_table
        RecyclerView list = Robolectric.buildActivity(CustomizeTabsActivity.class).setup().get()
                .findViewById(R.id.recyclerViewTabOrder);
        RecyclerView.ViewHolder songs = list.findViewHolderForAdapterPosition(2);
        // Binding the Songs holder directly to position 3 reproduces a recycle without a scroll.
        list.getAdapter().bindViewHolder(songs, 3);
        assertTrue(songs.itemView.findViewById(R.id.checkboxCustomTabObject).isEnabled());
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so
     * callers pass only positions that are on screen.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
