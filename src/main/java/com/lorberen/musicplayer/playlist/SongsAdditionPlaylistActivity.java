/*
 * Lets the user choose which device songs belong to one named playlist, whose name comes from the
 * CATEGORY intent extra. On creation it reads audio files from the media store, marks those
 * already in the playlist, and shows them in a searchable checkbox list. Ticking a row only flips
 * the song's current flag in memory. Saving happens through the save image, or by answering Yes
 * when leaving with pending changes. It compares each song's current and original flags, then
 * inserts or deletes rows in playlist_songs_table. The background follows a stored theme
 * selection, and an app-wide exit broadcast closes the screen.
 */
package com.lorberen.musicplayer.playlist;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.util.FormatSongTitleUtil;
import com.lorberen.musicplayer.util.GetSongDataList;
import com.lorberen.musicplayer.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;

public class SongsAdditionPlaylistActivity extends AppCompatActivity{

    private static final String TAG = "SongsAdditionPlaylistAc";
    /**
     * Assigned only inside onCreate's CATEGORY branch. setActivityTheme reads it from onStart,
     * which runs after onCreate.
     */
    private StorageUtil storageUtil;
    /**
     * Playlist name, stored as playlist_name in every inserted row and matched on delete.
     */
    private String category = "";
    /**
     * The same list object the adapter displays, so search filtering shrinks it to the matching
     * rows and adapter positions index it directly.
     */
    private ArrayList<SongAddition> searchSongList;
    private SongsAdditionAdapter adapterSongsAdditionPlaylist;
    /**
     * Hidden while the search action is expanded.
     */
    private ImageView imgSaveSongAdditionPlaylist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_songs_addition_playlist);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            //noinspection deprecation
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        Intent intent = getIntent();
        // All setup, including the list, the receiver and the storage helper, happens only when
        // the launching intent names a playlist.
        if (intent.hasExtra("com.lorberen.musicplayer.playlist.CATEGORY")){
            category = intent.getStringExtra("com.lorberen.musicplayer.playlist.CATEGORY");
            storageUtil = new StorageUtil(getApplicationContext());
            ActionBar actionbar = getSupportActionBar();
            if (actionbar != null) {
                actionbar.setDisplayHomeAsUpEnabled(true);
                actionbar.setDefaultDisplayHomeAsUpEnabled(true);
                setTitle(category);
            }

            LinearLayout lnToolbarHolderPlaylistSongs = findViewById(R.id.lnToolbarHolderPlaylistSongs);
            Drawable layoutDrawable = lnToolbarHolderPlaylistSongs.getBackground();
            if (layoutDrawable != null) {
                // Alpha runs from 0 to 255, so 30 leaves the toolbar background at about 12%
                // opacity.
                layoutDrawable.setAlpha(30);
            }
            initWidget();
            // onDestroy unregisters unconditionally, and the IllegalArgumentException from
            // unregistering a receiver that was never registered is caught there.
            registerExitBroadcastReceiver();

        }
    }

    private void initWidget() {
        searchSongList = new ArrayList<>();
        // Fills searchSongList from the media store. It must run before setAdapter, which wraps
        // this list.
        getSongList();

        if (searchSongList == null) {
            finish();
        }

        // finish() only schedules closing, so the remaining setup still runs, on an empty list.
        if (searchSongList.size() <= 0) {
            Toast.makeText(SongsAdditionPlaylistActivity.this, "no songs", Toast.LENGTH_SHORT).show();
            finish();
        }
        setAdapter();
        imgSaveSongAdditionPlaylist = findViewById(R.id.imgSaveSongAdditionPlaylist);
        imgSaveSongAdditionPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePlaylist();
            }
        });

        // Holders copy the adapter's listener when created, so it is set here, before the first
        // layout pass creates any row holder.
        adapterSongsAdditionPlaylist.setPlaylistSongsAdditionListener(new PlaylistSongsAdditionListener() {
            @Override
            public void checkBoxOnCheckedChangeListener(boolean isPlaylistCurrent, int position) {
                // Only the in-memory flag changes here, and nothing reaches the database until
                // updatePlaylist.
                searchSongList.get(position).setPlaylistCurrent(isPlaylistCurrent);
            }
        });
    }

    /**
     * Writes only the difference between each song's current and original flags. A song loaded
     * outside the playlist and then ticked is (current true, original false): it is inserted and
     * becomes (true, true), so a second save does nothing for it. Only songs held in
     * searchSongList are visited, and while a search filter is applied those are just the matching
     * rows.
     */
    private void updatePlaylist() {
        for(SongAddition song: searchSongList){
            if(song.isPlaylistCurrent()!= song.isPlaylistOriginal()){
                // Original is updated first so the song counts as saved, and onBackPressed no
                // longer sees it as changed.
                song.setPlaylistOriginal(song.isPlaylistCurrent());
                if(song.isPlaylistCurrent()){
                    addSongToPlaylist(song);
                }else{
                    removeSongFromPlaylist(song.getData());
                }
            }
        }
        // Shown whatever the database calls did, since both helpers catch their own exceptions.
        Toast.makeText(this,"updated Successfully",Toast.LENGTH_SHORT).show();
    }

    private void removeSongFromPlaylist(String data) {
        Log.d(TAG, "removeSongFromPlaylist: ");
        SQLiteDatabase sqLiteDatabase = DBHelper.getInstance(getApplicationContext()).getWritableDatabase();
        try{
            String[] whereArgs = new String[]{data, category};
            // Removes every row with this file path in this playlist, duplicates included. The
            // whereArgs order matches the two placeholders.
            sqLiteDatabase.delete(
                    "playlist_songs_table",
                    "song_data = ?  AND playlist_name = ? ", whereArgs);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one row holding the file path, the playlist name and the song's text metadata.
     */
    private void addSongToPlaylist(SongAddition song) {
        Log.d(TAG, "addSongToPlaylist: ");

        SQLiteDatabase sqLiteDatabase = DBHelper.getInstance(getApplicationContext()).getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("song_data",song.getData());
        contentValues.put("playlist_name",category);
        contentValues.put("song_title",song.getTitle());
        contentValues.put("song_artist",song.getArtist());
        contentValues.put("song_album",song.getAlbum());
        contentValues.put("song_album_id",song.getAlbum_id());
        contentValues.put("song_size",song.getSize());
        try{
            // SQLiteDatabase.insert returns -1 on failure instead of throwing, so the catch only
            // sees other exceptions.
            sqLiteDatabase.insert("playlist_songs_table",null,contentValues);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setAdapter() {
        RecyclerView recyclerViewSongsAdditionPlaylist = findViewById(R.id.recyclerViewSongsAdditionPlaylist);
        adapterSongsAdditionPlaylist = new SongsAdditionAdapter(searchSongList);
        recyclerViewSongsAdditionPlaylist.setLayoutManager(new LinearLayoutManager(this));
        // setHasFixedSize tells RecyclerView that content changes do not resize the view itself.
        // setItemViewCacheSize(30) keeps up to 30 off-screen rows bound for reuse without
        // rebinding.
        recyclerViewSongsAdditionPlaylist.setHasFixedSize(true);
        recyclerViewSongsAdditionPlaylist.setAdapter(adapterSongsAdditionPlaylist);
        recyclerViewSongsAdditionPlaylist.setItemViewCacheSize(30);
        Drawable layoutDrawable = recyclerViewSongsAdditionPlaylist.getBackground();
        if (layoutDrawable != null) {
            layoutDrawable.setAlpha(30);
        }

    }


    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through onBackPressed so unsaved changes trigger the save prompt.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applied on every start, not just on creation, so the stored theme is re-read each time
        // the screen becomes visible.
        setActivityTheme();
    }

    /**
     * Theme 1 uses the custom image from the database, 2 a solid colour and 6 the bg6 drawable.
     * Any other value gives a two-colour gradient built from the stored colours and style.
     */
    private void setActivityTheme() {
        int selectedTheme = storageUtil.getSelectedTheme();
        RelativeLayout relLayoutRoot = findViewById(R.id.rel_layout_root_songs_addition_playlist);
        switch (selectedTheme) {
            case 1:
                try {
                    // getCustomImage returns null when no image is stored. Any exception while
                    // building this background is caught, leaving the previous background in
                    // place.
                    Bitmap bitmap = getCustomImage();
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                    relLayoutRoot.setBackground(bitmapDrawable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                relLayoutRoot.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark2));
                break;
            case 6:
                try {
                    Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg6);
                    relLayoutRoot.setBackground(drawable);
                } catch (Resources.NotFoundException e) {
                    // If bg6 cannot be found, the stored theme is reset to 0 and the method runs
                    // again. Value 0 reaches the default gradient branch, so the recursion stops
                    // after one step.
                    if (storageUtil != null) {
                        storageUtil.setSelectedTheme(0);
                        setActivityTheme();
                    } else {
                        storageUtil = new StorageUtil(getApplicationContext());
                        storageUtil.setSelectedTheme(0);
                        setActivityTheme();
                    }
                    e.printStackTrace();
                }
                break;
            default:
                // Color.parseColor accepts strings such as "#RRGGBB" and throws
                // IllegalArgumentException for unrecognised text.
                int gradientColor1 = Color.parseColor(storageUtil.getColor1());
                int gradientColor2 = Color.parseColor(storageUtil.getColor2());
                GradientDrawable.Orientation orientation =  getGradientOrientation(storageUtil.getGradientStyle());
                GradientDrawable gradient = new GradientDrawable(
                        orientation,
                        new int[] {gradientColor1, gradientColor2});

                gradient.setCornerRadius(0f);

                relLayoutRoot.setBackground(gradient);
                break;
        }
    }

    /**
     * Maps the stored style number to a gradient direction. Style 5, and any value outside 0 to 7,
     * fall to TR_BL; for example, style 3 gives BOTTOM_TOP and style 5 gives TR_BL.
     */
    private GradientDrawable.Orientation getGradientOrientation(int gradientStyle) {
        GradientDrawable.Orientation orientation;
        switch (gradientStyle) {
            default:
                orientation = GradientDrawable.Orientation.TR_BL;
                break;
            case 0:
                orientation = GradientDrawable.Orientation.LEFT_RIGHT;
                break;
            case 1:
                orientation = GradientDrawable.Orientation.RIGHT_LEFT;
                break;
            case 2:
                orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                break;
            case 3:
                orientation = GradientDrawable.Orientation.BOTTOM_TOP;
                break;
            case 4:
                orientation = GradientDrawable.Orientation.BL_TR;
                break;
            case 6:
                orientation = GradientDrawable.Orientation.BR_TL;
                break;
            case 7:
                orientation = GradientDrawable.Orientation.TL_BR;
                break;
        }
        return orientation;
    }

    /**
     * Returns the image decoded from the image column of the first row of custom_theme. It returns
     * null when the query fails, the table is empty, the blob is null, or decodeByteArray cannot
     * decode the bytes.
     */
    private Bitmap getCustomImage() {
        SQLiteDatabase sqLiteDatabase = DBHelper.getInstance(getApplicationContext()).getReadableDatabase();
        byte[] imageArray;
        Bitmap bitmap = null;
        Cursor cursor;
        try {
            cursor = sqLiteDatabase.query("custom_theme",
                    null, null, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            cursor = null;
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                imageArray = cursor.getBlob(cursor.getColumnIndex("image"));
            } else {
                imageArray = null;
            }
            cursor.close();
        } else {
            imageArray = null;
        }
        if (imageArray != null) {
            bitmap = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
        }
        return bitmap;
    }

    private void getSongList() {
        // Clearing keeps the same list object rather than replacing it.
        if (searchSongList != null && !searchSongList.isEmpty()) {
            searchSongList.clear();
        }
        String[] columns = {
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.SIZE,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.DATE_MODIFIED
        };
        Uri allSongsUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        Cursor cursor = null;
        FormatSongTitleUtil formatSongTitleUtil = new FormatSongTitleUtil();

        // 51200 bytes is 50 KiB, so smaller audio entries are left out, and results are sorted by
        // title ignoring case.
        String selectionClause = MediaStore.Audio.AudioColumns.SIZE +
                " >= 51200 ";
        try {
            cursor = getContentResolver().query(allSongsUri, columns, selectionClause,
                    null, MediaStore.Audio.AudioColumns.TITLE +
                            " COLLATE NOCASE ASC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            GetSongDataList getPlaylistSongList = new GetSongDataList();
            // The result is used below as the file paths already in this playlist.
            ArrayList<String> songDataList = getPlaylistSongList.songDataList(getApplicationContext(),
                    9, category, "0");
            while (cursor.moveToNext()) {
                String songTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                String songArtist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
                String songAlbumId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
                String songAlbumName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
                String songSize = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE));
                String songData = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                File file = new File(songData);

                // Entries whose file no longer exists on disk are skipped.
                if (file.exists()) {
                    // A null artist becomes "unknown", which also keeps the adapter's artist
                    // filter from calling toLowerCase on null.
                    if (songArtist == null) {
                        songArtist = "unknown";
                    }
                    songTitle = formatSongTitleUtil.formatSongTitle(songTitle);
                    if (songDataList != null) {
                        if (songDataList.size() > 0) {
                            // Both flags start with the same value, so a freshly loaded song has
                            // no pending change. For example, a path already in the playlist loads
                            // as (true, true) and its box shows ticked.
                            boolean isExist = songDataList.contains(songData);
                            searchSongList.add(new SongAddition(songTitle, songArtist, songAlbumName,
                                    songAlbumId, songSize, songData, isExist, isExist));
                        } else {
                            searchSongList.add(new SongAddition(songTitle, songArtist, songAlbumName,
                                    songAlbumId, songSize, songData,
                                    false, false));
                        }
                    } else {
                        searchSongList.add(new SongAddition(songTitle, songArtist, songAlbumName,
                                songAlbumId, songSize, songData,
                                false, false));
                    }

                }
            }
            cursor.close();
        }
    }

    @Override
    public void onBackPressed() {
        // Any song whose flags differ counts as an unsaved change.
        boolean isAnySongChanged = false;
        for(SongAddition song : searchSongList){
            if(song.isPlaylistCurrent() != song.isPlaylistOriginal()){
                isAnySongChanged = true;
                break;
            }
        }
        if(isAnySongChanged) {
            // Yes saves and then closes, while Cancel closes without saving and discards the
            // changes.
            new AlertDialog.Builder(this)
                    .setTitle("Save Changes!")
                    .setMessage("Do you want to save changes?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            updatePlaylist();
                            finish();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }else{
            // With nothing to save, default back handling applies.
            super.onBackPressed();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_search_song_menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.menu_item_search_toolbar);

        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke re-filters, and because Filter works asynchronously, the results
                // arrive later on the main thread.
                adapterSongsAdditionPlaylist.getFilter().filter(newText);
                return false;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The save image is hidden during search, and returning true lets the action
                // expand or collapse.
                imgSaveSongAdditionPlaylist.setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                imgSaveSongAdditionPlaylist.setVisibility(View.VISIBLE);
                return true;
            }
        });
        return true;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterExitBroadcastReceiver();
    }

    /**
     * Register the BroadcastReceiver for when exiting the application.
     */
    private void registerExitBroadcastReceiver() throws IllegalArgumentException {
        try {
            IntentFilter intentFilter = new IntentFilter("com.lorberen.musicplayer.service.BROADCAST_EXIT_APP");
            registerReceiver(exitAppBroadcastReceiver, intentFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private final BroadcastReceiver exitAppBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again here, even though the IntentFilter admits only this
            // action.
            if ("com.lorberen.musicplayer.service.BROADCAST_EXIT_APP".equals(intent.getAction())) {
                finish();
            }
        }
    };

    /**
     * Unregister the BroadcastReceiver for when exiting the application.
     */
    private void unregisterExitBroadcastReceiver() throws IllegalArgumentException {
        try {
            unregisterReceiver(exitAppBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
