/*
 * Shows a list of songs fetched from GetSongListUtil and lets the user play one or open a per-row
 * action dialog. Tapping a row checks that the file still exists, then writes the whole list as
 * the queue into StorageUtil and broadcasts to the playback service to load and play it. The
 * action dialog records the chosen row in currentSong and currentIndex, which its handlers and the
 * later delete path read, including after a permission request returns. A song-change receiver is
 * registered once the list is shown and unregistered in onDestroy; it moves the playing flag
 * between rows by matching data paths.
 */
package com.lorberen.musicplayer.mostplay;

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

import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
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

public class MostPlayTab extends Fragment {

    private static final String TAG = "MostPlayTab";

    /**
     * Request code passed with both WRITE_EXTERNAL_STORAGE requests made from this fragment.
     */
    private static final int P_WRITE_EXTERNAL_STORAGE = 1002;

    /**
     * The adapter wraps the same mostPlayList instance, so every remove or set on the list is
     * followed by a notify call with the same index.
     */
    private SongListAdapter adapterMostPlay;
    private ArrayList<Song> mostPlayList;

    /**
     * Set each time the action dialog opens and read later by the dialog handlers and deleteSong,
     * possibly after a permission round trip, so they act on the row last opened.
     */
    private Song currentSong;
    private int currentIndex;

    /**
     * Created lazily on the first action click and reused for every later row.
     */
    private Dialog songActionDialog;
    private StorageUtil storageUtil;
    /**
     * Data path of the row currently flagged as playing; the receiver uses it to clear the old
     * flag before setting the new one.
     */
    private String activeSongData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.tab_most_play, container, false);
        Log.d(TAG, "onCreateView: ");

        // Kept in a field because the song-change receiver reads the current song from it.
        storageUtil = new StorageUtil(requireActivity());

        // Without the stored permission flag, a permission message is shown and the method returns
        // before the list, adapter or receiver are set up, so mostPlayList and adapterMostPlay
        // stay null on this path.
        if (!(new StorageUtil(requireActivity())).getPermissionGranted()) {
            TextView txNoItemsMostPlay = rootView.findViewById(R.id.txNoItemsMostPlay);
            txNoItemsMostPlay.setText(requireActivity().getResources().getString(R.string.permission_denied));
            txNoItemsMostPlay.setVisibility(View.VISIBLE);
            return rootView;
        }

        // A null result shows the empty-state text with its layout default, while an empty list is
        // handled by the else branch further down.
        mostPlayList = new GetSongListUtil()
                .getSongListUtil(requireActivity(), 7, "Most Play", "0",
                null, null);

        if(mostPlayList == null) {
            TextView txNoItemsMostPlay = rootView.findViewById(R.id.txNoItemsMostPlay);
            txNoItemsMostPlay.setVisibility(View.VISIBLE);
            return rootView;
        }

        // reset the VM policy so file:// uris can be shared
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // The menu, adapter, click handling and song-change receiver are set up only for a
        // non-empty list.
        if (mostPlayList.size() > 0) {
            setHasOptionsMenu(true);
            setAdapter(rootView);

            adapterMostPlay.setSongClickListener(new SongObjectClickListener() {
                @Override
                public void songObjectClick(int index) {
                    // A plain row tap starts playback from that row, with the whole list used as
                    // the queue.
                    requestNewSong(index);
                }

                @Override
                public void songActionClick(int index) {
                    // Built only once; later clicks reuse the same dialog, which is why every
                    // listener below is replaced each time it opens.
                    if (songActionDialog == null) {
                        initializeSongActionDialog();
                    }
                    // The song and index are copied into fields that the handlers read, while
                    // title and data are final locals captured per opening.
                    currentSong = mostPlayList.get(index);
                    currentIndex = index;

                    final String title = currentSong.getTitle();
                    final String data = currentSong.getData();

                    songActionDialog.show();

                    TextView playNext = songActionDialog.findViewById(R.id.txPlayNextSongAction);
                    TextView addToPlaylist = songActionDialog.findViewById(R.id.txAddToPlaylistSongAction);
                    TextView details = songActionDialog.findViewById(R.id.txDetailsSongAction);
                    TextView ringtone = songActionDialog.findViewById(R.id.txRingtoneSongAction);
                    TextView share = songActionDialog.findViewById(R.id.txShareSongAction);
                    TextView delete = songActionDialog.findViewById(R.id.txDeleteSongAction);
                    TextView addToQueue = songActionDialog.findViewById(R.id.txAddToQueueSongAction);

                    // On API 23 and above the ringtone row is hidden; nothing sets it visible
                    // again, so it stays hidden on the reused dialog.
                    if (Build.VERSION.SDK_INT>=23){
                        ringtone.setVisibility(View.GONE);
                    }

                    addToQueue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            songActionDialog.dismiss();
                            // Appends only this song to the existing queue instead of replacing
                            // it.
                            new EnqueueSingleSongUtil().enqueueSong(requireActivity(), currentSong);
                        }
                    });

                    playNext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            songActionDialog.dismiss();
                            // The service is told which song to play next by its file path.
                            sendPlayNextBroadcast(data);
                        }
                    });

                    addToPlaylist.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            songActionDialog.dismiss();
                            Intent intent = new Intent(requireActivity(), PlayListActivity.class);
                            // Type 0 and the song's data path tell PlayListActivity which song to
                            // add.
                            intent.putExtra("com.lorberen.musicplayer.playlist.TYPE_ADD_TO_PLAYLIST", 0);
                            // send data of this song
                            intent.putExtra("com.lorberen.musicplayer.playlist.SONG_DATA_ADD_TO_PLAYLIST", data);
                            startActivity(intent);
                        }
                    });

                    details.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            songActionDialog.dismiss();
                            new SongDetailsDialogUtil().showSongDetails(requireActivity(), currentSong);
                        }
                    });

                    ringtone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            songActionDialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                            builder.setTitle("Confirmation!")
                                    .setMessage(title+"\n\n     as default Ringtone?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Reads the currentSong field, not the captured title,
                                            // so it uses whichever row was opened last.
                                            new SetRingtoneUtil().setRingtone(requireActivity(), currentSong);
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // go back
                                        }
                                    }).show();
                        }
                    });

                    share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            songActionDialog.dismiss();
                            // Shares the file at the song's data path; see shareMp3 for how the
                            // URI is built.
                            shareMp3(currentSong.getData());
                        }
                    });

                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            songActionDialog.dismiss();
                            final String file = currentSong.getData();
                            // The confirmation dialog is offered only when the file is on disk;
                            // otherwise a toast names the missing song.
                            if (new File(file).exists()) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                                builder.setTitle("Are you Sure!")
                                        .setMessage(title+"\n\n will be deleted permanently")
                                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Deletion goes through the permission check, which
                                                // may finish in onRequestPermissionsResult instead
                                                // of here.
                                                checkWriteExternalStoragePermission();
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // go back
                                            }
                                        }).show();
                            }
                            else
                                Toast.makeText(getActivity(), title + " doesn't exist", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });

            registerSongChangeBroadcastReceiver();
            activeSongData = storageUtil.getCurrentSong().getData();

        } else {
            // display text message
            TextView txNoItemsMostPlay = rootView.findViewById(R.id.txNoItemsMostPlay);
            txNoItemsMostPlay.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /**
     * Has three outcomes: already granted deletes at once, a needed rationale shows
     * permissionExplanation, and otherwise the system request is made and the result arrives in
     * onRequestPermissionsResult.
     */
    private void checkWriteExternalStoragePermission() {
        if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // We need to explain why the permission
                permissionExplanation();
            } else {
                // Permission has not been asked yet
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        P_WRITE_EXTERNAL_STORAGE);
            }
        }
        else {
            // Permission has been granted.
            deleteSong();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the first grant result is read, because each request from this fragment asks for a
        // single permission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as from an interrupted request, is ignored.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission has been granted
            deleteSong();
        } else if (grantResults.length > 0) {
            // permission has been denied
            if (!shouldShowRequestPermissionRationale(permissions[0]))
                // user has denied permission as well as don't ask again
                // manually allow permission
                manualPermission();
            else
                // permission has been denied but not don't ask again
                Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens this app's system details screen, built from a "package" URI with the app's package
     * name, where the user can grant the permission by hand.
     */
    private void manualPermission() {
        Toast.makeText(getActivity(),"Please allow permission manually to delete this song", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", requireActivity().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Choosing Allow repeats the same system request; Deny only shows a toast and leaves the song
     * in place.
     */
    private void permissionExplanation() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle("Write External Storage")
                .setMessage("Without this permission cannot delete the song.\n Please grant permission!" )
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Call request permission again
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                P_WRITE_EXTERNAL_STORAGE);
                    }
                })
                .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_SHORT).show();
                    }
                })
                .show();

    }

    private void deleteSong() {
        // If DeleteSongUtil reports failure the list and adapter are left unchanged.
        if (!new DeleteSongUtil().deleteSong(requireActivity(), currentSong)) return;
        // removing from the list
        mostPlayList.remove(currentIndex);
        // The row is removed from the list before the adapter is notified so the adapter's count
        // matches; currentSong still holds the removed Song, so its path is available for the
        // broadcast.
        sendSongRemovedBroadcast(currentSong.getData());
        // notify item removed
        adapterMostPlay.notifyItemRemoved(currentIndex);
    }

    private void requestNewSong(int index) {

        // Guards both the first call and each retry below, which ends the recursion once the index
        // runs past the end.
        if (index >= mostPlayList.size())
            return;

        // Finding whether the song exists or not
        // if song exist in the device then head for further operation
        // else remove it from the list and display appropriate Toast message

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Matches MediaStore rows whose DATA column equals the song's file path; only the ID is
        // projected because only the row count is used.
        String where = MediaStore.Audio.Media.DATA + " = ? ";
        String[] filter = new String[]{mostPlayList.get(index).getData()};
        String[] projection = {MediaStore.Audio.Media._ID};
        Cursor music = null;
        try {
            // A failed query leaves music null, so numRows stays 0 and the song is treated as
            // missing.
            music = requireActivity().getContentResolver().query(uri, projection, where, filter, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int numRows = 0;

        if (music != null) {
            numRows = music.getCount();
            music.close();
        }

        // A song counts as missing when either its file is gone or MediaStore has no row for it.
        // Example: with three rows and index 1 missing, row 1 is removed, the list shrinks to two,
        // and the retry at index 1 tries the former third row; if that one is missing too, the
        // list becomes one long and the next call returns at the guard.
        if (!(new File(mostPlayList.get(index).getData()).exists()) || numRows <= 0) {
            // remove the song from the list and display a appropriate toast message
            Toast.makeText(getActivity(), mostPlayList.get(index).getTitle() + " doesn't exist", Toast.LENGTH_SHORT).show();
            mostPlayList.remove(index);
            // notify item removed
            adapterMostPlay.notifyItemRemoved(index);
            // retry, which plays the next row, so this call stops
            requestNewSong(index);
            return;
        }

        // A fresh StorageUtil is used here rather than the storageUtil field.
        StorageUtil storage = new StorageUtil(requireActivity());

        // check whether the songs are loaded previously or not
        boolean previouslyLoadedSongsAvailable = storage.getSongsAvailability();

        // getting the current index of the song being updated
        int currentIndex = index;

        if (currentIndex >= mostPlayList.size()) {
            return;
        }

        // Any previously stored queue is cleared before the new one is written.
        if (previouslyLoadedSongsAvailable) {
            // songs are being playing, so clear the StorageUtil
            storage.clearStorageSongDetails();

            Log.d(TAG, "requestNewSong: songsAvailable");

        }

        // Setting the flag as true so that playing service knows
        // that songs are loaded and store in the device
        storage.setSongsAvailability(true);

        // store the new audio list to the preferences
        storage.setQueue(mostPlayList);
        // sending a broadcast to play service to load the songs into the list
        Intent intent = new Intent("com.lorberen.musicplayer.service.BROADCAST_LOAD_NEW_SONGS");
        // The load broadcast goes out after the queue is stored, and the play broadcast only after
        // the current index and path are stored, so a receiver reading StorageUtil sees the new
        // values.
        requireActivity().sendBroadcast(intent);
        Log.d(TAG, "requestNewSong: songs stored");

        // Both the index and the data path of the chosen song are stored as the current song.
        storage.setCurrentSongIndex(currentIndex, mostPlayList.get(currentIndex).getData());
        Intent intent1 = new Intent("com.lorberen.musicplayer.service.BROADCAST_PLAY_NEW_SONG");
        requireActivity().sendBroadcast(intent1);

    }

    private void setAdapter(View rootView) {
        RecyclerView recyclerViewSong = rootView.findViewById(R.id.recyclerViewMostPlay);
        // The adapter holds mostPlayList itself, so list edits become visible only through the
        // notify calls made elsewhere.
        adapterMostPlay = new SongListAdapter(requireActivity(), mostPlayList);
        recyclerViewSong.setLayoutManager(new LinearLayoutManager(requireActivity()));
        recyclerViewSong.setHasFixedSize(true);
        recyclerViewSong.setAdapter(adapterMostPlay);
        // Keeps up to 30 offscreen row views cached before they are rebound.
        recyclerViewSong.setItemViewCacheSize(30);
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
        // Unregistering pairs with the registration made in onCreateView; when that registration
        // was skipped, the resulting IllegalArgumentException is caught inside the helper.
        unregisterSongChangeBroadcastReceiver();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Settings and queue items come from a shared menu resource; the menu is only enabled when
        // the list is non-empty.
        inflater.inflate(R.menu.menu_settings_queue_general,menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_settings_queue_general_settings){
            startActivity(new Intent(requireActivity(), SettingsActivity.class));
        }
        else if(item.getItemId() == R.id.menu_item_settings_queue_general_queue){
            navigateToQueue();
        }
        // The superclass result is returned even after one of the items has been handled.
        return super.onOptionsItemSelected(item);
    }

    private void navigateToQueue() {
        Intent intent = new Intent(requireActivity(), UnderPlaylistActivity.class);
        // Type 10 with the "Now Playing" category opens UnderPlaylistActivity on the queue.
        intent.putExtra("com.lorberen.musicplayer.playlist.SONGS_TYPE", 10);
        intent.putExtra("com.lorberen.musicplayer.playlist.CATEGORY", "Now Playing");
        startActivity(intent);
    }

    /**
     * Sets up a titleless dialog from song_action_layout, placed at the end edge without dimming
     * and sized to its content.
     */
    private void initializeSongActionDialog() {
        songActionDialog = new Dialog(requireActivity());
        songActionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        songActionDialog.setContentView(R.layout.song_action_layout);

        Window window = songActionDialog.getWindow();
        // getWindow can return null, in which case the dialog keeps its default placement and
        // size.
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = GravityCompat.END;
            // A dim amount of zero leaves the list behind the dialog fully visible.
            layoutParams.dimAmount = 0.0f;
            window.setAttributes(layoutParams);

            // size the dialog window to its content
            int width = WindowManager.LayoutParams.WRAP_CONTENT;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setLayout(width, height);
        }

        // the dialog can be dismissed with back or by touching outside it
        songActionDialog.setCancelable(true);
        // Touching outside the dialog closes it the same way as the back button, without running
        // any handler.
        songActionDialog.setCanceledOnTouchOutside(true);
    }

    private void shareMp3(String path) {

        File file = new File(path);

        if (Build.VERSION.SDK_INT >= 24) {

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "Share Song"));

        } else {

            Intent intent = new Intent(Intent.ACTION_SEND);

            // Below API 24, nothing is shared when the file is missing and no message is shown.
            if (file.exists()) {
                intent.setType("audio/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
                startActivity(Intent.createChooser(intent, "Share Song"));
            }
        }
    }

    /**
     * Tells the service, by data path, that a song was deleted so it can handle that song in its
     * own queue.
     */
    private void sendSongRemovedBroadcast(String data) {
        Intent intent = new Intent("com.lorberen.musicplayer.service.BROADCAST_SONG_REMOVED");
        intent.putExtra("com.lorberen.musicplayer.service.SONG_REMOVED_DATA", data);
        requireActivity().sendBroadcast(intent);
    }

    /**
     * The service receives only the data path of the song to play next.
     */
    private void sendPlayNextBroadcast(String data) {
        Intent intent = new Intent("com.lorberen.musicplayer.service.BROADCAST_PLAY_NEXT");
        intent.putExtra("com.lorberen.musicplayer.service.PLAY_NEXT_DATA", data);
        requireActivity().sendBroadcast(intent);
    }

    private void registerSongChangeBroadcastReceiver() {
        try {
            IntentFilter songChangeFilter = new IntentFilter("com.lorberen.musicplayer.service.BROADCAST_SONG_CHANGE_ACTION");
            // Registration happens once per view creation; a failed registration is logged and the
            // fragment simply gets no playing-flag updates.
            requireActivity().registerReceiver(songChangeReceiver, songChangeFilter);
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    private void unregisterSongChangeBroadcastReceiver() {
        try {
            requireActivity().unregisterReceiver(songChangeReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * On each song change, the old playing row is cleared, the new current song is read from
     * storageUtil, and its row is flagged. Example: if activeSongData is path A and storage now
     * reports path B, row A is set to not playing, the field becomes B, and row B is set to
     * playing.
     */
    private final BroadcastReceiver songChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lorberen.musicplayer.service.BROADCAST_SONG_CHANGE_ACTION".equals(intent.getAction())) {
                setPlayingSong(activeSongData, false);
                activeSongData = storageUtil.getCurrentSong().getData();
                setPlayingSong(activeSongData, true);
            }
        }
    };

    /**
     * Scans rows in order and updates only the first one whose data path equals songData; if no
     * row matches, nothing changes.
     */
    private void setPlayingSong(String songData, boolean isPlaying) {
        for (int i=0; i<mostPlayList.size(); i++) {
            Song song = mostPlayList.get(i);
            if(song.getData().equals(songData)) {
                // replacing the entry with a copy carrying the new playing flag
                song = new Song(song.getTitle(), song.getArtist(), song.getAlbum(),
                        song.getAlbum_id(), song.getSize(), song.getData(), isPlaying);
                mostPlayList.set(i, song);
                // Only the changed row is redrawn, not the whole list.
                adapterMostPlay.notifyItemChanged(i);
                break;
            }
        }
    }

}
