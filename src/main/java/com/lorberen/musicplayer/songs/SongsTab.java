/*
 * Shows every audio file that MediaStore reports as a list, starts playback of a tapped song and
 * offers per-song actions through a small dialog. onCreateView loads the list through
 * GetSongListUtil, binds it to a SongListAdapter and wires the click listener. A tap goes to
 * requestNewSong, which checks the file, writes the queue and index into StorageUtil and then
 * sends broadcasts. The action dialog records currentSong and currentIndex, and the delete,
 * ringtone and share handlers read them later, after any confirmation or permission round trip. A
 * song-change receiver moves the playing highlight, and the sort dialog reloads the list from
 * MediaStore in a new order.
 */
package com.lorberen.musicplayer.songs;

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
import com.lorberen.musicplayer.util.DeleteSongUtil;
import com.lorberen.musicplayer.util.EnqueueSingleSongUtil;
import com.lorberen.musicplayer.util.GetSongListUtil;
import com.lorberen.musicplayer.util.SetRingtoneUtil;
import com.lorberen.musicplayer.util.SongDetailsDialogUtil;
import com.lorberen.musicplayer.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;

public class SongsTab extends Fragment {

    /**
     * Passed with both WRITE_EXTERNAL_STORAGE requests made here: the direct request and the one
     * behind the explanation dialog.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1002;

    private StorageUtil storageUtil;

    /**
     * The same list object is handed to the adapter in setAdapter. Deletion, missing-file removal,
     * sorting and highlighting all change it in place, followed by the matching notify call, so
     * adapter positions always equal list indices.
     */
    private ArrayList<Song> songList;
    private SongListAdapter adapterSongsList;

    private Dialog sortDialog;
    /**
     * sortBy codes are 0 title, 1 album, 2 artist, 3 file path and 4 date modified. sortSelection
     * is 0 for ascending and 1 for descending. sortList turns both into MediaStore column and
     * order strings.
     */
    private int sortBy = 0;
    private int sortSelection = 0;

    private Dialog songActionDialog;
    /**
     * Set on each action-dialog click. The delete, ringtone and share paths read these fields
     * later, so they act on the row whose menu was opened last.
     */
    private Song currentSong;
    private int currentIndex;

    private int xValue = 0;
    private int yValue = 0;

    /**
     * Path of the row currently drawn as playing. songChangeReceiver uses it to find the old row
     * and clear its highlight. It stays null until a current song is known.
     */
    private String activeSongData;

    private static final String TAG = "SongsTab";

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public SongsTab() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_songs,container,false);

        Log.d(TAG, "onCreateView: ");

        // When StorageUtil reports no permission, the view shows only the permission-denied text.
        // No list is loaded, no menu is enabled and no receiver is registered.
        storageUtil = new StorageUtil(requireActivity());
        if (!storageUtil.getPermissionGranted()) {
            TextView txNoItemsShow = view.findViewById(R.id.txNoItemsSongsTab);
            txNoItemsShow.setText(requireActivity().getResources().getString(R.string.permission_denied));
            txNoItemsShow.setVisibility(View.VISIBLE);
            return view;
        }

        // The first load uses title ascending, which matches sortList's default key and order. The
        // list therefore looks the same before any sort is chosen.
        songList = new GetSongListUtil().getSongListUtil(
                requireActivity(), 0, "Songs","0",
                MediaStore.Audio.Media.TITLE , "ASC");

        // A null result returns a blank view with no "no items" text and no receiver.
        if (songList == null) return view;

        if (songList.size() <= 0) {
            // set items not found
            TextView txNoItemsShow = view.findViewById(R.id.txNoItemsSongsTab);
            txNoItemsShow.setVisibility(View.VISIBLE);
        } else {

            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            // The options menu with sort, settings and queue is enabled only when at least one
            // song is listed.
            setHasOptionsMenu(true);
            setAdapter(view);

            adapterSongsList.setSongClickListener(new SongObjectClickListener() {
                @Override
                public void songObjectClick(int position) {
                    requestNewSong(position);
                }

                @Override
                public void songActionClick(int position) {

                    // click Listener for Song action

                    if (songActionDialog == null) initializeSongActionDialog();

                    currentSong = songList.get(position);
                    currentIndex = position;
                    // title and data are captured for this click. The listeners below use them,
                    // while the delete, ringtone and share paths read currentSong, which the next
                    // action click overwrites.
                    final String title = currentSong.getTitle();
                    final String data = currentSong.getData();

                    if (songActionDialog != null) {
                        songActionDialog.show();

                        // setOnClickListener replaces the previous listener, so re-binding on
                        // every open leaves one handler per row, each tied to this click's song.
                        TextView txPlayNext = songActionDialog.findViewById(R.id.txPlayNextSongAction);
                        TextView txAddToPlaylist = songActionDialog.findViewById(R.id.txAddToPlaylistSongAction);
                        TextView txDetails = songActionDialog.findViewById(R.id.txDetailsSongAction);
                        TextView txSetDefaultRingtone = songActionDialog.findViewById(R.id.txRingtoneSongAction);
                        TextView txShare = songActionDialog.findViewById(R.id.txShareSongAction);
                        TextView txDelete = songActionDialog.findViewById(R.id.txDeleteSongAction);
                        TextView txAddToQueue = songActionDialog.findViewById(R.id.txAddToQueueSongAction);

                        // On Android M and above the ringtone row is hidden, so its listener below
                        // can only be reached on older versions.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // in Android M and above don't show
                            txSetDefaultRingtone.setVisibility(View.GONE);
                        }

                        txAddToQueue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // action to set song into a queue
                                songActionDialog.dismiss();
                                EnqueueSingleSongUtil enqueueSingleSongUtil = new EnqueueSingleSongUtil();
                                // Queues this one song through EnqueueSingleSongUtil without
                                // changing the current queue that StorageUtil holds.
                                enqueueSingleSongUtil.enqueueSong(requireActivity(), currentSong);

                            }
                        });

                        txPlayNext.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // action to play Next items
                                songActionDialog.dismiss();

                                // Only the file path is sent; the broadcast's receiver decides
                                // where the song goes in the queue.
                                sendPlayNextBroadcast(data);
                            }
                        });

                        txAddToPlaylist.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // action to add Song into Playlist
                                songActionDialog.dismiss();
                                Intent intent = new Intent(requireActivity(), PlayListActivity.class);
                                // PlayListActivity is opened in add-to-playlist mode (type 0) with
                                // the song path. The user then picks the target playlist there.
                                intent.putExtra("com.lorberen.musicplayer.playlist.TYPE_ADD_TO_PLAYLIST", 0);
                                intent.putExtra("com.lorberen.musicplayer.playlist.SONG_DATA_ADD_TO_PLAYLIST", data);
                                startActivity(intent);
                            }
                        });

                        txDetails.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // action to show song details
                                songActionDialog.dismiss();
                                SongDetailsDialogUtil songDetailsDialogUtil = new SongDetailsDialogUtil();
                                songDetailsDialogUtil.showSongDetails(requireActivity(), currentSong);
                            }
                        });

                        txSetDefaultRingtone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // action to set song as default ringtone
                                songActionDialog.dismiss();
                                // Confirmation comes first; only "Yes" calls SetRingtoneUtil, and
                                // "Cancel" just closes the dialog.
                                new AlertDialog.Builder(requireActivity())
                                        .setTitle("Confirmation!")
                                        .setMessage(title + "\n\n     as default Ringtone?")
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                SetRingtoneUtil setRingtoneUtil = new SetRingtoneUtil();
                                                setRingtoneUtil.setRingtone(requireActivity(), currentSong);
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .show();
                            }
                        });

                        txShare.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // action to share song file
                                songActionDialog.dismiss();
                                shareMp3(currentSong.getData());
                            }
                        });

                        txDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // action to delete song file

                                songActionDialog.dismiss();
                                // The file must still exist before the confirmation is offered. If
                                // it is gone, a toast is shown and nothing is removed from the
                                // list.
                                String path = currentSong.getData();
                                File file = new File(path);
                                if (file.exists()) {

                                    new AlertDialog.Builder(requireActivity())
                                            .setTitle("Are you Sure!")
                                            .setMessage(title + "\n\n will be deleted permanently")
                                            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Deletion always passes through the permission
                                                    // check, which either deletes at once or starts a
                                                    // request whose result ends in deleteSong.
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
                }
            });

            // register song change broadcast receiver
            registerSongChangeBroadcastReceiver();

            if (storageUtil.getCurrentSong() != null) {
                activeSongData = storageUtil.getCurrentSong().getData();
            }


        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 200 retries setting currentSong as the ringtone. It relies on
        // currentSong still holding the song chosen before leaving the fragment.
        if (requestCode == 200) {
            SetRingtoneUtil setRingtoneUtil = new SetRingtoneUtil();
            setRingtoneUtil.setRingtone(requireActivity(), currentSong);
        }
    }

    /**
     * There are three outcomes: already granted deletes at once, a needed rationale shows the
     * explanation dialog first, and otherwise the system request is made directly.
     */
    private void checkWriteExternalStoragePermission() {
        if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // permission not granted
            // check for permission rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show dialog for explanation
                permissionExplanation();
            } else {
                // request for the permission
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            }

        } else {
            // permission granted
            deleteSong();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Branch order matters. A grant deletes. A denial where no rationale is needed any more
        // (for example "Don't ask again" was ticked) sends the user to app settings. Any other
        // denial shows a toast. An empty grantResults, as when the request is interrupted, does
        // nothing. The request code is not checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // permission has been granted
            deleteSong();
        } else if (grantResults.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
            // permission denied and checked Don't ask again
            // permission is not request for first Time
            manualPermission();
        } else if (grantResults.length > 0) {
            // permission denied
            Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The app details screen is opened for this package because the system dialog is no longer
     * shown once the user has blocked further requests.
     */
    private void manualPermission() {
        Toast.makeText(getActivity(), "Please allow permission manually to delete this song", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", requireActivity().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * "Allow" repeats the same permission request, so its result arrives in
     * onRequestPermissionsResult as usual.
     */
    private void permissionExplanation() {
        // show dialog to explain permission
        new AlertDialog.Builder(getActivity())
                .setTitle("Write External Storage")
                .setMessage("Without this permission cannot delete the song.\n Please grant permission!")
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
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
        // action to delete song from storage

        DeleteSongUtil deleteSongUtil = new DeleteSongUtil();
        // If DeleteSongUtil reports failure, the list, the adapter and the service are left
        // untouched.
        if (!deleteSongUtil.deleteSong(requireActivity(), currentSong)) return;

        // update recyclerview
        songList.remove(currentIndex);
        sendSongRemovedBroadcast(currentSong.getData());
        adapterSongsList.notifyItemRemoved(currentIndex);
    }

    private void requestNewSong(int position) {

        // Guards against a position past the end, including the one reached after the recursive
        // call below removes the last row.
        if (position >= songList.size()) return;


        // check that the file still exists on disk and in the media store
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The query counts MediaStore rows whose DATA column equals the song's path. Only _ID is
        // requested because only the count is used.
        String[] selection = new String[]{songList.get(position).getData()};
        Cursor cursor = null;
        try {
            cursor = requireActivity().getContentResolver().query(contentUri,
                    new String[]{MediaStore.Audio.Media._ID},
                    MediaStore.MediaColumns.DATA + " = ? ", selection, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the query throws or returns a null cursor, foundFile stays 0 and the song is treated
        // as missing.
        int foundFile = 0;
        if (cursor != null) {
            foundFile = cursor.getCount();
            cursor.close();
        }

        File file = new File(songList.get(position).getData());

        // A song counts as missing if its file is gone or no MediaStore row matched. Removing it
        // shifts the next song into this position, so the recursive call checks and plays that
        // one, and this call stops; each call shortens the list until the size guard stops it.
        if (!file.exists() || foundFile <= 0) {
            Toast.makeText(getActivity(), songList.get(position).getTitle() + " doesn't exist", Toast.LENGTH_SHORT).show();
            songList.remove(position);
            adapterSongsList.notifyItemRemoved(position);
            requestNewSong(position); // after deleting item find next one is available or not
            return;
        }

        // A stored song set from an earlier session is cleared before the new one is written, so
        // old queue data is not mixed in.
        boolean songsAvailable = storageUtil.getSongsAvailability();

        if (position >= songList.size()) return;

        if (songsAvailable) {
            storageUtil.clearStorageSongDetails();
            // clear previous storage data
            Log.d(TAG, "requestNewSong: songsAvailable");
        }
        storageUtil.setSongsAvailability(true);

        // The whole displayed list becomes the queue, so the tapped position is also the song's
        // index in the queue. For example, tapping row 3 stores index 3.
        storageUtil.setQueue(songList);

        // broadcast for loading new songs list
        Intent broadcastIntentLoadNewSongs = new Intent("com.lorberen.musicplayer.service.BROADCAST_LOAD_NEW_SONGS");
        // The queue is saved before this broadcast, and the index before the play broadcast, so
        // both are in storage when each broadcast is sent.
        requireActivity().sendBroadcast(broadcastIntentLoadNewSongs);

        Log.d(TAG, "requestNewSong: songs stored");

        // setup current song index and play the new song
        storageUtil.setCurrentSongIndex(position, songList.get(position).getData());

        // play new song by sending broadcast
        Intent broadcastIntent = new Intent("com.lorberen.musicplayer.service.BROADCAST_PLAY_NEW_SONG");
        requireActivity().sendBroadcast(broadcastIntent);

    }

    private void setAdapter(View view) {
        RecyclerView recyclerViewSongList = view.findViewById(R.id.recyclerViewSongList);
        adapterSongsList = new SongListAdapter(requireActivity(), songList);
        recyclerViewSongList.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // Fixed size is declared because row changes never resize the RecyclerView. The cache
        // keeps up to 30 off-screen row views ready for reuse.
        recyclerViewSongList.setHasFixedSize(true);
        recyclerViewSongList.setAdapter(adapterSongsList);
        recyclerViewSongList.setItemViewCacheSize(30);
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

        // The receiver is registered only when songs were loaded. In other cases
        // unregisterReceiver throws IllegalArgumentException, which is caught and logged.
        unregisterSongChangeBroadcastReceiver();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The same general menu provides the sort, settings and queue items handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.menu_settings_sort_general, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // here if item clicked execute the specified tasks

        if (item.getItemId() == R.id.menu_item_settings_sort_general_sort) {
            // Action for sort here

            sortSongs();
        } else if (item.getItemId() == R.id.menu_item_settings_sort_general_settings) {
            // Action for settings here

            startActivity(new Intent(requireActivity(), SettingsActivity.class));

        } else if (item.getItemId() == R.id.menu_item_settings_sort_general_queue) {
            // Action for queue here
            navigateToQueue();
        }
        // Every item, handled or not, also goes to the superclass, and its return value is passed
        // back.
        return super.onOptionsItemSelected(item);
    }

    private void navigateToQueue() {
        Intent intent = new Intent(requireActivity(), UnderPlaylistActivity.class);
        // The queue screen is UnderPlaylistActivity opened with songs type 10 and the "Now
        // Playing" category label.
        intent.putExtra("com.lorberen.musicplayer.playlist.SONGS_TYPE", 10);
        intent.putExtra("com.lorberen.musicplayer.playlist.CATEGORY", "Now Playing");
        startActivity(intent);

    }

    private void sortSongs() {
        // this method will sort the songs
        // and refresh the adapter

        if (sortDialog == null) initializeSortDialog();

        sortDialog.show();

        TextView txTitleSort = sortDialog.findViewById(R.id.txTitleSort);
        TextView txAlbumSort = sortDialog.findViewById(R.id.txAlbumSort);
        TextView txArtistSort = sortDialog.findViewById(R.id.txArtistSort);
        TextView txFolderSort = sortDialog.findViewById(R.id.txFolderSort);
        TextView txDateSort = sortDialog.findViewById(R.id.txDateSort);
        RadioButton rbAscendingSort = sortDialog.findViewById(R.id.rbAscendingSort);
        RadioButton rbDescendingSort = sortDialog.findViewById(R.id.rbDescendingSort);

        // setting sort to ASCENDING as default
        sortSelection = 0;
        rbAscendingSort.setChecked(true);
        // now check which option set and sort accordingly

        rbAscendingSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The radio buttons only record the order. The sort itself runs when a key row is
                // tapped, so the order must be chosen before the key.
                sortSelection = 0;
            }
        });

        rbDescendingSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortSelection = 1;
            }
        });

        // click listener for sort
        txTitleSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Action for sort by song title

                sortDialog.dismiss();
                // Each key row closes the dialog, stores its sortBy code and re-sorts at once.
                // Folder uses code 3 and date uses code 4, matching the switch in sortList.
                sortBy = 0;
                sortList();
            }
        });

        txAlbumSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Action for sort by album

                sortDialog.dismiss();
                sortBy = 1;
                sortList();
            }
        });

        txArtistSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Action for sort by artist

                sortDialog.dismiss();
                sortBy = 2;
                sortList();
            }
        });

        txDateSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Action for sort by date
                sortDialog.dismiss();
                sortBy = 4;
                sortList();
            }
        });

        txFolderSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Action for sort by folder

                sortDialog.dismiss();
                sortBy = 3;
                sortList();
            }
        });

    }

    private void sortList() {
        // now sort the songList according to
        // sortSelection and sortBy parameter

        Log.d(TAG, "sortList: ");

        // Title ascending is the fallback for any sortBy or sortSelection value outside the switch
        // cases.
        String sortKey = MediaStore.Audio.Media.TITLE; // default sort by title
        String sortOrder = "ASC";

        switch (sortBy) {
            case 1:
                sortKey = MediaStore.Audio.Media.ALBUM;
                break;

            case 2:
                sortKey = MediaStore.Audio.Media.ARTIST;
                break;

            case 3:
                // Sorting by the full file path places songs that share a folder prefix next to
                // each other.
                sortKey = MediaStore.Audio.Media.DATA;
                break;

            case 4:
                sortKey = MediaStore.Audio.Media.DATE_MODIFIED;
                break;
        }

        switch (sortSelection) {
            case 0:
                sortOrder = "ASC";
                break;

            case 1:
                sortOrder = "DESC";
                break;
        }

        Log.d(TAG, "sortList: sort key: " + sortKey + " sort order: " + sortOrder);

        // The list is re-queried from MediaStore with the column and order, not sorted in memory.
        // For example, sortBy 2 with sortSelection 1 asks for ARTIST with DESC.
        ArrayList<Song> tempList = new GetSongListUtil().getSongListUtil(
                requireActivity(), 0, "Songs","0",sortKey,sortOrder);

        // A null or empty result keeps the current list unchanged, so a failed query never blanks
        // the screen.
        if (tempList == null) return;

        if (tempList.size() <= 0) return;

        if (songList != null) {

            // The list is refilled in place rather than reassigned, because the adapter was built
            // with this object.
            if (!songList.isEmpty()) songList.clear();
            songList.addAll(tempList);
            adapterSongsList.notifyDataSetChanged();
        }

    }

    private void initializeSortDialog() {
        sortDialog = new Dialog(requireActivity());
        sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sortDialog.setContentView(R.layout.sort_songs_list_layout);

        // position dialog
        Window sortWindow = sortDialog.getWindow();
        if (sortWindow != null) {
            WindowManager.LayoutParams layoutParams = sortWindow.getAttributes();
            // The sort dialog sits at the top end of the screen, near the menu, and does not dim
            // the screen behind it.
            layoutParams.gravity = Gravity.TOP | Gravity.END;
            layoutParams.dimAmount = 0F;

            sortWindow.setAttributes(layoutParams);
            sortWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        sortDialog.setCancelable(true);
        sortDialog.setCanceledOnTouchOutside(true);
    }

    private void initializeSongActionDialog() {

        Log.d(TAG, "initializeSongActionDialog: ");

        songActionDialog = new Dialog(requireActivity());
        songActionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        songActionDialog.setContentView(R.layout.song_action_layout);

        // position dialog
        Window songActionWindow = songActionDialog.getWindow();
        if (songActionWindow != null) {
            WindowManager.LayoutParams layoutParams = songActionWindow.getAttributes();
            // Unlike the sort dialog, the action dialog is centred vertically at the end edge and
            // also does not dim the screen.
            layoutParams.gravity = Gravity.END;
            layoutParams.dimAmount = 0F;

            songActionWindow.setAttributes(layoutParams);
            songActionWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        songActionDialog.setCancelable(true);
        songActionDialog.setCanceledOnTouchOutside(true);
    }

    private void shareMp3(String path) {
        Intent intent;
        File file = new File(path);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            Intent intentShareFile = new Intent(Intent.ACTION_SEND);
            intentShareFile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intentShareFile.setType("audio/*");
            intentShareFile.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
            intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intentShareFile, "Share Song"));

        } else {

            intent = new Intent(Intent.ACTION_SEND);
            if (file.exists()) {
                intent.setType("audio/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
                startActivity(Intent.createChooser(intent, "Share Song"));
            }
        }
    }

    private void sendSongRemovedBroadcast(String path) {
        // send broadcast for song removal
        Intent broadcastSongChanged = new Intent("com.lorberen.musicplayer.service.BROADCAST_SONG_REMOVED");
        // Carries the deleted song's path so the listener can drop it from the playing queue.
        broadcastSongChanged.putExtra("com.lorberen.musicplayer.service.SONG_REMOVED_DATA", path);
        requireActivity().sendBroadcast(broadcastSongChanged);
    }

    private void sendPlayNextBroadcast(String path) {
        // send broadcast to play this song next
        Intent broadcastSongChanged = new Intent("com.lorberen.musicplayer.service.BROADCAST_PLAY_NEXT");
        broadcastSongChanged.putExtra("com.lorberen.musicplayer.service.PLAY_NEXT_DATA", path);
        requireActivity().sendBroadcast(broadcastSongChanged);
    }

    // creating broadcast receiver
    // for song change
    // i.e. when song changed
    // the background changed
    private final BroadcastReceiver songChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lorberen.musicplayer.service.BROADCAST_SONG_CHANGE_ACTION".equals(intent.getAction())) {

                // reset previously playing song
                setPlayingSong(activeSongData, false);

                activeSongData = storageUtil.getCurrentSong().getData();
                // set song playing
                setPlayingSong(activeSongData, true);
            }
        }
    };

    private void registerSongChangeBroadcastReceiver() {

        try {

            IntentFilter intentFilter = new IntentFilter("com.lorberen.musicplayer.service.BROADCAST_SONG_CHANGE_ACTION");
            // Registered on the activity, so it keeps receiving until onDestroy unregisters it,
            // even while the fragment is stopped.
            requireActivity().registerReceiver(songChangeReceiver, intentFilter);

        } catch (IllegalArgumentException e) {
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
     * Only the first row whose path equals songData is changed. A null songData matches no row,
     * and a path that is not listed, for example after a sort or a deletion, changes nothing.
     */
    private void setPlayingSong(String songData, boolean value) {
        // here searching the active song from items list
        // and setting isPlaying = true to change the background color of the active item

        for (int i = 0; i < songList.size(); i++) {

            Song song = songList.get(i);
            if (song.getData().equals(songData)) {
                // the new song has been found

                Song NewSongObjectWithPlaying = new Song(
                        song.getTitle(), song.getArtist(), song.getAlbum(), song.getAlbum_id(), song.getSize(),
                        song.getData(), value
                );
                songList.set(i, NewSongObjectWithPlaying);
                adapterSongsList.notifyItemChanged(i);
                // stop searching
                break;
            }
        }
    }


}
