/*
 * Shows the user's recently played songs in a list and turns taps into playback requests to the
 * music service. A tap checks that the file still exists both on disk and in MediaStore, stores
 * the whole list as the queue in StorageUtil, then sends load and play broadcasts. The per-row
 * action button opens a shared side dialog whose actions go to helper classes, to activities or to
 * service broadcasts. Delete runs through the runtime WRITE_EXTERNAL_STORAGE permission flow and
 * relies on the currentSong and currentIndex fields set when the dialog opened. A registered
 * receiver follows song-change broadcasts and moves the playing flag from one row to another.
 */
package com.lorberen.musicplayer.recentplay;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.activity.SettingsActivity;
import com.lorberen.musicplayer.playlist.PlayListActivity;
import com.lorberen.musicplayer.playlist.UnderPlaylistActivity;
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

/**
 * Tab fragment for the recent-play list; it holds the list, its adapter and the row picked in the
 * action dialog as fields shared by the click handlers, the permission callbacks and the
 * song-change receiver.
 */
public class RecentPlayTab extends Fragment {

    private static final String TAG = "RecentPlayTab";
    /**
     * Passed with every WRITE_EXTERNAL_STORAGE request made here, both directly and from the
     * explanation dialog.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1002;
    private StorageUtil storageUtil;
    /**
     * Null when storage permission is missing and null or empty when nothing was loaded; in those
     * cases onCreateView returns early and no adapter or receiver exists.
     */
    private ArrayList<Song> recentPlayList;
    private SongListAdapter adapterRecentPlay;
    /**
     * Path of the song currently marked as playing, so the next song-change broadcast knows which
     * row to clear before it marks the new one.
     */
    private String activeSongData;
    /**
     * Built lazily on the first action click and then reused for every row; its listeners are
     * replaced each time it is opened.
     */
    private Dialog songActionDialog;
    /**
     * Set on each action click and read later by the dialog actions and by deleteSong, possibly
     * after a permission round trip, so opening the dialog for another row retargets any pending
     * action.
     */
    private Song currentSong;
    private int currentIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tab_recent_play,container,false);
        Log.d(TAG, "onCreateView: ");

        // Must be created before the permission check below, which reads the stored permission
        // flag through it.
        storageUtil = new StorageUtil(requireActivity());

        // Without permission the empty-state text is reused to show the denial message; no options
        // menu, adapter or receiver is set up, and the unregister in onDestroy then throws
        // IllegalArgumentException, which is caught there.
        if (!storageUtil.getPermissionGranted()){
            TextView txPermissionDenied = view.findViewById(R.id.txNoItemsRecentPlay);
            txPermissionDenied.setText(requireActivity().getResources().getString(R.string.permission_denied));
            txPermissionDenied.setVisibility(View.VISIBLE);
            return view;
        }

        GetSongListUtil getSongListUtil = new GetSongListUtil();
        // The loader returns either null or a list; both null and an empty result lead to the same
        // no-items view below.
        recentPlayList = getSongListUtil.getSongListUtil(requireActivity(), 6, "Recent Play", "0", null, null);

        if (recentPlayList == null) {
            TextView textView = view.findViewById(R.id.txNoItemsRecentPlay);
            textView.setVisibility(View.VISIBLE);
            return view;
        } else if (recentPlayList.size() <= 0) {
            TextView textView = view.findViewById(R.id.txNoItemsRecentPlay);
            textView.setVisibility(View.VISIBLE);
            return view;
        }

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Only requested once there is a list to show, so the settings and queue menu appears only
        // in that case.
        setHasOptionsMenu(true);
        setAdapter(view);

        adapterRecentPlay.setSongClickListener(new SongObjectClickListener() {
            @Override
            public void songObjectClick(final int position) {
                requestNewSong(position);
            }

            @Override
            public void songActionClick(final int position) {

                // The dialog and its window settings are created only on the first action click.
                if (songActionDialog == null){
                    initializeSongActionDialog();
                }

                currentSong = recentPlayList.get(position);
                currentIndex = position;

                // title and data are captured for this opening of the dialog and used by the
                // listeners below; the listeners for queue, details, ringtone, share and delete
                // read currentSong instead.
                String title = currentSong.getTitle();
                final String data = currentSong.getData();

                // All seven listeners are attached again on every opening, replacing those from
                // the previous row, so each action always refers to the row tapped last.
                songActionDialog.show();

                // initialize dialog items
                TextView txPlayNext = songActionDialog.findViewById(R.id.txPlayNextSongAction);
                TextView txAddToPlaylist = songActionDialog.findViewById(R.id.txAddToPlaylistSongAction);
                TextView txDetails = songActionDialog.findViewById(R.id.txDetailsSongAction);
                TextView txRingtone = songActionDialog.findViewById(R.id.txRingtoneSongAction);
                TextView txShare = songActionDialog.findViewById(R.id.txShareSongAction);
                TextView txDelete = songActionDialog.findViewById(R.id.txDeleteSongAction);
                TextView txAddToQueue = songActionDialog.findViewById(R.id.txAddToQueueSongAction);


                //remove ringtone if version is greater or equals to marshmallow
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    txRingtone.setVisibility(View.GONE);
                }

                // set onclick listeners
                txAddToQueue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        songActionDialog.dismiss();

                        EnqueueSingleSongUtil enqueueSingleSongUtil = new EnqueueSingleSongUtil();
                        enqueueSingleSongUtil.enqueueSong(requireActivity(), currentSong);
                    }
                });
                txPlayNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        songActionDialog.dismiss();

                        // Sends the path to the service as a play-next request rather than
                        // changing the stored queue here.
                        sendPlayNextBroadcast(data);
                    }
                });

                txAddToPlaylist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        songActionDialog.dismiss();

                        // Opens the playlist picker with the song path in extras; the picker does
                        // the adding.
                        Intent intent = new Intent(requireActivity(), PlayListActivity.class);
                        intent.putExtra("com.lorberen.musicplayer.playlist.TYPE_ADD_TO_PLAYLIST", 0);
                        intent.putExtra("com.lorberen.musicplayer.playlist.SONG_DATA_ADD_TO_PLAYLIST", data);
                        startActivity(intent);
                    }
                });

                txDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        songActionDialog.dismiss();

                        SongDetailsDialogUtil songDetailsDialogUtil = new SongDetailsDialogUtil();
                        songDetailsDialogUtil.showSongDetails(requireActivity(), currentSong);
                    }
                });

                // The listener is still attached on API 23 and later even though the row is hidden
                // there, so it only fires on older versions.
                txRingtone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        songActionDialog.dismiss();

                        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

                        builder.setTitle("Confirmation!")
                                .setMessage(title + "\n\n     as default Ringtone?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SetRingtoneUtil setRingtoneUtil = new SetRingtoneUtil();
                                        // Runs only after the user confirms; Cancel does nothing
                                        // but close the confirmation.
                                        setRingtoneUtil.setRingtone(requireActivity(), currentSong);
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

                        // Shares the path of the song last picked in the dialog.
                        shareMp3(currentSong.getData());
                    }
                });

                txDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        songActionDialog.dismiss();

                        // The file is checked for existence before the confirmation, so a missing
                        // file gets a toast and never reaches the permission flow.
                        String data = currentSong.getData();
                        File file = new File(data);

                        if (file.exists()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                            builder.setTitle("Are you Sure!")
                                    .setMessage(title + "\n\n will be deleted permanently")
                                    .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Deletion itself happens in deleteSong, either at
                                            // once if permission is held or after the permission
                                            // result arrives.
                                            checkWriteExternalStoragePermission();
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        } else {
                            Toast.makeText(getActivity(), title + " doesn't exist", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        activeSongData = storageUtil.getCurrentSong().getData();
        // register song change broadcast receiver
        registerSongChangeBroadcastReceiver();
        return view;
    }

    /**
     * Three outcomes: permission held leads straight to deleteSong; permission denied before leads
     * to the explanation dialog; otherwise the system permission prompt is shown and the result
     * goes to onRequestPermissionsResult.
     */
    private void checkWriteExternalStoragePermission() {
        // Check if the app has permission to delete a file from external storage
        if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If permission is not granted, request it from the user

            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // shouldShowRequestPermissionRationale is true only after an earlier denial
                // without "don't ask again", so first-time requests skip the explanation.
                permissionExplanation();

            } else {    // permission is not available and never requested before

                // Permission is not available request permission
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            }
        } else {

            // Permission is already held, so the song picked in the dialog is deleted without any
            // prompt.
            deleteSong();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result entry is looked at; an empty grantResults array, which arrives
        // when the request is interrupted, does nothing at all.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // Permission granted. You can now delete the file from external storage.
            deleteSong();
        } else if (grantResults.length > 0) {
            // Permission denied.

            if (!shouldShowRequestPermissionRationale(permissions[0])) { // Permission denied with never ask again.

                // After a denial, a false rationale flag means "don't ask again" was chosen, so
                // the system will not prompt again and only the settings screen can grant it.
                manualPermission();

            } else {

                Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void manualPermission() {
        // redirect user to application setting
        Toast.makeText(getActivity(), "Please allow permission manually to delete this song", Toast.LENGTH_SHORT).show();

        // Opens this app's details page in system settings, built from a package: URI holding the
        // app's own package name.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        Uri uri = Uri.fromParts("package", requireActivity().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    private void permissionExplanation() {

        // Allow sends the same permission request as the direct path, so the result lands in
        // onRequestPermissionsResult; Deny only shows a toast.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Write External Storage")
                .setMessage("Without this permission cannot delete the song.\n Please grant permission!")
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Permission is not available request permission
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                    }
                })
                .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    /**
     * Deletes currentSong and, only if the helper reports success, removes the row at
     * currentIndex, tells the service the path is gone, and animates the removal.
     */
    private void deleteSong() {
        DeleteSongUtil deleteSongUtil = new DeleteSongUtil();
        if (!deleteSongUtil.deleteSong(requireActivity(), currentSong)) return;
        recentPlayList.remove(currentIndex);
        sendSongRemovedBroadcast(currentSong.getData());
        // The list entry is removed before the adapter is notified so the adapter's item count
        // already matches the removal.
        adapterRecentPlay.notifyItemRemoved(currentIndex);
    }

    /**
     * Plays the song at position with the whole recent list as queue. Example: list [A, B, C], tap
     * 0 with A missing: A is removed, the call repeats with 0 and checks B; if every song is
     * missing the list empties and the first check returns, since 0 >= 0.
     */
    private void requestNewSong(int position) {
        if (position >= recentPlayList.size()) {
            return;
        }

        // find if selected audio is exist
        String audioData = recentPlayList.get(position).getData();

        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // The path is bound as a parameter, so it must match the whole DATA value.
        String selection = MediaStore.Audio.Media.DATA + " = ? ";
        String[] selectionArgs = {audioData};

        Cursor cursor = null;
        int count = 0;

        try {
            // Only the _ID column is asked for because just the row count matters here; a failing
            // query leaves cursor null, count stays 0, and the song is treated as missing.
            cursor = requireActivity().getContentResolver().query(contentUri, new String[]{MediaStore.Audio.Media._ID}, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            count = cursor.getCount();

            cursor.close();
        }

        // if song doesn't exist notify user and check again
        if (!new File(recentPlayList.get(position).getData()).exists() || count <= 0) {
            // A song is dropped if either its file is gone or MediaStore has no row for its path.
            Toast.makeText(getActivity(), recentPlayList.get(position).getTitle() + " doesn't exist", Toast.LENGTH_SHORT).show();

            recentPlayList.remove(position);
            adapterRecentPlay.notifyItemRemoved(position);
            // Removing an entry shifts the next song into the same position, so this retry checks
            // and plays that song, and this call stops. It keeps removing until it finds a playable
            // song or runs off the end of the list.
            requestNewSong(position);
            return;
        }
        // otherwise continue play

        boolean songsAvailability = storageUtil.getSongsAvailability();

        if (position >= recentPlayList.size())
            return;

        // Details from an earlier queue are cleared first whenever songs were already marked
        // available, so nothing from the old queue is left in storage.
        if (songsAvailability) {
            storageUtil.clearStorageSongDetails();
            Log.d(TAG, "requestNewSong: songsAvailable");
        }

        // The availability flag and the queue are written before the load broadcast, so they are
        // already in storage when it is sent.
        storageUtil.setSongsAvailability(true);
        storageUtil.setQueue(recentPlayList);

        // Tells the service a new queue is stored; the play broadcast follows only after the start
        // index is saved.
        Intent broadcastService = new Intent("com.lorberen.musicplayer.service.BROADCAST_LOAD_NEW_SONGS");
        requireActivity().sendBroadcast(broadcastService);

        Log.d(TAG, "requestNewSong: songs stored");

        // Stores both the index and the path of the chosen song, so the current song is identified
        // by position and by file.
        storageUtil.setCurrentSongIndex(position, recentPlayList.get(position).getData());

        Intent broadCastPlayNewSong = new Intent("com.lorberen.musicplayer.service.BROADCAST_PLAY_NEW_SONG");
        requireActivity().sendBroadcast(broadCastPlayNewSong);
    }

    /**
     * Wires the list to a vertical RecyclerView; adapterRecentPlay must exist before onCreateView
     * attaches the click listener to it.
     */
    private void setAdapter(View v) {

        RecyclerView recyclerViewRecentPlay = v.findViewById(R.id.recyclerViewRecentPlay);
        adapterRecentPlay = new SongListAdapter(requireActivity(), recentPlayList);

        recyclerViewRecentPlay.setLayoutManager(new LinearLayoutManager(requireActivity()));
        //whenever size of layout will be same we will use has fixed size
        recyclerViewRecentPlay.setHasFixedSize(true);
        recyclerViewRecentPlay.setAdapter(adapterRecentPlay);
        //it means recyclerView will cache 30 view holders
        recyclerViewRecentPlay.setItemViewCacheSize(30);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: ");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        // unregister song change broadcast receiver
        unregisterSongChangeBroadcastReceiver();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_settings_queue_general, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_item_settings_queue_general_settings) {
            // Both menu items start an activity and then fall through to the superclass result
            // rather than returning true.
            startActivity(new Intent(requireActivity(), SettingsActivity.class));
        } else if (item.getItemId() == R.id.menu_item_settings_queue_general_queue) {
            navigateToQueue();
        }
        return super.onOptionsItemSelected(item);
    }

    private void navigateToQueue() {
        // Opens the shared playlist screen with the current-queue type and the "Now Playing"
        // category as extras.
        Intent intent = new Intent(requireActivity(), UnderPlaylistActivity.class);

        intent.putExtra("com.lorberen.musicplayer.playlist.SONGS_TYPE", 10);
        intent.putExtra("com.lorberen.musicplayer.playlist.CATEGORY", "Now Playing");

        startActivity(intent);
    }

    private void initializeSongActionDialog() {
        // A title-less dialog pinned to the end edge that wraps its content; it closes on back and
        // on outside touch.
        songActionDialog = new Dialog(requireActivity());
        songActionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        songActionDialog.setContentView(R.layout.song_action_layout);

        Window window = songActionDialog.getWindow();

        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.END;
            // A dim amount of 0 leaves the list behind the dialog fully visible.
            layoutParams.dimAmount = 0;
            window.setAttributes(layoutParams);
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        songActionDialog.setCancelable(true);
        songActionDialog.setCanceledOnTouchOutside(true);
    }

    private void shareMp3(String data) {

        File file = new File(data);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + data));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "Share Song"));
        } else {

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            if (file.exists()) {
                intent.setType("audio/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + data));
                startActivity(Intent.createChooser(intent, "Share Song"));
            }
        }

    }

    /**
     * Lets the service drop a deleted path from its own state; the path is the only payload.
     */
    private void sendSongRemovedBroadcast(String songData) {
        Intent intent = new Intent("com.lorberen.musicplayer.service.BROADCAST_SONG_REMOVED");
        intent.putExtra("com.lorberen.musicplayer.service.SONG_REMOVED_DATA", songData);
        requireActivity().sendBroadcast(intent);
    }

    /**
     * Asks the service to play the given path next; this tab's list is not changed.
     */
    private void sendPlayNextBroadcast(String data) {
        Intent intent = new Intent("com.lorberen.musicplayer.service.BROADCAST_PLAY_NEXT");
        intent.putExtra("com.lorberen.musicplayer.service.PLAY_NEXT_DATA", data);
        requireActivity().sendBroadcast(intent);
    }

    /**
     * On each song-change broadcast it clears the old playing row, reads the new current song from
     * storage, and marks that row; other actions are ignored.
     */
    private final BroadcastReceiver songChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lorberen.musicplayer.service.BROADCAST_SONG_CHANGE_ACTION".equals(intent.getAction())) {
                // Clearing must happen before activeSongData is overwritten, or the old row would
                // keep its playing mark.
                setPlayingSong(activeSongData, false);
                activeSongData = storageUtil.getCurrentSong().getData();
                setPlayingSong(activeSongData, true);
            }
        }
    };

    // register song change broadcast receiver
    private void registerSongChangeBroadcastReceiver() {
        // Registered only at the end of onCreateView when a list was loaded; a repeated
        // registration failure is caught and logged.
        try {
            IntentFilter songChangeIntentFilter = new IntentFilter("com.lorberen.musicplayer.service.BROADCAST_SONG_CHANGE_ACTION");
            requireActivity().registerReceiver(songChangeReceiver, songChangeIntentFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    // unregister song change broadcast receiver
    private void unregisterSongChangeBroadcastReceiver() {
        // Runs from onDestroy even when registration never happened, where the
        // IllegalArgumentException is caught and logged.
        try {
            requireActivity().unregisterReceiver(songChangeReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the first row whose path equals data and replaces it with a copy carrying the new
     * playing flag, then refreshes only that row. A null or unknown path matches nothing, so
     * nothing changes.
     */
    private void setPlayingSong(String data, boolean isPlaying) {
        for (int i = 0; i < recentPlayList.size(); i++) {
            Song song = recentPlayList.get(i);
            if (song.getData().equals(data)) {
                // The Song is rebuilt rather than changed in place, copying every field except the
                // playing flag.
                recentPlayList.set(i, new Song(song.getTitle(), song.getArtist(), song.getAlbum(), song.getAlbum_id(), song.getSize(), song.getData(), isPlaying));
                adapterRecentPlay.notifyItemChanged(i);
                return;
            }
        }
    }
}
