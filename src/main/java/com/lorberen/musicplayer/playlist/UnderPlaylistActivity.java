/*
 * Shows the songs of one category chosen by the launching intent and lets the user play, sort,
 * reorder and act on them, keeping the list in step with the playback service through broadcasts.
 * onCreate reads the SONGS_TYPE, CATEGORY and SUB_CATEGORY extras, loads the list through
 * GetSongListUtil and hands that same ArrayList to a SongListAdapter, so every removal, swap or
 * reload changes it in place and then notifies the adapter. Tapping a row stores the whole list as
 * the queue in StorageUtil and broadcasts to the service, while the row action dialog leads to
 * enqueue, play next, add to playlist, details, ringtone, share and delete or remove. Custom
 * playlists (type 9) and the queue (type 10) can be reordered by dragging, and onStop saves the
 * new order to playlist_songs_table or to StorageUtil. onStart applies the stored theme and
 * reloads the list on return from the song addition screen.
 */
package com.lorberen.musicplayer.playlist;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.songs.Song;
import com.lorberen.musicplayer.songs.SongListAdapter;
import com.lorberen.musicplayer.songs.SongObjectClickListener;
import com.lorberen.musicplayer.util.DeleteSongUtil;
import com.lorberen.musicplayer.util.EnqueueSingleSongUtil;
import com.lorberen.musicplayer.util.GetSongListUtil;
import com.lorberen.musicplayer.util.SetRingtoneUtil;
import com.lorberen.musicplayer.util.SongDetailsDialogUtil;
import com.lorberen.musicplayer.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class UnderPlaylistActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate; SONGS_TYPE must be present and not -1, otherwise setup
     * stops after the toolbar and receiver steps and the list stays null.
     */
    public static final String SONGS_TYPE = "com.lorberen.musicplayer.playlist.SONGS_TYPE";
    public static final String CATEGORY = "com.lorberen.musicplayer.playlist.CATEGORY";
    public static final String SUB_CATEGORY = "com.lorberen.musicplayer.playlist.SUB_CATEGORY";

    /**
     * Shared by reference with adapterUnderPlaylist, so any code that changes it must call the
     * matching notify method; sortList and refreshAdapter clear and refill this instance instead
     * of assigning a new list so the adapter keeps reading the same object.
     */
    private ArrayList<Song> underPlaylistSongList;
    private SongListAdapter adapterUnderPlaylist;

    /**
     * Request code checked in onRequestPermissionsResult to resume a delete that was waiting on
     * the write permission.
     */
    private static final int P_WRITE_EXTERNAL_STORAGE = 1003;
    private StorageUtil storageUtil;
    /**
     * Row chosen when the action dialog was last opened; deleteSong reads currentSong and
     * currentIndex after the permission round trip, so they must still describe that row when it
     * runs.
     */
    private Song currentSong;
    private int currentIndex;

    /**
     * Built lazily on the first action tap and reused afterwards; its option listeners are
     * attached again on every show so they close over the row just tapped.
     */
    private Dialog songActionDialog;

    /**
     * Kind of list taken from SONGS_TYPE; 9 marks a custom playlist and 10 the queue, which
     * changes the menus, the delete label, dragging and what onStop saves.
     */
    private int type;
    private String category;
    /**
     * Only read from the intent for types 3 and 4; for other types it stays empty and is passed to
     * GetSongListUtil as it is.
     */
    private String sub_category = "";

    private Dialog sortDialog;
    /**
     * sortSelection is 0 for ascending and anything else for descending, reset on each dialog
     * open; sortBy picks the column in sortList: 0 title, 1 album, 2 artist, 3 file path, 4 date
     * modified.
     */
    private int sortSelection;
    private int sortBy = 0;

    /**
     * Set by a drag in setAdapter; onStop checks it to decide whether the current order must be
     * saved.
     */
    private boolean playlist_sorted = false;

    /**
     * File path of the song the service last reported as current; kept so the next change can
     * clear the playing flag on the old row.
     */
    private String activeSongData;

    /**
     * Clears the flag on the previously playing row, reads the new current song from StorageUtil,
     * then marks its row; the clear must come first because activeSongData is overwritten between
     * the two calls. Paths not in this list are skipped by setPlayingSong.
     */
    private final BroadcastReceiver songChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if("com.lorberen.musicplayer.service.BROADCAST_SONG_CHANGE_ACTION".equals(intent.getAction())){

                setPlayingSong(activeSongData,false);

                activeSongData = storageUtil.getCurrentSong().getData();

                setPlayingSong(activeSongData,true);
            }

        }
    };

    /**
     * Closes this screen when the service broadcasts the app exit action; registered in onCreate
     * only once the permission check has passed.
     */
    private final BroadcastReceiver exitAppBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if("com.lorberen.musicplayer.service.BROADCAST_EXIT_APP".equals(intent.getAction())){

                finish();
            }
        }
    };

    /**
     * Set before opening the song addition screen so that onStart reloads the playlist on return,
     * and cleared after that reload.
     */
    private boolean refresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_under_playlist);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // From KitKat the status bar is made translucent so the themed background set in onStart
        // shows behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        LinearLayout linearLayout = findViewById(R.id.lnToolbarContainerUnderPlaylist);
        Drawable linearLayoutBackground = linearLayout.getBackground();

        // Alpha 30 out of 255 makes the toolbar background faint; the null check covers a layout
        // with no background drawable.
        if(linearLayoutBackground != null) {
            linearLayoutBackground.setAlpha(30);
        }

        storageUtil = new StorageUtil(getApplicationContext());

        // Without the stored permission flag only the denial text is shown; receivers, adapter and
        // ad are never set up, and the unregister helpers called from onDestroy absorb the
        // resulting IllegalArgumentException.
        if(!storageUtil.getPermissionGranted()){

            TextView txNoPermission = findViewById(R.id.txNoItemsUnderPlaylist);

            txNoPermission.setText(getResources().getString(R.string.permission_denied));

            txNoPermission.setVisibility(View.VISIBLE);

            return;
        }

        registerExitBroadcastReceiver();

        // an empty VM policy lets file:// URIs be shared in shareMp3
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        Intent intent = getIntent();

        // A missing extra or the -1 default ends setup with an empty screen and a null song list.
        if(!intent.hasExtra(SONGS_TYPE)){

            return ;
        }
        type = intent.getIntExtra(SONGS_TYPE,-1);

        if(type==-1){

            return;
        }

        category = intent.getStringExtra(CATEGORY);

        if(type==3 || type==4){

            sub_category = intent.getStringExtra(SUB_CATEGORY);
        }

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);

            setTitle(category);
        }

        Log.d(TAG, "onCreate: before");
        // The first load is always by title ascending, the same order refreshAdapter uses.
        underPlaylistSongList = new GetSongListUtil().getSongListUtil(this,type,category,sub_category,MediaStore.Audio.Media.TITLE,"ASC");
        Log.d(TAG, "onCreate: after");

        // A null list ends setup before the adapter exists, so no row clicks or drags are
        // possible.
        if(underPlaylistSongList == null){

            return;
        }

        // An empty result shows the no items text; every type except 9 stops here without an
        // adapter or song change receiver.
        if(underPlaylistSongList.size()<=0) {

            TextView txNoItems = findViewById(R.id.txNoItemsUnderPlaylist);

            txNoItems.setVisibility(View.VISIBLE);

            // an empty custom playlist still shows the add button
            if(type!=9) {
                return;
            }
        }

        // custom playlist
        if(type == 9){

            ImageView imgAddSongsToPlaylist = findViewById(R.id.imgAddSongsUnderPlaylist);

            imgAddSongsToPlaylist.setVisibility(View.VISIBLE);

            imgAddSongsToPlaylist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    navigateToSongsAdditionPlaylistActivity(category);
                }
            });
        }

       // Registered before setAdapter; the receiver walks underPlaylistSongList, which is already
       // non-null at this point.
       registerSongChangeBroadcastReceiver();

        setAdapter();

        // Attached after setAdapter because adapterUnderPlaylist is created there.
        adapterUnderPlaylist.setSongClickListener(new SongObjectClickListener() {
            @Override
            public void songObjectClick(int position) {

                requestNewSong(position);
            }

            @Override
            public void songActionClick(int position) {

                // Each tap stores the row in currentSong and currentIndex and rewires every
                // option, so the closures below capture this row's title, path and position.
                if(songActionDialog == null){

                    initializeSongActionDialog();
                }

                currentSong = underPlaylistSongList.get(position);
                currentIndex = position;

                String title = currentSong.getTitle();
                final String data = currentSong.getData();

                songActionDialog.show();

                TextView txPlayNext = songActionDialog.findViewById(R.id.txPlayNextSongAction);
                TextView txAddToPlaylist = songActionDialog.findViewById(R.id.txAddToPlaylistSongAction);
                TextView txDetails = songActionDialog.findViewById(R.id.txDetailsSongAction);
                TextView txRingTone = songActionDialog.findViewById(R.id.txRingtoneSongAction);
                TextView txShare = songActionDialog.findViewById(R.id.txShareSongAction);
                TextView txDelete = songActionDialog.findViewById(R.id.txDeleteSongAction);
                TextView txAddToQueue = songActionDialog.findViewById(R.id.txAddToQueueSongAction);

                // The ringtone option is hidden from Android M onwards and only offered on older
                // releases.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

                    txRingTone.setVisibility(View.GONE);
                }

                // queue
                if(type == 10){

                    txAddToQueue.setVisibility(View.GONE);
                }

                txAddToQueue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        songActionDialog.dismiss();

                        // Adds just this one song to the end of the service queue through
                        // EnqueueSingleSongUtil.
                        new EnqueueSingleSongUtil().enqueueSong(getApplicationContext(),currentSong);
                    }
                });

                txPlayNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        songActionDialog.dismiss();

                        // Passes the path captured for this row rather than reading currentSong
                        // again.
                        sendPlayNextBroadcast(data);
                    }
                });

                txAddToPlaylist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        songActionDialog.dismiss();

                        Intent addToPlaylistIntent = new Intent(UnderPlaylistActivity.this,PlayListActivity.class);

                        // Mode 0 with a song path asks PlayListActivity to add this single song;
                        // playlistQueue uses mode 1 with a category instead.
                        addToPlaylistIntent.putExtra("com.lorberen.musicplayer.playlist.TYPE_ADD_TO_PLAYLIST", 0);
                        addToPlaylistIntent.putExtra("com.lorberen.musicplayer.playlist.SONG_DATA_ADD_TO_PLAYLIST",data);

                        startActivity(addToPlaylistIntent);
                    }
                });

                txDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        songActionDialog.dismiss();

                        new SongDetailsDialogUtil().showSongDetails(UnderPlaylistActivity.this,currentSong);
                    }
                });

                txRingTone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        songActionDialog.dismiss();

                        // Confirmation dialog: Yes hands currentSong to SetRingtoneUtil, Cancel
                        // closes without any change.
                        new AlertDialog.Builder(UnderPlaylistActivity.this)
                                .setTitle("Confirmation!")
                                .setMessage(title +"\n\n     as default Ringtone?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        new SetRingtoneUtil().setRingtone(UnderPlaylistActivity.this,currentSong);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                    }
                });

                txShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        songActionDialog.dismiss();

                        shareMp3(currentSong.getData());
                    }
                });

                // In a custom playlist or the queue the option removes the entry only, so its
                // label is changed to match.
                if(type == 9 || type == 10){

                    txDelete.setText(R.string.remove_from_playlist);
                }

                txDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        songActionDialog.dismiss();

                        // Type 9 deletes the playlist row from the database, type 10 drops the row
                        // and tells the service, and every other type deletes the file itself
                        // after confirmation and a permission check.
                        if(type == 9){

                            removeFromPlaylist(currentSong,category);

                        }else if(type == 10){

                            // Uses the position captured when the dialog was opened.
                            removeFromQueue(currentSong.getData(),position);

                        }else {

                            String songData = currentSong.getData();
                            File songFile = new File(songData);

                            // The file is checked before asking; a missing file only produces a
                            // toast and the list is left unchanged.
                            if (songFile.exists()) {

                                new AlertDialog.Builder(UnderPlaylistActivity.this)
                                        .setTitle("Are you Sure!")
                                        .setMessage(title + "\n\n will be deleted permanently")

                                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                // Leads to deleteSong straight away if the
                                                // permission is already held, otherwise after
                                                // onRequestPermissionsResult.
                                                checkWriteExternalStoragePermission();
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).show();
                            } else {

                                Toast.makeText(UnderPlaylistActivity.this, title + " doesn't exist", Toast.LENGTH_SHORT).show();

                            }
                        }
                    }
                });
            }
        });

        // Seeds the current path so the first song change broadcast can clear the flag on this
        // row.
        activeSongData = storageUtil.getCurrentSong().getData();

        // The banner is only loaded when setup reached the end with a list shown.
        AdView bannerAdView = findViewById(R.id.adViewBannerUnderPlaylist);

        AdRequest adRequest = new AdRequest.Builder().build();

        bannerAdView.loadAd(adRequest);

    }

    private static final String TAG = "UnderPlaylistActivity";

    /**
     * Sets refresh before starting the other screen so the songs added there appear when onStart
     * runs on return.
     */
    private void navigateToSongsAdditionPlaylistActivity(String playlistName){

        refresh = true;

        Intent intent = new Intent(UnderPlaylistActivity.this,SongsAdditionPlaylistActivity.class);

        intent.putExtra(CATEGORY,playlistName);

        startActivity(intent);
    }

    /**
     * Granted leads directly to deleteSong; if a rationale should be shown the explanation dialog
     * comes first, otherwise the system request is made and its answer arrives in
     * onRequestPermissionsResult.
     */
    private void checkWriteExternalStoragePermission(){

        if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){

            if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){

                singlePermissionExplanation();

            }else{

                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},P_WRITE_EXTERNAL_STORAGE);
            }

        }else{

            deleteSong();
        }

    }
    /**
     * Allow repeats the request with the same request code; Deny only shows a toast, so nothing is
     * deleted.
     */
    private void singlePermissionExplanation(){

        new AlertDialog.Builder(this)
                .setTitle("Write External Storage")
                .setMessage("Without this permission cannot delete the song.\n Please grant permission!")
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ActivityCompat.requestPermissions(UnderPlaylistActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},P_WRITE_EXTERNAL_STORAGE);
                    }
                })
                .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Toast.makeText(UnderPlaylistActivity.this,"permission denied",Toast.LENGTH_SHORT).show();

                    }
                }).show();

    }

    /**
     * An empty grantResults array, as for a cancelled request, does nothing; a grant deletes
     * currentSong.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode==P_WRITE_EXTERNAL_STORAGE){

            if(grantResults.length>0){

                if(grantResults[0]==PackageManager.PERMISSION_GRANTED){

                    deleteSong();

                }else{

                    // When a denied permission no longer needs a rationale the system will not
                    // prompt again, so the user is sent to the app settings screen instead.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(this,permissions[0])){

                        manualPermission();

                    }else{
                        Toast.makeText(this,"Permission denied",Toast.LENGTH_SHORT).show();

                    }
                }
            }
        }
    }

    /**
     * Opens this app's details page in system settings, built from the package name; the delete is
     * not retried on return.
     */
    private void manualPermission(){

        Toast.makeText(this,"Please allow permission manually to delete this song",Toast.LENGTH_SHORT).show();

        Intent intent = new Intent();

        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));

        startActivity(intent);
    }

    /**
     * Removes the row at currentIndex, the position saved when the action menu was opened.
     * SONG_REMOVED with the path makes the service drop the deleted song from its queue.
     */
    private void deleteSong(){

        // When DeleteSongUtil reports failure the list, adapter and service are all left as they
        // were.
        if (!new DeleteSongUtil().deleteSong(getApplicationContext(),currentSong)) return;

        underPlaylistSongList.remove(currentIndex);

        // Sent before the adapter update; the service only needs the path, which currentSong still
        // holds.
        sendSongRemovedBroadcast(currentSong.getData());

        adapterUnderPlaylist.notifyItemRemoved(currentIndex);

    }

    /**
     * Plays the list from songIndex after checking that the song's file and its MediaStore row
     * both exist. A missing song is removed and the same index retried, which now holds the
     * following song; for a list of 5 where index 2 is missing, the list shrinks to 4 and index 2
     * is tried again. If the missing song was last, the retry ends at the range check.
     */
    private void requestNewSong(int songIndex){

        if(songIndex >= underPlaylistSongList.size()){

            return;
        }

        Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.DATA+ " = ? ";
        String[] selectionArgs = {underPlaylistSongList.get(songIndex).getData()};

        Cursor cursor = null;
        try {
             // Asks only for the _ID of rows whose DATA path equals this song's path; an exception
             // leaves the cursor null and the count 0, so the song is treated as missing.
             cursor = getContentResolver().query(audio, new String[]{MediaStore.Audio.Media._ID}, selection, selectionArgs, null);
        }catch (Exception e){
            e.printStackTrace();
        }

        int cursorCount = 0;

        if(cursor != null){

            cursorCount = cursor.getCount();

            cursor.close();
        }

        // drop songs that are gone from disk or from the media store and try the next one
        if((!new File(underPlaylistSongList.get(songIndex).getData()).exists()) || (cursorCount <= 0)){

            Toast.makeText(this,underPlaylistSongList.get(songIndex).getTitle() +" doesn't exist",Toast.LENGTH_SHORT).show();

            underPlaylistSongList.remove(songIndex);

            adapterUnderPlaylist.notifyItemRemoved(songIndex);

            requestNewSong(songIndex);

            return;
        }


        // Reads whether songs were stored before, so stored song details can be cleared before the
        // new queue is written.
        boolean songExists = storageUtil.getSongsAvailability();

        if(songIndex >= underPlaylistSongList.size()){

            return;
        }

        if(songExists){

            storageUtil.clearStorageSongDetails();

            Log.d(TAG, "requestNewSong: songsAvailable");
        }

        // Order matters: the full list is stored as the queue and announced with LOAD_NEW_SONGS
        // before the index and path are stored and PLAY_NEW_SONG is sent.
        storageUtil.setSongsAvailability(true);
        storageUtil.setQueue(underPlaylistSongList);

        Intent intent = new Intent("com.lorberen.musicplayer.service.BROADCAST_LOAD_NEW_SONGS");

        sendBroadcast(intent);

        Log.d(TAG, "requestNewSong: songs stored");

        storageUtil.setCurrentSongIndex(songIndex,underPlaylistSongList.get(songIndex).getData());

        Intent intent1 = new Intent("com.lorberen.musicplayer.service.BROADCAST_PLAY_NEW_SONG");

        sendBroadcast(intent1);


    }

    /**
     * Binds the list to the RecyclerView; for types 9 and 10 it also attaches drag handling that
     * swaps rows in the shared list.
     */
    private void setAdapter(){

        RecyclerView recyclerView = findViewById(R.id.recyclerViewUnderPlaylist);

        adapterUnderPlaylist = new SongListAdapter(this,underPlaylistSongList);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapterUnderPlaylist);
        // Keeps up to 30 off-screen row views cached.
        recyclerView.setItemViewCacheSize(30);

        // The queue opens scrolled to the index StorageUtil holds as current.
        if(type == 10){

            recyclerView.scrollToPosition(storageUtil.getCurrentSongIndex());

        }

        // custom playlists and the queue can be reordered by dragging
        if(type == 9 || type == 10) {

            // Up and down drags only, with swipe directions 0 so rows cannot be swiped away.
            ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {

                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {

                    int starting_pos = viewHolder.getAdapterPosition();

                    int moving_pos = target.getAdapterPosition();

                    // Swaps the dragged row and the target row in the shared list and reports the
                    // same move to the adapter, so list and screen stay matched.
                    Collections.swap(underPlaylistSongList, starting_pos, moving_pos);

                    adapterUnderPlaylist.notifyItemMoved(starting_pos, moving_pos);

                    // Marks the order as changed; onStop then writes it back.
                    playlist_sorted = true;

                    return false;
                }

                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

                }
            };

            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);

            itemTouchHelper.attachToRecyclerView(recyclerView);

        }

        // Same faint alpha as the toolbar background.
        Drawable recyclerBackground = recyclerView.getBackground();

        if(recyclerBackground != null) {
            recyclerBackground.setAlpha(30);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {

        // Runs the back action and finish before letting the superclass handle navigation up.
        onBackPressed();

        finish();

        return super.onSupportNavigateUp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The sort menu appears for every type except 9 and 10, the queue menu only for 10, so
        // custom playlists get neither.
        if((type != 9) && (type != 10)) {

            getMenuInflater().inflate(R.menu.menu_playlist_songs_activity_sort, menu);
        }

        if(type == 10){

            getMenuInflater().inflate(R.menu.menu_playlist_songs_activity_queue,menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.menu_item_sort){

            sortSongs();
        }

        if(item.getItemId() == R.id.menu_item_playlist_activity_queue){

            playlistQueue();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each open resets the dialog to ascending; tapping a field closes the dialog, sets sortBy and
     * reloads through sortList.
     */
    private void sortSongs(){


        if(sortDialog == null){

            initializeSortDialog();
        }

        sortDialog.show();

        TextView txTitle = sortDialog.findViewById(R.id.txTitleSort);
        TextView txAlbum = sortDialog.findViewById(R.id.txAlbumSort);
        TextView txArtist = sortDialog.findViewById(R.id.txArtistSort);
        TextView txFolder = sortDialog.findViewById(R.id.txFolderSort);
        TextView txDate = sortDialog.findViewById(R.id.txDateSort);

        RadioButton rbAscending = sortDialog.findViewById(R.id.rbAscendingSort);
        RadioButton rbDescending = sortDialog.findViewById(R.id.rbDescendingSort);

        // 0 = ascending, 1 = descending
        sortSelection = 0;
        rbAscending.setChecked(true);

        rbAscending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sortSelection = 0;
            }
        });

        rbDescending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sortSelection = 1;
            }
        });

        txTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sortDialog.dismiss();

                sortBy = 0;

                sortList();
            }
        });

        txAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sortDialog.dismiss();

                sortBy = 1;

                sortList();

            }
        });

        txArtist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sortDialog.dismiss();

                sortBy = 2;

                sortList();

            }
        });

        txFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sortDialog.dismiss();

                sortBy = 3;

                sortList();

            }
        });

        txDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sortDialog.dismiss();

                sortBy = 4;

                sortList();

            }
        });
    }

    /**
     * Maps sortBy to a MediaStore column, falling back to title, and reloads the list in that
     * order; for example sortBy 2 with sortSelection 1 gives ARTIST with DESC. A null or empty
     * result leaves the current list untouched.
     */
    private void sortList(){

        Log.d(TAG, "sortList: ");

        String sortByString;
        String sortOrder;

        switch (sortBy){

            case 1:
                sortByString = MediaStore.Audio.Media.ALBUM;
                break;

            case 2:
                sortByString = MediaStore.Audio.Media.ARTIST;
                break;

            case 3:
                sortByString = MediaStore.Audio.Media.DATA;
                break;

            case 4:
                sortByString = MediaStore.Audio.Media.DATE_MODIFIED;
                break;

            default:
                sortByString = MediaStore.Audio.Media.TITLE;
                break;
        }

        if(sortSelection == 0){

            sortOrder = "ASC";
        }else {

            sortOrder = "DESC";
        }

        Log.d(TAG, "sortList: sort key: "+sortByString + " sort order: " + sortOrder);

        ArrayList<Song> songList = new GetSongListUtil()
                .getSongListUtil(getApplicationContext(), type, category,sub_category,sortByString,sortOrder);

        if(songList == null){

            return;
        }

        if(songList.size() <= 0){

            return;
        }

        // Clearing and refilling keeps the adapter's list reference valid before
        // notifyDataSetChanged redraws everything.
        if(underPlaylistSongList != null){

            if(!underPlaylistSongList.isEmpty()){

                underPlaylistSongList.clear();
            }

            underPlaylistSongList.addAll(songList);

            adapterUnderPlaylist.notifyDataSetChanged();
        }
    }

    /**
     * Built once and reused: no title, anchored top end, no dimming, wrap content size, closed by
     * back or an outside touch.
     */
    private void initializeSortDialog(){

        sortDialog = new Dialog(this);

        sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        sortDialog.setContentView(R.layout.sort_songs_list_layout);

        Window window = sortDialog.getWindow();

        if(window != null) {

            WindowManager.LayoutParams layoutParams = window.getAttributes();

            layoutParams.gravity = Gravity.END | Gravity.TOP;
            layoutParams.dimAmount = 0.00f;

            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        sortDialog.setCancelable(true);
        sortDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Same style as the sort dialog but anchored only to the end edge, with the changed attributes
     * written back to the window.
     */
    private void initializeSongActionDialog(){

        songActionDialog = new Dialog(this);

        songActionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        songActionDialog.setContentView(R.layout.song_action_layout);

        Window window = songActionDialog.getWindow();

        if(window != null){

            WindowManager.LayoutParams layoutParams = window.getAttributes();

            layoutParams.gravity = Gravity.END;
            layoutParams.dimAmount = 0.00f;

            window.setAttributes(layoutParams);

            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
        }

        songActionDialog.setCancelable(true);
        songActionDialog.setCanceledOnTouchOutside(true);

    }

    private void shareMp3(String currentMP3) {
        File file = new File(currentMP3);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + currentMP3));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "Share Song"));

        } else {

            Intent intent = new Intent(Intent.ACTION_SEND);
            if (file.exists()) {
                intent.setType("audio/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + currentMP3));
                startActivity(Intent.createChooser(intent, "Share Song"));
            }
        }
    }

    /**
     * Deletes the playlist_songs_table rows matching the song path and playlist name. Only when
     * exactly one row is deleted does the list change: the position is found with indexOf before
     * removal so notifyItemRemoved gets the old index, and the no items text appears when the list
     * becomes empty.
     */
    private void removeFromPlaylist(Song song,String playlistName){

        String songData = song.getData();

        Log.d(TAG, "removeFromPlaylist: data: "+songData+ " playlist name: "+ playlistName);

        DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        long rowCount = 0;

        String selection = "song_data = ?  AND playlist_name = ? ";
        String[] selectionArgs = {songData,playlistName};

        try {
            rowCount = sqLiteDatabase.delete("playlist_songs_table",selection,selectionArgs);

            if(rowCount==1){

                int trueIndex = underPlaylistSongList.indexOf(song);

                underPlaylistSongList.remove(song);

                adapterUnderPlaylist.notifyItemRemoved(trueIndex);

                if(underPlaylistSongList.size()<=0){
                    TextView txNoItems = findViewById(R.id.txNoItemsUnderPlaylist);
                    txNoItems.setVisibility(View.VISIBLE);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Drops the row at the given position, shows the no items text when the list empties, then
     * tells the service to remove the path from its queue.
     */
    private void removeFromQueue(String songData,int position){

        underPlaylistSongList.remove(position);

        adapterUnderPlaylist.notifyItemRemoved(position);

        if(underPlaylistSongList.size()<=0){
            TextView txNoItems = findViewById(R.id.txNoItemsUnderPlaylist);
            txNoItems.setVisibility(View.VISIBLE);
        }

        sendSongRemovedBroadcast(songData);
    }

    /**
     * Carries the removed file path in the SONG_REMOVED_DATA extra.
     */
    private void sendSongRemovedBroadcast(String songData){

        Intent intent = new Intent("com.lorberen.musicplayer.service.BROADCAST_SONG_REMOVED");

        intent.putExtra("com.lorberen.musicplayer.service.SONG_REMOVED_DATA",songData);

        sendBroadcast(intent);
    }

    /**
     * Asks the service to reload the stored queue; sent by onStop after saveQueueOrder.
     */
    private void sendSongLoadBroadcast(){

        Intent intent = new Intent("com.lorberen.musicplayer.service.BROADCAST_LOAD_NEW_SONGS");

        sendBroadcast(intent);
    }

    /**
     * Writes each row's list index as sort_order, matched by path and this playlist's name; a list
     * of A, B, C stores 0, 1 and 2. Each update has its own try so one failing row does not stop
     * the rest.
     */
    private void savePlaylistSongsOrder(){

        Log.d(TAG, "savePlaylistOrder: ");

        if ((underPlaylistSongList != null) && (underPlaylistSongList.size() > 0)) {

            DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

            for (int i = 0; i < underPlaylistSongList.size(); i++) {

                ContentValues values = new ContentValues();

                values.put("sort_order", i);

                String selection = "song_data = ?  AND playlist_name = ? ";
                Song currentSong = underPlaylistSongList.get(i);
                String songData = currentSong.getData();
                String[] selectionArgs = {songData, category};

                try {
                    sqLiteDatabase.update("playlist_songs_table", values, selection, selectionArgs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The playing song may have moved, so its new index is stored with the queue; the service
     * reloads both and Next plays the song that now follows it.
     */
    private void saveQueueOrder(){
        storageUtil.setQueue(underPlaylistSongList);
        int playingIndex = underPlaylistSongList.indexOf(storageUtil.getCurrentSong());
        if(playingIndex != -1){
            storageUtil.setCurrentSongIndex(playingIndex,activeSongData);
        }
    }

    /**
     * Saving happens only after a drag; playlist_sorted stays true, so later stops save again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        Log.d(TAG, "onStop: ");

        if(playlist_sorted){

            if(type == 9){

                savePlaylistSongsOrder();
            }

            if(type == 10){

                // The order is stored before the broadcast so the service reloads the new queue
                // and playing index.
                saveQueueOrder();

                sendSongLoadBroadcast();
            }

        }
    }

    /**
     * Sends the chosen song's path to the service under PLAY_NEXT_DATA.
     */
    private void sendPlayNextBroadcast(String songData){

        Intent intent = new Intent("com.lorberen.musicplayer.service.BROADCAST_PLAY_NEXT");

        intent.putExtra("com.lorberen.musicplayer.service.PLAY_NEXT_DATA",songData);

        sendBroadcast(intent);
    }

    /**
     * Mode 1 passes the queue's type, category and sub category instead of a song path, so
     * PlayListActivity works on the whole queue.
     */
    private void playlistQueue(){

        Intent intent = new Intent(UnderPlaylistActivity.this,PlayListActivity.class);

        intent.putExtra("com.lorberen.musicplayer.playlist.TYPE_ADD_TO_PLAYLIST", 1);
        intent.putExtra("com.lorberen.musicplayer.playlist.SONG_TYPE_ADD_TO_PLAYLIST", 10);
        intent.putExtra("com.lorberen.musicplayer.playlist.CATEGORY_ADD_TO_PLAYLIST", "Queue");
        intent.putExtra("com.lorberen.musicplayer.playlist.SUB_CATEGORY_ADD_TO_PLAYLIST", "0");

        startActivity(intent);
    }

    /**
     * Theme 2 uses a solid color, 6 the bg6 drawable, 1 the custom image from the database, and
     * anything else a two color gradient from StorageUtil. If bg6 cannot be found the stored theme
     * becomes 0 and the method calls itself, which then takes the gradient branch.
     */
    private void setActivityTheme(){

        int theme = storageUtil.getSelectedTheme();

        RelativeLayout relativeLayout = findViewById(R.id.rel_layout_root_under_playlist);

        switch (theme){

            case 2:

                relativeLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark2));

                break;

            case 6:

                try {
                    relativeLayout.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg6));

                } catch (Resources.NotFoundException e) {

                    // fall back to the default theme
                    if(storageUtil != null) {

                        storageUtil.setSelectedTheme(0);

                        setActivityTheme();

                    }else {

                        storageUtil = new StorageUtil(getApplicationContext());

                        storageUtil.setSelectedTheme(0);

                        setActivityTheme();

                    }
                    e.printStackTrace();
                }

                break;

            case 1:

                try {
                    // Any failure building the custom image background is logged and the current
                    // background stays.
                    relativeLayout.setBackground(new BitmapDrawable(getResources(),getCustomImage()));
                }catch (Exception e){
                    e.printStackTrace();
                }

                break;

            default:

                int[] colors = new int[]{Color.parseColor(storageUtil.getColor1()), Color.parseColor(storageUtil.getColor2())};

                GradientDrawable gradientDrawable = new GradientDrawable(getGradientOrientation(storageUtil.getGradientStyle()),colors);

                gradientDrawable.setCornerRadius(0f);

                relativeLayout.setBackground(gradientDrawable);

                break;
        }
    }

    /**
     * Maps the stored style to a gradient direction; for example 3 gives BOTTOM_TOP, while 5 and
     * any unlisted value give TR_BL.
     */
    private GradientDrawable.Orientation getGradientOrientation(int gradientStyle){

        switch (gradientStyle){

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

            default:

                return GradientDrawable.Orientation.TR_BL;
        }
    }

    /**
     * Reads the image blob from the first custom_theme row and decodes it; a failed query, no rows
     * or a null blob returns null.
     */
    private Bitmap getCustomImage(){

        DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();

        Cursor cursor = null;

        try {
            cursor = sqLiteDatabase.query("custom_theme",null,null,null,null,null,null);
        }catch (Exception e){
            e.printStackTrace();
        }

        byte[] bytes = null;

        if(cursor != null){

            if(cursor.moveToFirst()){

                bytes = cursor.getBlob(cursor.getColumnIndex("image"));
            }
            cursor.close();
        }

        if(bytes != null){

            return BitmapFactory.decodeByteArray(bytes,0,bytes.length);

        }

        return null;
    }

    /**
     * Both unregister helpers catch IllegalArgumentException, which covers receivers that were
     * never registered when onCreate returned early.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy: ");

        unregisterExitBroadcastReceiver();

        unregisterSongChangeBroadcastReceiver();
    }

    /**
     * Replaces the first row whose path equals songData with a copy carrying the new playing flag
     * and redraws only that row; if no row matches, nothing changes.
     */
    private void setPlayingSong(String songData,boolean isPlaying){

        for (int i = 0; i < underPlaylistSongList.size(); i++) {

            Song song = underPlaylistSongList.get(i);

            if(song.getData().equals(songData)){

                Song updatedSong = new Song(song.getTitle(),song.getArtist(),song.getAlbum(),song.getAlbum_id(),song.getSize(),song.getData(),isPlaying);

                underPlaylistSongList.set(i,updatedSong);

                adapterUnderPlaylist.notifyItemChanged(i);

                break;
            }
        }
    }

    /**
     * A failed registration is logged instead of thrown to the caller.
     */
    private void registerExitBroadcastReceiver() throws IllegalArgumentException {

        try {
            IntentFilter exitAppBroadcastIntentFilter = new IntentFilter("com.lorberen.musicplayer.service.BROADCAST_EXIT_APP");
            registerReceiver(exitAppBroadcastReceiver, exitAppBroadcastIntentFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void unregisterExitBroadcastReceiver() throws IllegalArgumentException{

        try {
            unregisterReceiver(exitAppBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    private void registerSongChangeBroadcastReceiver(){

        try {
            IntentFilter intentFilter = new IntentFilter("com.lorberen.musicplayer.service.BROADCAST_SONG_CHANGE_ACTION");
            registerReceiver(songChangeReceiver, intentFilter);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void unregisterSongChangeBroadcastReceiver(){
        try {
            unregisterReceiver(songChangeReceiver);

        }catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the list by title ascending into the same instance, toggles the no items text by the
     * result size and redraws; it does nothing when onCreate never produced a list.
     */
    private void refreshAdapter(){
        
        Log.d(TAG, "refreshAdapter: ");

        if(underPlaylistSongList != null){
            
            Log.d(TAG, "refreshAdapter: before clear: "+ underPlaylistSongList.size());

            underPlaylistSongList.clear();

            Log.d(TAG, "refreshAdapter: after clear");

            ArrayList<Song> songList = new GetSongListUtil().getSongListUtil(this,type,category,sub_category,MediaStore.Audio.Media.TITLE,"ASC");

            if(songList == null){
                return;
            }

            if(songList.size()<=0){

                TextView txNoItems = findViewById(R.id.txNoItemsUnderPlaylist);

                txNoItems.setVisibility(View.VISIBLE);

            }else {

                TextView txNoItems = findViewById(R.id.txNoItemsUnderPlaylist);

                txNoItems.setVisibility(View.GONE);
            }

            underPlaylistSongList.addAll(songList);

            
            Log.d(TAG, "refreshAdapter: after load size: "+ underPlaylistSongList.size() );

            adapterUnderPlaylist.notifyDataSetChanged();

            Log.d(TAG, "refreshAdapter: after notify data set changed: "+ adapterUnderPlaylist.getItemCount());
        }

    }

    /**
     * Reloads only after returning from the song addition screen, but applies the stored theme on
     * every start so a theme changed elsewhere shows here.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "onStart: ");

        if(refresh){
            refreshAdapter();
            refresh = false;
        }

        setActivityTheme();

    }
}
