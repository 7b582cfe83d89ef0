/*
 * Lists the device's songs, filters them as the user types in the toolbar search, and hands chosen
 * songs to the playback service through broadcasts. Loading puts the same Song objects into two
 * lists: searchSongList, given to SearchSongAdapter and indexed by row positions, and songList,
 * the unfiltered list that becomes the stored play queue. Removals pass an index found in songList
 * to the adapter's full-list removal, which relies on the two staying in the same order. Tapping a
 * row runs requestNewSong, which drops missing files, stores the queue once per activity instance,
 * records the chosen index through StorageUtil and broadcasts a play request. The per-row action
 * dialog offers queueing, play next, playlist, details, ringtone, share and delete, and delete
 * goes through the storage permission flow. The background theme is reapplied on every onStart,
 * and an exit broadcast closes the screen.
 */
package com.lorberen.musicplayer.searchsong;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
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
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.playlist.PlayListActivity;
import com.lorberen.musicplayer.songs.Song;
import com.lorberen.musicplayer.songs.SongObjectClickListener;
import com.lorberen.musicplayer.util.DeleteSongUtil;
import com.lorberen.musicplayer.util.EnqueueSingleSongUtil;
import com.lorberen.musicplayer.util.GetSongListUtil;
import com.lorberen.musicplayer.util.SetRingtoneUtil;
import com.lorberen.musicplayer.util.SongDetailsDialogUtil;
import com.lorberen.musicplayer.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;

public class SearchSongActivity extends AppCompatActivity {
    private static final String TAG = "SearchSongActivity";
    /**
     * Built on the first action-button tap by initializeSongActionDialog and reused afterwards.
     * Each tap rebinds its click listeners to the tapped row.
     */
    private Dialog songActionDialog;

    /**
     * Request code sent with the storage permission request. onRequestPermissionsResult acts only
     * on results that carry this value.
     */
    private static final int P_WRITE_EXTERNAL_STORAGE = 1003;
    /**
     * Holds the same Song objects as searchSongList, but in a separate ArrayList, so removing an
     * entry from one does not shorten the other. It becomes the stored queue on the first play.
     */
    private ArrayList<Song> songList;
    /**
     * List handed to SearchSongAdapter. Row positions from the adapter's click callbacks are used
     * as indexes into it.
     */
    private ArrayList<Song> searchSongList;
    /**
     * Row picked in the action dialog. songActionClick sets it, and deleteSong reads it later,
     * possibly only after the asynchronous permission result. This field and currentIndex carry
     * the choice across that gap.
     */
    private Song currentSong;
    private SearchSongAdapter adapterSearchSong;
    /**
     * Stays false until the first play from this activity instance writes songList as the queue.
     * Later plays only move the stored index.
     */
    private boolean songs_stored = false;
    private int currentIndex;

    private StorageUtil storageUtil;

    /**
     * Builds the screen and loads the songs. When an adapter exists, row taps lead to playback and
     * action-button taps open the action dialog; otherwise the screen closes with a toast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_song);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        LinearLayout ln_layout_root = findViewById(R.id.lnToolbarContainerSearchActivity);
        // Alpha 30 out of 255 leaves the toolbar container background at about 12 percent opacity,
        // so the theme background behind it shows through.
        Drawable background = ln_layout_root.getBackground();
        if (background != null) {
            background.setAlpha(30);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // Lets the activity draw under a translucent status bar; this window flag exists from
            // KitKat on.
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        initWidget();

        // adapterSearchSong is set only when initWidget got a non-empty list and reached
        // setAdapter, so null here means there is nothing to show.
        if (adapterSearchSong != null) {
            adapterSearchSong.setSongObjectClickListener(new SongObjectClickListener() {
                // A row tap plays the song at that row position.
                @Override
                public void songObjectClick(int position) {
                    requestNewSong(position);
                }

                // Opens the action menu for one row. The listeners are set again on every call,
                // replacing those of the previous row, so each action sees this row's song.
                @Override
                public void songActionClick(final int position) {
                    Log.d(TAG, "songActionClick: position: "+position);
                    if (songActionDialog == null) {
                        initializeSongActionDialog();
                    }
                    // Saves the row for deleteSong, which may run later from the permission
                    // callback rather than from this listener.
                    currentSong = searchSongList.get(position);
                    currentIndex = position;
                    // title and data are captured as finals for the listeners below. data is the
                    // file path, the value this file compares to tell songs apart.
                    final String title = currentSong.getTitle();
                    Log.d(TAG, "songActionClick: title: "+title);
                    Log.d(TAG, "songActionClick: search list size: "+searchSongList.size());
                    final String data = currentSong.getData();


                    songActionDialog.show();
                    TextView playNextAction = songActionDialog.findViewById(R.id.txPlayNextSongAction);
                    TextView addToPlaylistAction = songActionDialog.findViewById(R.id.txAddToPlaylistSongAction);
                    TextView detailsAction = songActionDialog.findViewById(R.id.txDetailsSongAction);
                    TextView ringtoneActionDialog = songActionDialog.findViewById(R.id.txRingtoneSongAction);
                    TextView shareActionDialog = songActionDialog.findViewById(R.id.txShareSongAction);
                    TextView deleteActionDialog = songActionDialog.findViewById(R.id.txDeleteSongAction);

                    TextView addToQueueActionDialog = songActionDialog.findViewById(R.id.txAddToQueueSongAction);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // hide Ringtone option for Android 6.0 or upper
                        ringtoneActionDialog.setVisibility(View.GONE);
                    }
                    // Each action first dismisses the menu, so the dialog, screen or chooser it
                    // opens is not shown under it.
                    addToQueueActionDialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            songActionDialog.dismiss();
                            EnqueueSingleSongUtil enqueueSingleSongUtil = new EnqueueSingleSongUtil();
                            enqueueSingleSongUtil.enqueueSong(getApplicationContext(), currentSong);
                        }
                    });
                    playNextAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            songActionDialog.dismiss();
                            // Hands the path to the service as a play-next request; the stored
                            // queue is not touched here.
                            sendPlayNextBroadcast(data);
                        }
                    });
                    addToPlaylistAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            songActionDialog.dismiss();
                            Intent addToPlaylistIntent = new Intent(SearchSongActivity.this, PlayListActivity.class);
                            // The playlist screen receives type 0 and this song's path as extras.
                            addToPlaylistIntent.putExtra("com.lorberen.musicplayer.playlist.TYPE_ADD_TO_PLAYLIST", 0);
                            addToPlaylistIntent.putExtra("com.lorberen.musicplayer.playlist.SONG_DATA_ADD_TO_PLAYLIST", data);
                            startActivity(addToPlaylistIntent);
                        }
                    });
                    detailsAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            songActionDialog.dismiss();
                            SongDetailsDialogUtil util = new SongDetailsDialogUtil();
                            util.showSongDetails(SearchSongActivity.this, currentSong);
                        }
                    });
                    ringtoneActionDialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            songActionDialog.dismiss();
                            // Asks before changing the ringtone. Yes passes currentSong to
                            // SetRingtoneUtil, and Cancel leaves everything as it was.
                            new AlertDialog.Builder(SearchSongActivity.this)
                                    .setTitle("Confirmation!")
                                    .setMessage(title + "\n\n     as default Ringtone?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            SetRingtoneUtil setRingtone = new SetRingtoneUtil();
                                            setRingtone.setRingtone(SearchSongActivity.this, currentSong);
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    })
                                    .show();
                        }
                    });
                    shareActionDialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            songActionDialog.dismiss();
                            shareMp3(currentSong.getData());
                        }
                    });
                    deleteActionDialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            songActionDialog.dismiss();
                            // The confirmation is shown only while the file still exists.
                            // Otherwise there is just a toast, and nothing is removed from the
                            // lists.
                            final String mDeleteMediaFile = currentSong.getData();
                            File fp = new File(mDeleteMediaFile);
                            if (fp.exists()) {
                                new AlertDialog.Builder(SearchSongActivity.this)
                                        .setTitle("Are you Sure!")
                                        .setMessage(title + "\n\n will be deleted permanently")
                                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                Log.d(TAG, "onClick: position: "+position);
                                                // Deletion runs now when the permission is already
                                                // held, or later from onRequestPermissionsResult
                                                // once the user grants it.
                                                checkWriteExternalStoragePermission();
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        })
                                        .show();
                            } else {
                                Toast.makeText(SearchSongActivity.this, title + " doesn't exist", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }
            });
        } else {
            // Reached when initWidget did not create the adapter, including the case where it has
            // already called finish.
            Toast.makeText(this, "no songs to search", Toast.LENGTH_SHORT).show();
            finish();
        }
        // Registered even when the screen is finishing here, so onDestroy has a matching
        // unregister.
        registerExitBroadcastReceiver();

    }
    /**
     * Routes a confirmed delete. It goes straight to deleteSong when write storage permission is
     * held, through an explanation dialog when the system says a rationale should be shown, and to
     * the system permission prompt otherwise.
     */
    private void checkWriteExternalStoragePermission(){
        if (ContextCompat.checkSelfPermission( this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE )!= PackageManager.PERMISSION_GRANTED){
            if (ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE )){
                singlePermissionExplanation();
            } else{
                ActivityCompat.requestPermissions( this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},P_WRITE_EXTERNAL_STORAGE );
            }
        } else{
            deleteSong();
        }
    }
    /**
     * Explains why the permission is needed. Allow repeats the request with the same code, so the
     * answer still lands in onRequestPermissionsResult; Deny only shows a toast.
     */
    private void singlePermissionExplanation(){
        new AlertDialog.Builder( this )
                .setTitle( "Write External Storage" )
                .setMessage( "Without this permission cannot delete the song.\n Please grant permission!" )
                .setPositiveButton( "Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions( SearchSongActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},P_WRITE_EXTERNAL_STORAGE );
                    }
                } ).setNegativeButton( "Deny", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Toast.makeText( SearchSongActivity.this, "permission denied", Toast.LENGTH_SHORT ).show();
            }
        } ).show();
    }
    /**
     * Only the first grant result is read, because only one permission is requested with this
     * code. An empty result array, as when the prompt is interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        if (requestCode == P_WRITE_EXTERNAL_STORAGE){
            if (grantResults.length > 0) {
                boolean S_WRITE_EXTERNAL_STORAGE = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (S_WRITE_EXTERNAL_STORAGE){
                    deleteSong();
                } else{
                    // After a denial, a false rationale answer means the system will not show the
                    // prompt again, so the user is sent to the app's settings page instead.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(this,permissions[0])){
                        manualPermission();
                    } else{
                        Toast.makeText( this, "Permission denied", Toast.LENGTH_SHORT ).show();
                    }
                }
            }
        }
    }
    /**
     * Opens this app's details page in system settings, addressed by a package: URI, where the
     * permission can be granted by hand.
     */
    private void manualPermission(){
        Toast.makeText( this, "Please allow permission manually to delete this song", Toast.LENGTH_SHORT ).show();
        Intent intent = new Intent();
        intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
        intent.setData( Uri.fromParts( "package", getPackageName(), null ) );
        startActivity( intent );
    }
    /**
     * Asks DeleteSongUtil to delete currentSong and continues only when it reports success. It
     * then removes the song from songList, from the adapter's full and shown lists, and announces
     * the path by broadcast.
     */
    private void deleteSong(){
        // A refused delete leaves the song in both lists and in the queue.
        DeleteSongUtil deleteSongUtil = new DeleteSongUtil();
        if (!deleteSongUtil.deleteSong(getApplicationContext(), currentSong)) return;
        // songList is searched by path because a row index in the shown list can differ from the
        // song's index in songList. For example, row 0 of a filtered list may be entry 5 of
        // songList.
        String deletingSongData = searchSongList.get(currentIndex).getData();
        for (int i = 0; i < songList.size(); i++) {
            if (songList.get(i).getData().equals(deletingSongData)) {
                // The adapter's full list is trimmed at the same index i found in songList, which
                // relies on both keeping the same order. Only the first matching path is removed.
                adapterSearchSong.removeItemSongListFull(i);
                songList.remove(i);
                break;
            }
        }
        // The visible row is removed last, at the index the action dialog was opened for.
        adapterSearchSong.removeItemSongList(currentIndex);
        sendSongRemovedBroadcast(currentSong.getData());
    }
    /**
     * Loads the songs and builds the adapter. On a null list it finishes and returns at once. On
     * an empty list it finishes without creating storageUtil or the adapter, which onCreate then
     * sees as null.
     */
    private void initWidget() {
        searchSongList = new ArrayList<>();
        songList = new ArrayList<>();
        GetSongListUtil getSongListUtil = new GetSongListUtil();
        // Replaces the empty list created above with the util's result, which may be null.
        searchSongList = getSongListUtil.getSongListUtil(getApplicationContext(), 0,"Songs","0",MediaStore.Audio.Media.TITLE,"ASC");
        if (searchSongList == null) {
            finish();
            return;
        }

        if (searchSongList.size() <= 0) {
            Toast.makeText(this, "no songs to search", Toast.LENGTH_SHORT).show();
            finish();
        }

        if (songList != null) {
            // songList gets the same Song references in its own list. From here the two lists
            // change only through the removals in this class and whatever the adapter does.
            songList.addAll(searchSongList);
        } else {
            return;
        }
        if (songList == null) {
            return;
        } else if (songList.size() <= 0) {
            return;
        }

        Log.d(TAG, "initWidget: songsList-Size: "+songList.size());
        // storageUtil is created only on this path, after a non-empty load.
        storageUtil = new StorageUtil(getApplicationContext());
        setAdapter();
    }
    /**
     * position is a row index from the adapter, so it indexes the filtered searchSongList; a
     * position past its end does nothing.
     */
    private void requestNewSong(int position) {
        // Guards the recursive retry below as well as stale positions.
        if (position >= searchSongList.size()) {
            return;
        }
        String path = searchSongList.get(position).getData();

        Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            // = compares against the exact stored path;
            // a song counts as playable only if MediaStore has a row for it and the file exists on
            // disk.
            cursor = getContentResolver().query(musicUri, new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + " = ? ", new String[]{path}, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed query leaves the cursor null and the count at 0, so the song is treated as
        // missing.
        int trackCount = 0;
        if (cursor != null) {
            trackCount = cursor.getCount();
            cursor.close();
        }
        boolean exist = new File(path).exists();
        if (!exist || trackCount <= 0) {
            Toast.makeText(this, searchSongList.get(position).getTitle() + " doesn't exist", Toast.LENGTH_SHORT).show();
            // As in deleteSong: the song leaves songList and the adapter's full list at its index
            // there, and the shown list at position.
            for (int i = 0; i < songList.size(); i++) {
                if (songList.get(i).getData().equals(path)) {
                    adapterSearchSong.removeItemSongListFull(i);
                    songList.remove(i);
                    break;
                }
            }
            adapterSearchSong.removeItemSongList(position);
            // Removing at position slides the next song into the same slot, so the retry checks and
            // plays it, and this call stops; the recursion ends once position runs past the end.
            requestNewSong(position);
            return;
        }
        // On the first play from this screen, any stored songs are replaced with songList, the
        // unfiltered list, not just the search matches. The service is then asked to load them.
        if (!songs_stored) {
            boolean songsAvailability = storageUtil.getSongsAvailability();
            // Returns before anything is stored when position is not a valid songList index.
            if (position >= songList.size()) {
                return;
            }
            if (songsAvailability) {
                Log.d(TAG, "requestNewSong: songsAvailable");
                // Existing stored song details are cleared before the new queue is written.
                storageUtil.clearStorageSongDetails();
            }
            storageUtil.setQueue(songList);
            storageUtil.setSongsAvailability(true);
            Intent broadCastLoadSongsIntent = new Intent("com.lorberen.musicplayer.service.BROADCAST_LOAD_NEW_SONGS");
            sendBroadcast(broadCastLoadSongsIntent);
            Log.d(TAG, "requestNewSong: songs stored");
            songs_stored = true;
        }

        // The stored index is the song's place in songList, found by path, since row positions
        // index the shown list. If no path matches, no index is written, but the play broadcast
        // still goes out.
        String data = searchSongList.get(position).getData();
        for (int i = 0; i < songList.size(); i++) {
            if (songList.get(i).getData().equals(data)) {
                storageUtil.setCurrentSongIndex(i,songList.get(i).getData());
                Log.d(TAG, "requestNewSong: data of songList: "+songList.get(i).getData());
                Log.d(TAG, "requestNewSong: SongListIndex: "+i);
                Log.d(TAG, "requestNewSong: song List size: "+songList.size());
                break;
            }
        }
        Intent playMusicIntent = new Intent("com.lorberen.musicplayer.service.BROADCAST_PLAY_NEW_SONG");
        sendBroadcast(playMusicIntent);
    }

    /**
     * Drops the exit receiver that onCreate registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: main activity called");
        unregisterExitBroadcastReceiver();
    }

    /**
     * Connects searchSongList to the RecyclerView through a new SearchSongAdapter. Up to 30
     * off-screen row views are kept for reuse, and the list background gets the same 30/255 alpha
     * as the toolbar.
     */
    private void setAdapter() {
        RecyclerView rv_songs = findViewById(R.id.recyclerViewSearchSong);
        adapterSearchSong = new SearchSongAdapter(searchSongList);
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rv_songs.setLayoutManager(linearLayoutManager);
        rv_songs.setHasFixedSize(true);
        rv_songs.setAdapter(adapterSearchSong);
        rv_songs.setItemViewCacheSize(30);
        Drawable background = rv_songs.getBackground();
        if (background != null) {
            background.setAlpha(30);
        }
    }

    /**
     * Opens the search field as soon as the menu is built. Collapsing the field closes the
     * activity, and each text change runs the adapter's filter.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_search_song_menu, menu);
        MenuItem mSearch = menu.findItem(R.id.menu_item_search_toolbar);
        // Because the field is expanded before the expand listener is attached, this first
        // expansion never reaches that listener.
        mSearch.expandActionView();
        SearchView mSearchView = (SearchView) mSearch.getActionView();
        mSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return false;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search view ends the screen rather than leaving it open without a
                // search field.
                finish();
                return true; // Return true to collapse action view
            }
        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView default; filtering has
                // already run as the text changed.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Runs on each text change, so the shown rows follow the field without a submit.
                adapterSearchSong.getFilter().filter(newText);
                return false;
            }
        });
        return true;
    }

    /**
     * Reapplies the stored theme each time the screen becomes visible, so a theme changed
     * elsewhere shows on return.
     */
    @Override
    protected void onStart() {
        super.onStart();
        setActivityTheme();
    }

    /**
     * Closes this screen when the exit action arrives; any other action is ignored.
     */
    private final BroadcastReceiver exitAppBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lorberen.musicplayer.service.BROADCAST_EXIT_APP".equals(intent.getAction())) {
                SearchSongActivity.this.finish();
            }
        }
    };

    /**
     * Any IllegalArgumentException from registration is caught and printed rather than passed on
     * to onCreate.
     */
    private void registerExitBroadcastReceiver() throws IllegalArgumentException {
        try {
            IntentFilter intentFilter = new IntentFilter("com.lorberen.musicplayer.service.BROADCAST_EXIT_APP");
            this.registerReceiver(exitAppBroadcastReceiver, intentFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered. It
     * is caught here so onDestroy completes.
     */
    private void unregisterExitBroadcastReceiver() throws IllegalArgumentException {
        try {
            this.unregisterReceiver(exitAppBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the action menu once: no title bar, placed at the end edge, no dimming behind it,
     * sized to its content, and dismissed by Back or by a touch outside.
     */
    private void initializeSongActionDialog() {
        songActionDialog = new Dialog(this);
        songActionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        songActionDialog.setContentView(R.layout.song_action_layout);
        Window window = songActionDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.END;
            attributes.dimAmount = 0;
            window.setAttributes(attributes);
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        songActionDialog.setCancelable(true);
        songActionDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Play-next requests identify the song by its file path.
     */
    private void sendPlayNextBroadcast(String data) {
        Intent intent = new Intent("com.lorberen.musicplayer.service.BROADCAST_PLAY_NEXT");
        intent.putExtra("com.lorberen.musicplayer.service.PLAY_NEXT_DATA", data);
        sendBroadcast(intent);
    }

    private void shareMp3(String filePath) {
        File fp = new File(filePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Share Song"));
        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            if (fp.exists()) {
                shareIntent.setType("audio/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
                startActivity(Intent.createChooser(shareIntent, "Share Song"));
            }
        }
    }

    /**
     * Tells the service, by path, which song was deleted.
     */
    private void sendSongRemovedBroadcast(String data) {
        Intent intent = new Intent("com.lorberen.musicplayer.service.BROADCAST_SONG_REMOVED");
        intent.putExtra("com.lorberen.musicplayer.service.SONG_REMOVED_DATA", data);
        sendBroadcast(intent);
    }

    /**
     * Applies the stored theme number to the root layout. 1 uses the custom image from the
     * database, 2 a solid color, 6 a bundled drawable, and any other value a two-color gradient
     * built from stored colors.
     */
    private void setActivityTheme() {
        int selectedTheme = storageUtil.getSelectedTheme();
        LinearLayout ln_layout_root = findViewById(R.id.ln_layout_root_search_song);
        switch (selectedTheme) {
            case 1:
                try {
                    // Any failure while building the image background is printed, and the current
                    // background stays as it is.
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), getCustomImage());
                    ln_layout_root.setBackground(drawable);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                ln_layout_root.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark2));
                break;
            case 6:
                try {
                    ln_layout_root.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg6));
                } catch (Resources.NotFoundException exception) {
                    // fall back to the default theme when the background is missing
                    if (storageUtil != null) {
                        // Storing 0 and running again lands in the default gradient case, so the
                        // recursion stops after one more call.
                        storageUtil.setSelectedTheme(0);
                        setActivityTheme();
                    } else {
                        // Creates storageUtil when it was never set, then does the same reset.
                        storageUtil = new StorageUtil(getApplicationContext());
                        storageUtil.setSelectedTheme(0);
                        setActivityTheme();
                    }
                    exception.printStackTrace();
                }
                break;
            default:
                // Colors run from start to end along the orientation. For example, style 2 with
                // stored colors #FF0000 and #0000FF gives red at the top fading to blue at the
                // bottom.
                int[] colors = {Color.parseColor(storageUtil.getColor1()), Color.parseColor(storageUtil.getColor2())};
                GradientDrawable gradientDrawable = new GradientDrawable(getGradientOrientation(storageUtil.getGradientStyle()), colors);
                gradientDrawable.setCornerRadius(0);
                ln_layout_root.setBackground(gradientDrawable);
                break;
        }


    }

    /**
     * Maps a stored gradient style to an orientation. 5 has no case, so 5 and every value outside
     * 0 to 7 fall through to TR_BL; 5 and 9 both give top-right to bottom-left.
     */
    private GradientDrawable.Orientation getGradientOrientation(int i) {
        switch (i) {
            case 0:
                return GradientDrawable.Orientation.LEFT_RIGHT;
            case 1:
                return GradientDrawable.Orientation.RIGHT_LEFT;
            case 2:
                return GradientDrawable.Orientation.TOP_BOTTOM;
            case 3:
                return GradientDrawable.Orientation.BOTTOM_TOP;
            case 4:
                return GradientDrawable.Orientation.BL_TR;
            case 6:
                return GradientDrawable.Orientation.BR_TL;
            case 7:
                return GradientDrawable.Orientation.TL_BR;
        }
        return GradientDrawable.Orientation.TR_BL;

    }

    /**
     * Reads the image blob from the first row of the custom_theme table and decodes it. It returns
     * null when the query fails, the table has no rows, the image is empty, or the bytes do not
     * decode.
     */
    private Bitmap getCustomImage() {
        DBHelper dbUtil = DBHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = dbUtil.getReadableDatabase();
        byte[] image_byte = null;
        Cursor cursor = null;
        try {
            cursor = db.query("custom_theme", null, null, null, null, null, null);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                image_byte = cursor.getBlob(cursor.getColumnIndex("image"));
            }
            // The cursor is closed whether or not a row was found, before any decoding happens.
            cursor.close();

        }

        Bitmap bitmap = null;
        if (image_byte != null) {
            bitmap = BitmapFactory.decodeByteArray(image_byte, 0, image_byte.length);
        }
        return bitmap;
    }
}
