/*
 * Shows the song list that GetSongListUtil returns for the "Mini Tracks" category, and lets the
 * user play, sort, queue, share, set as ringtone or delete its entries. onCreateView loads the
 * list, sends row taps to requestNewSong and row action buttons to one shared pop-up dialog, and
 * registers a receiver that keeps the playing-row highlight in step with the player. Playback is
 * requested by writing the queue and index into StorageUtil and then sending broadcasts, so the
 * storage writes must happen first. currentSong and currentIndex are set when the action dialog
 * opens, and the later delete and permission callbacks act on them.
 */
package com.lorberen.musicplayer.minitracks;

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
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class MiniTracksTab extends Fragment {

    private static final String TAG = "MiniTracksTab";
    
    /**
     * Backing list for the RecyclerView. It stays null when storage permission is missing, and it
     * is only ever changed in place, so the adapter and this field keep pointing at the same
     * object.
     */
    private ArrayList<Song> miniTracks;
    private SongListAdapter adapterMiniTracks;

    /**
     * Both dialogs are created lazily on first use and then reused, with their click listeners
     * rebound each time they are shown.
     */
    private Dialog sortDialog;
    private Dialog songActionDialog;
    private int sortBy = 0; // 0 -> Title; 1 -> Album; 2 -> Artist; 3 -> Folder; 4 -> Date;
    private int sortSelection = 0; // 0 -> Ascending; 1 -> Descending;

    private StorageUtil storageUtil;

    /**
     * Row chosen in the action dialog. deleteSong runs later, possibly after a permission round
     * trip, and relies on these two fields still describing that row.
     */
    private Song currentSong;
    private int currentIndex;
    /**
     * Path of the song last marked as playing, so the receiver can clear that row's highlight
     * before marking the new one.
     */
    private String activeSongData;

    /**
     * Request code used by both permission requests in this fragment, from the direct request and
     * from the rationale dialog.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1002;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is returned on every early exit below, so the screen always shows
        // something even when no list is built.
        View root = inflater.inflate(R.layout.tab_mini_tracks, container, false);

        Log.d(TAG, "onCreateView: ");

        storageUtil = new StorageUtil(requireActivity());

        // Without the stored permission flag nothing else is set up: no adapter, no options menu
        // and no receiver.
        if(!storageUtil.getPermissionGranted()) {
            TextView txNoItems = root.findViewById(R.id.txNoItemsMiniTracks);
            txNoItems.setText(requireActivity().getResources().getString(R.string.permission_denied));
            txNoItems.setVisibility(View.VISIBLE);
            return root;
        }

        // Initial load is sorted by title in ascending order, which matches the defaults of sortBy
        // and sortSelection.
        miniTracks = new GetSongListUtil().getSongListUtil(requireActivity(), 5, "Mini Tracks", null, MediaStore.Audio.Media.TITLE, "ASC");

        // A null result returns the bare layout without the "no items" text, unlike an empty list,
        // which shows it.
        if(miniTracks == null) {
            return root;
        }

        if(miniTracks.size() <= 0) {
            TextView txNoItems = root.findViewById(R.id.txNoItemsMiniTracks);
            txNoItems.setVisibility(View.VISIBLE);
            return root;
        }

        // The options menu (sort, settings, queue) is only offered when there are tracks to act
        // on.
        setHasOptionsMenu(true);

        StrictMode.VmPolicy.Builder builder =  new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        setAdapter(root);

        adapterMiniTracks.setSongClickListener(new SongObjectClickListener() {
            @Override
            public void songObjectClick(final int position) {
                requestNewSong(position);
            }

            @Override
            public void songActionClick(int position) {
                // Built once, then reused. The listeners below are reattached on every open, so
                // each one sees the row that was just picked.
                if(songActionDialog == null) {
                    initializeSongActionDialog();
                }

                currentSong = miniTracks.get(position);
                currentIndex = position;

                // title and data are captured per click for the messages and broadcasts below.
                // Other actions read currentSong at click time instead.
                final String title = currentSong.getTitle();
                final String data = currentSong.getData();

                songActionDialog.show();

                TextView txPlayNext, txAddToPlaylist, txDetails, txRingtone, txShare, txDelete, txAddToQueue;

                txPlayNext = songActionDialog.findViewById(R.id.txPlayNextSongAction);
                txAddToPlaylist = songActionDialog.findViewById(R.id.txAddToPlaylistSongAction);
                txDetails = songActionDialog.findViewById(R.id.txDetailsSongAction);
                txRingtone = songActionDialog.findViewById(R.id.txRingtoneSongAction);
                txShare = songActionDialog.findViewById(R.id.txShareSongAction);
                txDelete = songActionDialog.findViewById(R.id.txDeleteSongAction);
                txAddToQueue = songActionDialog.findViewById(R.id.txAddToQueueSongAction);

                // On API 23 and later the ringtone action is hidden rather than offered.
                if (Build.VERSION.SDK_INT >= 23) {
                    txRingtone.setVisibility(View.GONE);
                }

                txAddToQueue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        songActionDialog.dismiss();
                        new EnqueueSingleSongUtil().enqueueSong(requireActivity(), currentSong);
                    }
                });

                txPlayNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        songActionDialog.dismiss();
                        // Passes only the file path; the player side resolves it, so this works
                        // without touching the stored queue.
                        sendPlayNextBroadcast(data);
                    }
                });

                txAddToPlaylist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        songActionDialog.dismiss();

                        Intent intent = new Intent(requireActivity(), PlayListActivity.class);
                        // PlayListActivity receives the type value 0 together with the path of the
                        // song to add.
                        intent.putExtra("com.lorberen.musicplayer.playlist.TYPE_ADD_TO_PLAYLIST", 0);
                        intent.putExtra("com.lorberen.musicplayer.playlist.SONG_DATA_ADD_TO_PLAYLIST", data);
                        startActivity(intent);
                    }
                });

                txDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        songActionDialog.dismiss();
                        new SongDetailsDialogUtil().showSongDetails(requireActivity(), currentSong);
                    }
                });

                txRingtone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        songActionDialog.dismiss();

                        // Nothing changes until the user confirms. SetRingtoneUtil then works on
                        // currentSong, which is still the row that opened the dialog.
                        new AlertDialog.Builder(requireActivity())
                                .setTitle("Confirmation!")
                                .setMessage(title + "\n\n     as default Ringtone?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        new SetRingtoneUtil().setRingtone(requireActivity(), currentSong);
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

                txShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        songActionDialog.dismiss();
                        shareMp3(currentSong.getData());
                    }
                });

                txDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        songActionDialog.dismiss();
                        String pathForDeletion = currentSong.getData();

                        File files = new File(pathForDeletion);

                        // Existence is checked before asking for confirmation, so a file that is
                        // already gone only gets a toast and its row stays in the list.
                        if(files.exists()) {

                            new AlertDialog.Builder(requireActivity())
                                    .setTitle("Are you Sure!")
                                    .setMessage(title + "\n\n will be deleted permanently")
                                    .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Deletion goes through the permission check. When
                                            // permission is already held, deleteSong runs right
                                            // away; otherwise it runs from
                                            // onRequestPermissionsResult.
                                            checkWriteExternalStoragePermission();
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    }).show();
                        } else {
                            Toast.makeText(getActivity(), title + " doesn't exist", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        // Registered only on this fully set-up path. onDestroy still always tries to unregister,
        // which is why both helpers catch IllegalArgumentException.
        registerSongChangeBroadcastReceiver();

        // Seeds the receiver's "previous song" so the first song-change event can clear the right
        // row.
        activeSongData = storageUtil.getCurrentSong().getData();

        return root;
    }

    // Check Write External Storage Permission
    private void checkWriteExternalStoragePermission() {
        // Three outcomes: permission held leads to deleteSong at once; a previous denial leads to
        // an explanation dialog first; otherwise the system prompt is shown directly.
        if(ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionExplanation();
            } else {
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            deleteSong();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // requestCode is not compared, because both requests in this fragment use
        // REQUEST_WRITE_EXTERNAL_STORAGE. An empty grantResults array, as when the request is
        // interrupted, does nothing at all.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            deleteSong();
        } else if (grantResults.length > 0) {
            // A denial where the system no longer wants a rationale means the prompt will not show
            // again, so the user is sent to the app's settings page instead.
            if(!shouldShowRequestPermissionRationale(permissions[0])) {
                manualPermission();
            } else {
                Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens this app's system details screen, located by its package name, where the permission
     * can be switched on by hand.
     */
    private void manualPermission() {
        Toast.makeText(getActivity(), "Please allow permission manually to delete this song", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", requireActivity().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    // Permission Dialog
    private void permissionExplanation() {
        // Only reached when shouldShowRequestPermissionRationale is true. "Allow" repeats the same
        // request, so its result also lands in onRequestPermissionsResult.
        new AlertDialog.Builder(getActivity())
                .setTitle("Write External Storage")
                .setMessage("Without this permission cannot delete the song.\n Please grant permission!")
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
                    }
                })
                .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    private void deleteSong() {
        // A failed delete leaves the list, the player and the adapter untouched.
        if (!new DeleteSongUtil().deleteSong(requireActivity(), currentSong)) return;
        // The item is removed before the adapter is told, so notifyItemRemoved sees the list
        // already one shorter. For example, deleting index 2 of 5 leaves 4 items, and the rows
        // after it shift up by one.
        miniTracks.remove(currentIndex);
        sendSongRemovedBroadcast(currentSong.getData());
        adapterMiniTracks.notifyItemRemoved(currentIndex);
    }

    private void requestNewSong(int position) {
        // Guards the recursion below, which ends once the removals have moved position past the
        // end of the list.
        if(position >= miniTracks.size()) {
            return;
        }

        boolean fileExists;
        int ringtoneExists = 0;

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Audio.Media._ID };

        String selection = MediaStore.Audio.Media.DATA + " = ? ";
        // The MediaStore is looked up by file path. A count of zero means the file is no longer
        // indexed, even if it is still on disk.
        String[] selectionArgs = { miniTracks.get(position).getData() };

        Cursor cursor = null;

        // A failed query leaves cursor null and the count at 0, which is then treated the same as
        // a missing song.
        try {
            cursor = requireActivity().getContentResolver().query(uri, projection, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            ringtoneExists = cursor.getCount();
            cursor.close();
        }

        fileExists = new File(miniTracks.get(position).getData()).exists();

        // A song missing from disk or from the MediaStore is dropped, and the same position is
        // tried again, now holding the next song. For example, with [A, B, C] and a tap on 0 where
        // A is gone, the list becomes [B, C] and position 0 plays B. If every remaining song is
        // gone, the first guard ends the recursion.
        if(!fileExists || ringtoneExists <= 0) {
            Toast.makeText(getActivity(), miniTracks.get(position).getTitle() + " doesn't exist", Toast.LENGTH_SHORT).show();
            miniTracks.remove(position);
            adapterMiniTracks.notifyItemRemoved(position);
            requestNewSong(position);
            return;
        }

        boolean songsAvailable = storageUtil.getSongsAvailability();

        if(position >= miniTracks.size()) {
            return;
        }

        // Clears the previously stored song details before the new queue replaces them, but only
        // if a queue was stored before.
        if(songsAvailable) {
            storageUtil.clearStorageSongDetails();
            Log.d(TAG, "requestNewSong: songsAvailable");
        }

        storageUtil.setSongsAvailability(true);

        // The whole visible list, in its current sort order, becomes the play queue, so the
        // position of the tapped row is also its index in the queue.
        storageUtil.setQueue(miniTracks);

        // LOAD_NEW_SONGS is sent before PLAY_NEW_SONG, and the queue and index are written to
        // storage before each broadcast, so the player reads a consistent queue and index.
        Intent broadcastIntent = new Intent("com.lorberen.musicplayer.service.BROADCAST_LOAD_NEW_SONGS");
        requireActivity().sendBroadcast(broadcastIntent);
        Log.d(TAG, "requestNewSong: songs stored");

        storageUtil.setCurrentSongIndex(position, miniTracks.get(position).getData());

        Intent broadcastIntent2 = new Intent("com.lorberen.musicplayer.service.BROADCAST_PLAY_NEW_SONG");
        requireActivity().sendBroadcast(broadcastIntent2);
    }

    // Set Adapter
    private void setAdapter(@NonNull View root) {
        RecyclerView recyclerView = root.findViewById(R.id.recyclerViewMiniTracks);

        // The adapter is given the same list object that sortList, deleteSong, requestNewSong and
        // setPlayingSong later change in place, before they notify it.
        adapterMiniTracks = new SongListAdapter(requireActivity(), miniTracks);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // The RecyclerView keeps a fixed size and caches up to 30 row views off screen before it
        // starts recycling them.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapterMiniTracks);
        recyclerView.setItemViewCacheSize(30);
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
        // Paired with the registration in onCreateView. Its exception handling covers the
        // early-return paths where the receiver was never registered.
        unregisterSongChangeBroadcastReceiver();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_settings_sort_general, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The three menu ids are checked in turn. Any other item, and each of these after its
        // action runs, is passed to the superclass.
        if(item.getItemId() == R.id.menu_item_settings_sort_general_sort) {
            sortSongs();
        } else if (item.getItemId() == R.id.menu_item_settings_sort_general_settings) {
            startActivity(new Intent(requireActivity(), SettingsActivity.class));
        } else if (item.getItemId() == R.id.menu_item_settings_sort_general_queue) {
            navigateToQueue();
        }

        return super.onOptionsItemSelected(item);
    }

    private void navigateToQueue() {
        Intent intent = new Intent(requireActivity(), UnderPlaylistActivity.class);
        // Opens UnderPlaylistActivity with songs type 10 and the category label "Now Playing".
        intent.putExtra("com.lorberen.musicplayer.playlist.SONGS_TYPE", 10);
        intent.putExtra("com.lorberen.musicplayer.playlist.CATEGORY", "Now Playing");
        startActivity(intent);
    }

    // Sort Song Function
    private void sortSongs() {
        if(sortDialog == null) {
            initializeSortDialog();
        }

        sortDialog.show();

        TextView txTitle, txAlbum, txArtist, txFolder, txDate;
        RadioButton rbAscending, rbDescending;

        txTitle = sortDialog.findViewById(R.id.txTitleSort);
        txAlbum = sortDialog.findViewById(R.id.txAlbumSort);
        txArtist = sortDialog.findViewById(R.id.txArtistSort);
        txFolder = sortDialog.findViewById(R.id.txFolderSort);
        txDate = sortDialog.findViewById(R.id.txDateSort);
        rbAscending = sortDialog.findViewById(R.id.rbAscendingSort);
        rbDescending = sortDialog.findViewById(R.id.rbDescendingSort);

        // Every time the dialog opens, the order is reset to ascending and the radio button is
        // checked to match, so a descending choice does not carry over between sorts.
        sortSelection = 0;
        rbAscending.setChecked(true);

        // The radio buttons only record the order. Nothing is sorted until a field row is tapped.
        rbAscending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortSelection = 0;
            }
        });

        rbDescending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortSelection = 1;
            }
        });

        txTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each field row dismisses the dialog, stores its sortBy code and sorts at once,
                // reading whichever order the radio buttons last set.
                sortDialog.dismiss();
                sortBy = 0;
                sortList();
            }
        });

        txAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortDialog.dismiss();
                sortBy = 1;
                sortList();
            }
        });

        txArtist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortDialog.dismiss();
                sortBy = 2;
                sortList();
            }
        });

        txFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortDialog.dismiss();
                sortBy = 3;
                sortList();
            }
        });

        txDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortDialog.dismiss();
                sortBy = 4;
                sortList();
            }
        });
    }

    // Sort Songs List
    private void sortList() {
        Log.d(TAG, "sortList: ");

        String sortKey;
        String sortOrder;

        // Maps sortBy to a MediaStore column. Any value outside 1 to 4 falls back to TITLE, so
        // code 0 and unexpected values both sort by title. Sorting by folder uses the full file
        // path.
        switch (sortBy) {
            case 1:
                sortKey = MediaStore.Audio.Media.ALBUM;
                break;
            case 2:
                sortKey = MediaStore.Audio.Media.ARTIST;
                break;
            case 3:
                sortKey = MediaStore.Audio.Media.DATA;
                break;
            case 4:
                sortKey = MediaStore.Audio.Media.DATE_MODIFIED;
                break;
            default:
                sortKey = MediaStore.Audio.Media.TITLE;
                break;
        }

        // Only 0 means ascending; any other value sorts in descending order.
        if(sortSelection == 0) {
            sortOrder = "ASC";
        } else {
            sortOrder = "DESC";
        }

        Log.d(TAG, "sortList: sort key: " + sortKey + " sort order: " + sortOrder);

        // A fresh query returns the list already in the chosen order. Unlike the initial load,
        // this call passes "0" as its fourth argument.
        ArrayList<Song> sortedList = new GetSongListUtil().getSongListUtil(requireActivity(),
                5, "Mini Tracks", "0", sortKey, sortOrder);

        // A null or empty result, or a list never built, leaves the current list and its display
        // unchanged.
        if(sortedList == null) {
            return;
        }

        if(sortedList.size() <= 0) {
            return;
        }

        if(miniTracks == null) {
            return;
        }

        // The list is refilled in place rather than replaced, so the adapter keeps the same list
        // reference. Every position may change, hence the full refresh.
        if(!miniTracks.isEmpty()) {
            miniTracks.clear();
        }

        miniTracks.addAll(sortedList);

        adapterMiniTracks.notifyDataSetChanged();
    }

    // Initialize SortDialog
    private void initializeSortDialog() {
        // The sort dialog has no title and takes the size of its content. It is placed at the top
        // end with no dimming behind it, and a tap outside closes it.
        sortDialog = new Dialog(requireActivity());
        sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sortDialog.setContentView(R.layout.sort_songs_list_layout);

        Window sortDialogWindow = sortDialog.getWindow();

        if (sortDialogWindow != null) {
            WindowManager.LayoutParams layoutParams = sortDialogWindow.getAttributes();
            layoutParams.gravity = Gravity.TOP|Gravity.END;
            layoutParams.dimAmount = (float) 0.0;
            sortDialogWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        sortDialog.setCancelable(true);
        sortDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Same setup as the sort dialog, but anchored at the end edge, and the edited attributes are
     * applied explicitly through setAttributes.
     */
    private void initializeSongActionDialog() {
        songActionDialog = new Dialog(requireActivity());
        songActionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        songActionDialog.setContentView(R.layout.song_action_layout);

        Window songActionWindow = songActionDialog.getWindow();

        if (songActionWindow != null) {
            WindowManager.LayoutParams layoutParams = songActionWindow.getAttributes();
            layoutParams.gravity = Gravity.END;
            layoutParams.dimAmount = (float) 0.0;
            songActionWindow.setAttributes(layoutParams);
            songActionWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        songActionDialog.setCancelable(true);
        songActionDialog.setCanceledOnTouchOutside(true);
    }

    // Share Song
    private void shareMp3(String path){
        File mp3File= new File(path);

        // On API 24 and later the chooser is opened without first checking that the file exists.
        // Below that, a missing file means nothing happens.
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.N){
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK );
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse( "file://"+ path));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(intent , "Share Song"));
        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            if(mp3File.exists()){
                shareIntent.setType("audio/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
                startActivity(Intent.createChooser(shareIntent   , "Share Song"));
            }
        }
    }

    private void sendSongRemovedBroadcast(String path) {
        // Tells the player the path of the deleted song, so it can update its own queue.
        Intent songRemovedIntent = new Intent("com.lorberen.musicplayer.service.BROADCAST_SONG_REMOVED");
        songRemovedIntent.putExtra("com.lorberen.musicplayer.service.SONG_REMOVED_DATA", path);
        requireActivity().sendBroadcast(songRemovedIntent);
    }

    private void sendPlayNextBroadcast(String path) {
        Intent playNextIntent = new Intent("com.lorberen.musicplayer.service.BROADCAST_PLAY_NEXT");
        playNextIntent.putExtra("com.lorberen.musicplayer.service.PLAY_NEXT_DATA", path);
        requireActivity().sendBroadcast(playNextIntent);
    }

    private void registerSongChangeBroadcastReceiver() {
        // Registering twice with the same receiver throws IllegalArgumentException; it is caught
        // and logged rather than crashing the fragment.
        try {
            IntentFilter songChangeFilter = new IntentFilter("com.lorberen.musicplayer.service.BROADCAST_SONG_CHANGE_ACTION");
            requireActivity().registerReceiver(songChangeReceiver, songChangeFilter);
        }catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void unregisterSongChangeBroadcastReceiver() {
        try {
            requireActivity().unregisterReceiver(songChangeReceiver);
        }catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the first row whose path matches and replaces it with a new Song that copies every
     * field except the playing flag, then refreshes only that row. A path that is not in this list
     * changes nothing, so songs playing from other lists are ignored.
     */
    private void setPlayingSong(String path, boolean isPlaying) {
        for(int i = 0; i < miniTracks.size(); i++) {
            Song song = miniTracks.get(i);
            if(song.getData().equals(path)) {
                miniTracks.set(i, new Song(song.getTitle(), song.getArtist(), song.getAlbum(), song.getAlbum_id(), song.getSize(), song.getData(), isPlaying));
                adapterMiniTracks.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Handles each song change in order: unmark the previous song, read the new current song from
     * StorageUtil, then mark it. This relies on storage being updated before the broadcast is
     * sent.
     */
    private final BroadcastReceiver songChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.lorberen.musicplayer.service.BROADCAST_SONG_CHANGE_ACTION".equals(intent.getAction())) {
                setPlayingSong(activeSongData, false);
                activeSongData = storageUtil.getCurrentSong().getData();
                setPlayingSong(activeSongData, true);
            }
        }
    };
}
