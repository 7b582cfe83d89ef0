package com.lorberen.musicplayer;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorberen.musicplayer.activity.MainActivity;
import com.lorberen.musicplayer.songs.Song;
import com.lorberen.musicplayer.util.StorageUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The way to a tab for tests: MainActivity as the user starts it, then the tab's page. */
public final class Tabs {
    private Tabs() {
    }

    /** TestHost.install and the permission flag SplashActivity stores. */
    public static void install() {
        TestHost.install();
        new StorageUtil(RuntimeEnvironment.getApplication()).setPermissionGranted(true);
    }

    /** Swipes the pager to the page titled title and returns its (resumed) fragment. */
    public static <T extends Fragment> T open(MainActivity main, String title, Class<T> cls) {
        ViewPager pager = main.findViewById(R.id.viewPagerMain);
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.contentEquals(adapter.getPageTitle(i))) {
                pager.setCurrentItem(i, false);
            }
        }
        TestHost.idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment) && fragment.isResumed()) {
                return cls.cast(fragment);
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** The row view at position of the tab's list, laid out. */
    public static View row(Fragment tab, int listId, int position) {
        return row((RecyclerView) tab.requireView().findViewById(listId), position);
    }

    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the row's action icon, then the dialog entry; returns the dialog. */
    public static Dialog act(View row, int actionId, int entryId) {
        row.findViewById(actionId).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(entryId).performClick();
        TestHost.idle();
        return dialog;
    }

    public static List<String> pathsOf(List<Song> songs) {
        List<String> paths = new ArrayList<>();
        for (Song song : songs) {
            paths.add(song.getData());
        }
        return paths;
    }
}
