/*
 * Seeds the database and, when storage permission is granted and nothing is stored yet, a first
 * queue, then builds the pager from the visible tab rows and creates a MediaBrowserCompat for the
 * playback service. The browser connects in onStart, and its callback stores the controller that
 * openNowPlaying reads for the play state. Two receivers, registered in onCreate and unregistered
 * in onDestroy, link the screen to the service: a song-change broadcast refreshes the bar from
 * StorageUtil, and an exit broadcast finishes the activity. onStart also reapplies the stored
 * theme on every return.
 */
package com.lorberen.musicplayer.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.album.AlbumTab;
import com.lorberen.musicplayer.artist.ArtistTab;
import com.lorberen.musicplayer.dbHelpers.DBContract;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.folder.FolderTab;
import com.lorberen.musicplayer.genre.GenreTab;
import com.lorberen.musicplayer.minitracks.MiniTracksTab;
import com.lorberen.musicplayer.mostplay.MostPlayTab;
import com.lorberen.musicplayer.playlist.PlaylistTab;
import com.lorberen.musicplayer.recentadd.RecentAddTab;
import com.lorberen.musicplayer.recentplay.RecentPlayTab;
import com.lorberen.musicplayer.searchsong.SearchSongActivity;
import com.lorberen.musicplayer.service.MediaPlaybackService;
import com.lorberen.musicplayer.songs.Song;
import com.lorberen.musicplayer.songs.SongsTab;
import com.lorberen.musicplayer.util.GetSongListUtil;
import com.lorberen.musicplayer.util.SettingsUtil;
import com.lorberen.musicplayer.util.StorageUtil;

import java.util.ArrayList;

/**
 * Hosts the tabs in a pager, keeps the playback service connected while the app is open and
 * shows the current song in a bar below the tabs. The tab rows, the Favourite playlist and the
 * first queue are seeded here on the first run, because every other screen expects them.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Matched in onActivityResult to tell SleepActivity's result apart from any other.
     */
    private static final int SLEEP_TIMER_REQUEST_CODE = 1005;
    /**
     * Created in onCreate before seedDatabase; every later read of the queue, current song and
     * theme goes through it, so nothing may use it earlier.
     */
    private StorageUtil storageUtil;
    /**
     * Built in onCreate but connected only in onStart; its callback fills mediaControllerCompat.
     */
    private MediaBrowserCompat mMediaBrowserCompat;
    /**
     * Null until the browser connects; openNowPlaying treats null as not playing.
     */
    private MediaControllerCompat mediaControllerCompat;
    /**
     * Both texts are written only by setNowPlayingBar, from the stored current song.
     */
    private TextView txTitleNowPlayingMain;
    private TextView txArtistNowPlayingMain;
    /**
     * Tab ids of the pages, in pager order; titles at the same index.
     */
    private final ArrayList<Integer> tabIds = new ArrayList<>();
    /**
     * Filled together with tabIds in setUpTabs, so a page's title always sits at its fragment's
     * index.
     */
    private final ArrayList<String> tabTitles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // On KitKat and later the status bar is made translucent so the themed background shows
        // behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        Drawable toolbarContainerBG = findViewById(R.id.lnToolbarContainerMain).getBackground();
        // Alpha 30 of 255 leaves the toolbar container's background about 12% opaque, so the theme
        // background shows through.
        if (toolbarContainerBG != null) toolbarContainerBG.setAlpha(30);

        storageUtil = new StorageUtil(getApplicationContext());
        // Must run before setUpTabs, which reads the tab rows this may insert; on a fresh install
        // the tab table is empty and the pager would have no pages.
        seedDatabase();
        // Tabs, the widget and Now Playing read the stored queue and current song without a null
        // check, so a fresh install gets one before any tab is built.
        if (storageUtil.getPermissionGranted()
                && (storageUtil.getQueue() == null || storageUtil.getCurrentSong() == null)) {
            // Runs only with the permission flag set; otherwise the queue stays unset and this
            // check repeats on a later start.
            seedQueue();
        }

        txTitleNowPlayingMain = findViewById(R.id.txTitleNowPlayingMain);
        txArtistNowPlayingMain = findViewById(R.id.txArtistNowPlayingMain);
        // A tap opens Now Playing only when a song and queue are stored, as checked in
        // openNowPlaying.
        findViewById(R.id.relNowPlayingMain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNowPlaying();
            }
        });
        setUpTabs();

        // The launch intent's extras go to the service as root hints; connect() itself waits for
        // onStart.
        mMediaBrowserCompat = new MediaBrowserCompat(this, new ComponentName(this, MediaPlaybackService.class),
                mMediaBrowserCompatConnectionCallback, getIntent().getExtras());
        // Registered here rather than in onStart, so the bar is also updated while the activity is
        // stopped; onStart refreshes it anyway.
        registerReceiver(songChangeReceiver, new IntentFilter("com.lorberen.musicplayer.service.BROADCAST_SONG_CHANGE_ACTION"));
        registerReceiver(exitAppBroadcastReceiver, new IntentFilter("com.lorberen.musicplayer.service.BROADCAST_EXIT_APP"));
    }

    /**
     * Inserts the ten tab rows (titles from tab_title_list, all visible, in id order) and the
     * Favourite playlist with _id 1 when they are missing. PlaylistTab and PlayListActivity skip
     * _id 1 as the favourite list, and CustomizeTabsActivity only updates the tab rows.
     */
    private void seedDatabase() {
        // A writable handle because this may insert; the count checks make each insert happen only
        // while its table is empty, not on every start.
        SQLiteDatabase db = DBHelper.getInstance(getApplicationContext()).getWritableDatabase();
        String[] titles = getResources().getStringArray(R.array.tab_title_list);
        // Ids run 0 to titles.length - 1, with sort order equal to the id; for ten titles that is
        // ids 0 to 9, each matched by a case in getTabFragment.
        if (DatabaseUtils.queryNumEntries(db, DBContract.TabListTable.TABLE_NAME) == 0) {
            for (int i = 0; i < titles.length; i++) {
                ContentValues values = new ContentValues();
                values.put(DBContract.TabListTable._ID, i);
                values.put(DBContract.TabListTable.COLUMN_SORT_ORDER, i);
                values.put(DBContract.TabListTable.COLUMN_TAB_TITLE, titles[i]);
                values.put(DBContract.TabListTable.COLUMN_VISIBILITY, 1);
                db.insert(DBContract.TabListTable.TABLE_NAME, null, values);
            }
        }
        // The check covers the whole table, so any existing playlist row skips this insert.
        if (DatabaseUtils.queryNumEntries(db, DBContract.PlaylistTable.TABLE_NAME) == 0) {
            ContentValues values = new ContentValues();
            values.put(DBContract.PlaylistTable._ID, 1);
            values.put(DBContract.PlaylistTable.COLUMN_SORT_ORDER, 0);
            values.put(DBContract.PlaylistTable.COLUMN_PLAYLIST_NAME, getString(R.string.favourite));
            db.insert(DBContract.PlaylistTable.TABLE_NAME, null, values);
        }
    }

    /**
     * The same fallback as the service's resetActiveSong: all songs, else the mini tracks, with
     * the first one as the current song.
     */
    private void seedQueue() {
        // Both calls ask for the list sorted by title ascending, so the first song of the queue is
        // the first title in that order.
        ArrayList<Song> songList = new GetSongListUtil().getSongListUtil(getApplicationContext(), 0, "Songs", "0", "title", "ASC");
        if (songList == null || songList.size() == 0) {
            songList = new GetSongListUtil().getSongListUtil(getApplicationContext(), 5, "Mini Tracks", null, "title", "ASC");
        }
        // When both lists are empty nothing is stored, so the null check in onCreate tries again
        // on the next start.
        if (songList != null && songList.size() > 0) {
            storageUtil.setQueue(songList);
            // Index 0 paired with that song's path marks the first song as current.
            storageUtil.setCurrentSongIndex(0, songList.get(0).getData());
            storageUtil.setSongsAvailability(true);
        }
    }

    /**
     * Builds the pages from tab_layout_table in sort order, visible rows only, and opens the
     * home tab. Changes made in CustomizeTabsActivity show on the next start.
     */
    private void setUpTabs() {
        SQLiteDatabase db = DBHelper.getInstance(getApplicationContext()).getReadableDatabase();
        // Only rows with visibility 1, in sort order, so a hidden tab gets no page and the pager
        // order follows COLUMN_SORT_ORDER.
        Cursor cursor = db.query(DBContract.TabListTable.TABLE_NAME, null,
                DBContract.TabListTable.COLUMN_VISIBILITY + " = ?", new String[]{"1"},
                null, null, DBContract.TabListTable.COLUMN_SORT_ORDER + " ASC");
        while (cursor.moveToNext()) {
            int tabId = cursor.getInt(cursor.getColumnIndex(DBContract.TabListTable._ID));
            // A fragment is built here just to test the id; rows with unknown ids are dropped, so
            // getItem never gets an id that yields null.
            if (getTabFragment(tabId) != null) {
                tabIds.add(tabId);
                tabTitles.add(cursor.getString(cursor.getColumnIndex(DBContract.TabListTable.COLUMN_TAB_TITLE)));
            }
        }
        cursor.close();

        ViewPager viewPagerMain = findViewById(R.id.viewPagerMain);
        viewPagerMain.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        // indexOf gives -1 when the home tab is hidden or unknown, and Math.max turns that into
        // page 0. For example, ids [2, 3, 1] with home id 1 give page 2, and home id 5 gives -1,
        // so page 0.
        int homeTabPosition = tabIds.indexOf(new SettingsUtil(getApplicationContext()).getHomeTabId());
        viewPagerMain.setCurrentItem(Math.max(homeTabPosition, 0));
    }

    /**
     * Tab id to page, the ids of CustomizeTabsActivity's icon table. Null for an id this build
     * has no tab for.
     */
    private Fragment getTabFragment(int tabId) {
        switch (tabId) {
            case 2: return new SongsTab();
            case 6: return new MiniTracksTab();
            case 9: return new RecentAddTab();
            case 7: return new RecentPlayTab();
            case 8: return new MostPlayTab();
            case 3: return new AlbumTab();
            case 4: return new ArtistTab();
            case 5: return new GenreTab();
            case 0: return new FolderTab();
            case 1: return new PlaylistTab();
            default:
                return null;
        }
    }

    /**
     * Pages come from tabIds, which only setUpTabs fills, once, before setAdapter, so the adapter
     * never needs notifyDataSetChanged.
     */
    private class TabPagerAdapter extends FragmentStatePagerAdapter {
        TabPagerAdapter(FragmentManager fm) {
            // Only the visible page is resumed; the state adapter may destroy off-screen fragments
            // and keep only their saved state.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment; the pager keeps and restores the ones it has.
            return getTabFragment(tabIds.get(position));
        }

        @Override
        public int getCount() {
            return tabIds.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The tabs add their own items to this menu; these two are reached from nowhere else.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_item_search_main) {
            startActivity(new Intent(this, SearchSongActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_item_sleep_main) {
            // Started for result so the chosen minutes come back through onActivityResult.
            startActivityForResult(new Intent(this, SleepActivity.class), SLEEP_TIMER_REQUEST_CODE);
            return true;
        }
        // Other items, including those the tabs add, go on to the framework and the fragments.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forwards SleepActivity's minutes to the service's timer. SleepActivity returns 0 for cancel,
     * while the service takes -1 as "no timer" and would end the app at once on 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result with no data leaves the service's timer as it is.
        if (requestCode == SLEEP_TIMER_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            // A missing extra reads as 0 and is then sent as -1.
            int sleepTime = data.getIntExtra(SleepActivity.SLEEP_TIME, 0);
            Intent intent = new Intent("com.lorberen.musicplayer.activity.BROADCAST_SLEEP_TIMER");
            intent.putExtra("com.lorberen.musicplayer.activity.SLEEP_TIME", sleepTime == 0 ? -1 : sleepTime);
            // Sent as a broadcast; the action and extra key strings must match what the service
            // listens for.
            sendBroadcast(intent);
        }
    }

    /**
     * With no stored song the bar keeps its previous text.
     */
    private void setNowPlayingBar() {
        Song song = storageUtil.getCurrentSong();
        if (song != null) {
            txTitleNowPlayingMain.setText(song.getTitle());
            txArtistNowPlayingMain.setText(song.getArtist());
        }
    }

    /**
     * Now Playing gets the session's play state so its play/pause icon is right before its own
     * controller connects. It reads the stored song and queue without a null check, so nothing
     * opens without them.
     */
    private void openNowPlaying() {
        if (storageUtil.getCurrentSong() == null || storageUtil.getQueue() == null) {
            return;
        }
        // Each check stops a controller that is not yet connected, or a missing state, from
        // throwing; both read as not playing.
        boolean isPlaying = mediaControllerCompat != null && mediaControllerCompat.getPlaybackState() != null
                && mediaControllerCompat.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING;
        Intent nowPlayingIntent = new Intent(this, NowPlayingActivity.class);
        nowPlayingIntent.putExtra(NowPlayingActivity.IS_PLAYING, isPlaying);
        startActivity(nowPlayingIntent);
    }

    private final MediaBrowserCompat.ConnectionCallback mMediaBrowserCompatConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            super.onConnected();
            Log.d(TAG, "onConnected: ");
            try {
                // Registering the controller with the activity lets code holding this activity
                // fetch it through MediaControllerCompat.getMediaController.
                mediaControllerCompat = new MediaControllerCompat(MainActivity.this, mMediaBrowserCompat.getSessionToken());
                MediaControllerCompat.setMediaController(MainActivity.this, mediaControllerCompat);
            } catch (RemoteException e) {
                // If the token cannot be used, the controller stays null and the play state reads
                // as not playing.
                e.printStackTrace();
            }
        }

        @Override
        public void onConnectionFailed() {
            super.onConnectionFailed();
            try {
                // Retries at once after a failure; connect throws IllegalStateException unless the
                // browser is disconnected, which the catch absorbs.
                if (mMediaBrowserCompat != null && !mMediaBrowserCompat.isConnected())
                    mMediaBrowserCompat.connect();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    };

    private final BroadcastReceiver songChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the song from storage, not from the intent, so the broadcast needs no extras.
            setNowPlayingBar();
        }
    };

    private final BroadcastReceiver exitAppBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // finish() leads to onDestroy, which unregisters this receiver and disconnects the
            // browser.
            MainActivity.this.finish();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Applied in onStart so a theme picked in ThemeActivity shows on return.
        setActivityTheme();
        setNowPlayingBar();
        try {
            // onStart runs on every return to the screen; the isConnected check avoids a second
            // connect, and the catch covers a connect still in progress.
            if (mMediaBrowserCompat != null && !mMediaBrowserCompat.isConnected()) {
                mMediaBrowserCompat.connect();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registrations in onCreate; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(songChangeReceiver);
        unregisterReceiver(exitAppBroadcastReceiver);
        try {
            if (mMediaBrowserCompat != null && mMediaBrowserCompat.isConnected()) {
                mMediaBrowserCompat.disconnect();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Theme 1 uses the stored custom image, 2 a solid color, and 6 a drawable. Any other value,
     * including 0, uses the stored two-color gradient (as in SettingsActivity).
     */
    private void setActivityTheme() {
        LinearLayout lnLayoutRootMain = findViewById(R.id.ln_layout_root_main_activity);
        switch (storageUtil.getSelectedTheme()) {
            case 1:
                Bitmap bitmap = getCustomImage();
                // A missing or undecodable image leaves the previous background in place.
                if (bitmap != null) lnLayoutRootMain.setBackground(new BitmapDrawable(getResources(), bitmap));
                break;
            case 2:
                lnLayoutRootMain.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark2));
                break;
            case 6:
                try {
                    lnLayoutRootMain.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg6));
                } catch (Resources.NotFoundException e) {
                    // When the drawable is missing, the stored choice falls back to 0 and the
                    // method runs again into the gradient branch, so it recurses at most once.
                    storageUtil.setSelectedTheme(0);
                    setActivityTheme();
                }
                break;
            default:
                // Both stored colors must be strings Color.parseColor accepts, such as #RRGGBB;
                // anything else throws.
                int[] colors = {Color.parseColor(storageUtil.getColor1()), Color.parseColor(storageUtil.getColor2())};
                GradientDrawable gradientDrawable = new GradientDrawable(getGradientOrientation(storageUtil.getGradientStyle()), colors);
                gradientDrawable.setCornerRadius(0f);
                lnLayoutRootMain.setBackground(gradientDrawable);
                break;
        }
    }

    /**
     * Style 5, and any other unlisted value, falls through to TR_BL in the default branch.
     */
    private GradientDrawable.Orientation getGradientOrientation(int styleGradient) {
        switch (styleGradient) {
            case 0: return GradientDrawable.Orientation.LEFT_RIGHT;
            case 1: return GradientDrawable.Orientation.RIGHT_LEFT;
            case 2: return GradientDrawable.Orientation.TOP_BOTTOM;
            case 3: return GradientDrawable.Orientation.BOTTOM_TOP;
            case 4: return GradientDrawable.Orientation.BL_TR;
            case 6: return GradientDrawable.Orientation.BR_TL;
            case 7: return GradientDrawable.Orientation.TL_BR;
            default: return GradientDrawable.Orientation.TR_BL;
        }
    }

    /**
     * The "image" blob of the first custom_theme row, decoded; null when there is none.
     */
    private Bitmap getCustomImage() {
        SQLiteDatabase db = DBHelper.getInstance(getApplicationContext()).getReadableDatabase();
        byte[] imageInByte = null;
        // No selection or order, so with several rows the first one the query returns is used.
        Cursor cursor = db.query(DBContract.CustomThemeImageTable.TABLE_NAME, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            imageInByte = cursor.getBlob(cursor.getColumnIndex(DBContract.CustomThemeImageTable.COLUMN_IMAGE));
        }
        cursor.close();
        // decodeByteArray returns null for bytes it cannot decode, and setActivityTheme treats
        // that like having no image.
        return imageInByte == null ? null : BitmapFactory.decodeByteArray(imageInByte, 0, imageInByte.length);
    }
}
