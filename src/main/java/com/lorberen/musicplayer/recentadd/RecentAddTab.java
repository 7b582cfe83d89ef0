/*
 * Shows the recently added songs as a list and lets the user play, queue, share, delete, inspect
 * or resort them. It talks to the playback service only through broadcasts and shared StorageUtil
 * state. onCreateView loads the list newest-first, builds the adapter, wires the per-row click
 * callbacks and registers a song-change receiver. Every later path relies on recentAddList,
 * adapterRecentAdd and storageUtil, which are only fully set once the permission and non-empty
 * checks pass. Playing a row stores the whole list as the queue, then the chosen index, each
 * followed by a broadcast; the receiver then moves the playing flag from the old row to the new
 * one. Deletion passes a confirmation dialog and a runtime WRITE_EXTERNAL_STORAGE check, and
 * resorting refills the same list object the adapter holds.
 */
package com.lorberen.musicplayer.recentadd;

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

public class RecentAddTab extends Fragment {

    private static final String TAG = "RecentAddTab";
    /**
     * Request code passed to requestPermissions in the delete flow; the answer comes back through
     * onRequestPermissionsResult, which then decides whether deleteSong runs.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1002;

    private SongListAdapter adapterRecentAdd;
    private ArrayList<Song> recentAddList;
    /**
     * Both dialogs are built lazily on first use and kept for reuse, so their child views are
     * looked up and their listeners reassigned each time they are shown.
     */
    private Dialog sortDialog,songActionDialog;
    /**
     * currentSong and currentIndex record the row picked in the last action-menu click; the delete
     * path reads both after a confirmation dialog and possibly a permission round trip, so they
     * must still describe the same row when deleteSong runs.
     */
    private Song currentSong;
    private int currentIndex;
    private StorageUtil storageUtil;
    /**
     * Path of the row currently flagged as playing; the song-change receiver clears the flag on
     * this path before marking the new song.
     */
    private String activeSongData;
    /**
     * sortBy picks the column (0 title, 1 album, 2 artist, 3 path, 4 date modified, as mapped in
     * sortList) and sortSelection the order (0 ascending, any other value descending).
     */
    private int sortBy = 0, sortSelection = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.tab_recent_add, container, false);

        Log.d(TAG, "onCreateView: ");

        //============================ initializing StorageUtil class ================================

        storageUtil = new StorageUtil(requireActivity());

        //================================ checking permission ========================================

        if (!storageUtil.getPermissionGranted()) {

            // Without the storage permission the list is never loaded, no options menu is enabled
            // and no receiver is registered; only the permission-denied text is shown.
            TextView txNoItemsRecentAdd = rootView.findViewById(R.id.txNoItemsRecentAdd);
            txNoItemsRecentAdd.setText(requireActivity().getResources().getString(R.string.permission_denied));
            txNoItemsRecentAdd.setVisibility(View.VISIBLE);

            return rootView;
        }

        //================================ loading recently added songs ===============================

        GetSongListUtil getSongListUtil = new GetSongListUtil();
        // Loads the songs ordered by date_modified descending, so the most recently changed file
        // is the first row.
        recentAddList = getSongListUtil.getSongListUtil(requireActivity(), 8, "Recent Add", "0","date_modified", "DESC");
        // A null result returns the layout as inflated with no message, while an empty list shows
        // the no-items text; both exit before the adapter and receiver exist, leaving
        // adapterRecentAdd null.
        if (recentAddList == null) return rootView;
        if (recentAddList.size() <= 0) {
            TextView txNoItemsRecentAdd = rootView.findViewById(R.id.txNoItemsRecentAdd);
            txNoItemsRecentAdd.setVisibility(View.VISIBLE);
            return rootView;
        }

        // The options menu (sort, settings, queue) is only enabled once there are rows to act on.
        setHasOptionsMenu(true);
        //==================================== resetting VM policy ====================================

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        //===================================== setting Adapter =======================================

        setAdapter(rootView);

        //========================== setting songObjectClickListener ==================================

        adapterRecentAdd.setSongClickListener(new SongObjectClickListener() {
            // A tap on the row body hands the adapter position to requestNewSong, which checks the
            // file and then starts playback.
            @Override
            public void songObjectClick(int position) {
                //new song is requested
                requestNewSong(position);
            }

            @Override
            public void songActionClick(int position) {

                // The action menu is created once on first use and reused for every later row.
                if (songActionDialog == null) initializeSongActionDialog();

                // position indexes recentAddList directly; the adapter holds this same list
                // instance, so after removals and resorts a row position and a list index stay
                // aligned.
                currentSong = recentAddList.get(position);
                currentIndex = position;
                final String title = currentSong.getTitle();
                final String data = currentSong.getData();

                // The dialog is shown first and its views are looked up afterwards; reassigning
                // the listeners on each open replaces those captured for the previously clicked
                // song.
                songActionDialog.show();

                //=================================== Song Action views ===============================

                TextView txPlayNextSongAction = songActionDialog.findViewById(R.id.txPlayNextSongAction);
                TextView txAddToPlaylistSongAction = songActionDialog.findViewById(R.id.txAddToPlaylistSongAction);
                TextView txDetailsSongAction = songActionDialog.findViewById(R.id.txDetailsSongAction);
                TextView txRingtoneSongAction = songActionDialog.findViewById(R.id.txRingtoneSongAction);
                TextView txShareSongAction = songActionDialog.findViewById(R.id.txShareSongAction);
                TextView txDeleteSongAction = songActionDialog.findViewById(R.id.txDeleteSongAction);
                TextView txAddToQueueSongAction = songActionDialog.findViewById(R.id.txAddToQueueSongAction);

                // From API 23 (M) onwards the ringtone entry is hidden, so its listener below can
                // only be reached on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    txRingtoneSongAction.setVisibility(View.GONE);
                }

                // Each action dismisses the menu first, so it is already closed when the next
                // dialog, activity or broadcast follows.
                txAddToQueueSongAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        songActionDialog.dismiss();
                        EnqueueSingleSongUtil enqueueSingleSongUtil = new EnqueueSingleSongUtil();
                        enqueueSingleSongUtil.enqueueSong(requireActivity(), currentSong);
                    }
                });

                txPlayNextSongAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        songActionDialog.dismiss();
                        // data is the path captured when this menu was opened, sent to the service
                        // as the song to play next.
                        sendPlayNextBroadcast(data);
                    }
                });

                txAddToPlaylistSongAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        songActionDialog.dismiss();
                        Intent intent = new Intent(requireActivity(), PlayListActivity.class);
                        // The playlist screen gets the song path to add; the type extra is passed
                        // as 0.
                        intent.putExtra("com.lorberen.musicplayer.playlist.TYPE_ADD_TO_PLAYLIST",0);
                        intent.putExtra("com.lorberen.musicplayer.playlist.SONG_DATA_ADD_TO_PLAYLIST",data);
                        startActivity(intent);
                    }
                });

                txDetailsSongAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        songActionDialog.dismiss();
                        SongDetailsDialogUtil songDetailsDialogUtil = new SongDetailsDialogUtil();
                        songDetailsDialogUtil.showSongDetails(requireActivity(), currentSong);
                    }
                });

                txRingtoneSongAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        songActionDialog.dismiss();

                        // The ringtone is only changed after a second confirmation; Yes passes
                        // currentSong to SetRingtoneUtil and Cancel does nothing beyond closing
                        // the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.setTitle("Confirmation!")
                                .setMessage(title + "\n\n     as default Ringtone?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SetRingtoneUtil setRingtoneUtil = new SetRingtoneUtil();
                                        setRingtoneUtil.setRingtone(requireActivity(),currentSong);
                                    }
                                })

                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                    }
                });

                txShareSongAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        songActionDialog.dismiss();
                        // Shares the file at the stored path of the song whose menu was opened.
                        shareMp3(currentSong.getData());
                    }
                });

                txDeleteSongAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        songActionDialog.dismiss();

                        // The file is checked on disk before asking for confirmation; a missing
                        // file only produces a toast and the list is left untouched.
                        final String dataPath = currentSong.getData();
                        final File file = new File(dataPath);

                        if (file.exists()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                            builder.setTitle("Are you Sure!")
                                    .setMessage(title +"\n\n will be deleted permanently")
                                    .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Confirming starts the permission check, which
                                            // deletes at once if write access is held or defers
                                            // deletion to onRequestPermissionsResult.
                                            checkWriteExternalStoragePermission();
                                        }
                                    })

                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).show();
                        } else {
                            Toast.makeText(getActivity(), title + " doesn't exist", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        //===================================== BroadcastReceiver =====================================

        registerSongChangeBroadcastReceiver();

        //===================================== variable setting ======================================

        activeSongData = storageUtil.getCurrentSong().getData();

        return rootView;
    }

    //=================================== checking write permission ===================================

    private void checkWriteExternalStoragePermission() {

        // Three outcomes: permission already held deletes immediately; a denial that warrants a
        // rationale shows an explanation dialog first; otherwise the system permission prompt is
        // requested directly.
        if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                permissionExplanation();

            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            }
        } else {
            deleteSong();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array, as when the request is interrupted, matches no branch and
        // does nothing. A grant deletes the pending song. A denial where no rationale should be
        // shown (such as after "don't ask again") sends the user to the app settings, and any
        // other denial only shows a toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            deleteSong();
        } else if (grantResults.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
            manualPermission();
        } else if (grantResults.length > 0) {
            Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_SHORT).show();
        }
    }

    private void manualPermission() {
        Toast.makeText(getActivity(), "Please allow permission manually to delete this song", Toast.LENGTH_SHORT).show();
        // Opens this app's system details page through a package: URI built from the package name,
        // where the permission can be switched on by hand.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", requireActivity().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    private void permissionExplanation() {
        // Explains why deletion needs the permission; Allow re-requests it with the same request
        // code, so the answer again arrives in onRequestPermissionsResult, and Deny only shows a
        // toast.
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
                }).show();
    }

    private void deleteSong() {

        //============================= deleting song as permission granted =================================

        DeleteSongUtil deleteSongUtil = new DeleteSongUtil();
        // The list and adapter change only when DeleteSongUtil reports success; on failure the row
        // stays visible.
        if (!deleteSongUtil.deleteSong(requireActivity(),currentSong)) return;

        // The row is removed from the backing list before the adapter is notified, and the removed
        // path is broadcast with BROADCAST_SONG_REMOVED so the service hears of the deletion.
        recentAddList.remove(currentIndex);
        sendSongRemovedBroadcast(currentSong.getData());
        adapterRecentAdd.notifyItemRemoved(currentIndex);
    }

    //=================================== Requesting new Song =========================================

    private void requestNewSong(int position) {

        // Guards against a stale position and also ends the recursion below once the removals have
        // shrunk the list past this index.
        if (position >= recentAddList.size()) return;

        //=========================== checking file is exists or not ==================================

        final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // = matches the exact path.
        final String selection = MediaStore.Audio.Media.DATA + " = ? ";
        final String[] selctionArgs = new String[]{recentAddList.get(position).getData()};

        int count = 0;
        Cursor cursor = null;

        try {
            // Asks the media store for _ID rows whose DATA column equals the song path; a thrown
            // exception is printed and leaves count at 0, so a failed query counts the song as
            // missing.
            cursor = requireActivity().getContentResolver().query(contentUri, new String[]{MediaStore.Audio.Media._ID}, selection, selctionArgs, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        // A song is playable only when both the file exists on disk and the media store still has
        // at least one row for its path.
        if (!(new File(recentAddList.get(position).getData())).exists() || count <= 0) {

            Toast.makeText(getActivity(), recentAddList.get(position).getTitle() + " doesn't exist", Toast.LENGTH_SHORT).show();
            recentAddList.remove(position);
            adapterRecentAdd.notifyItemRemoved(position);
            // The missing entry is removed and the same position is retried, now holding the next
            // song; for a five-song list where index 2 is missing, the former index 3 becomes
            // index 2 and is checked next. This continues until a playable song is found or
            // position reaches the shrinking size.
            requestNewSong(position);
            return;
        }

        //======================================= Play New Song ==========================================

        boolean songsAvailable = storageUtil.getSongsAvailability();

        //checking position is ok
        if (position >= recentAddList.size()) return;
        // If a queue was already stored, its saved song details are cleared before the new queue
        // replaces it.
        if (songsAvailable) {
            storageUtil.clearStorageSongDetails();
            Log.d(TAG, "requestNewSong: songsAvailable");
        }
        storageUtil.setSongsAvailability(true);
        // The whole visible list, in its current sort order, becomes the play queue, and the
        // service is told to load it.
        storageUtil.setQueue(recentAddList);
        final Intent intent = new Intent("com.lorberen.musicplayer.service.BROADCAST_LOAD_NEW_SONGS");
        requireActivity().sendBroadcast(intent);
        Log.d(TAG, "requestNewSong: songs stored");

        //saving song details to storage
        storageUtil.setCurrentSongIndex(position, recentAddList.get(position).getData());
        // The chosen index and its path are saved before this broadcast, so a receiver that reads
        // storage finds the song just requested.
        Intent intent1 = new Intent("com.lorberen.musicplayer.service.BROADCAST_PLAY_NEW_SONG");
        requireActivity().sendBroadcast(intent1);
    }

    //======================================= setting Adapter =========================================

    private void setAdapter(View rootView) {
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerViewRecentAdd);
        // The adapter is given recentAddList itself, which is why later code mutates this list in
        // place and then calls the matching notify method.
        adapterRecentAdd = new SongListAdapter(requireActivity(), recentAddList);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapterRecentAdd);
        // Keeps up to 30 off-screen row views ready for reuse instead of rebinding them when
        // scrolled back into view.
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
        // The receiver is unregistered when the fragment is destroyed; the helper catches the
        // IllegalArgumentException raised when it was never registered, as on the
        // permission-denied or empty paths.
        unregisterSongChangeBroadcastReceiver();
    }

    //============================================ options menu =========================================

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_settings_sort_general,menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // After handling any item, the call still returns whatever super.onOptionsItemSelected
        // gives back.
        if (item.getItemId() == R.id.menu_item_settings_sort_general_sort) {
            sortSongs();
        } else if (item.getItemId() == R.id.menu_item_settings_sort_general_settings) {
            startActivity(new Intent(requireActivity(), SettingsActivity.class));
        } else if (item.getItemId() == R.id.menu_item_settings_sort_general_queue) {

            navigateToQueue();
        }

        return super.onOptionsItemSelected(item);
    }

    //=============================================== Navigating to Queue ==============================================

    private void navigateToQueue() {

        Intent intent = new Intent(requireActivity(),UnderPlaylistActivity.class);
        // Opens the queue screen with SONGS_TYPE 10 and the category "Now Playing".
        intent.putExtra("com.lorberen.musicplayer.playlist.SONGS_TYPE",10);
        intent.putExtra("com.lorberen.musicplayer.playlist.CATEGORY","Now Playing");
        startActivity(intent);
    }

    //================================================ sort songs ======================================================
    private void sortSongs() {

        // Created once and reused for every later sort request.
        if (sortDialog == null ) initializeSortDialog();

        sortDialog.show();

        final TextView txTitleSort = sortDialog.findViewById(R.id.txTitleSort);
        final TextView txAlbumSort = sortDialog.findViewById(R.id.txAlbumSort);
        final TextView txArtistSort = sortDialog.findViewById(R.id.txArtistSort);
        final TextView txFolderSort = sortDialog.findViewById(R.id.txFolderSort);
        final TextView txDateSort = sortDialog.findViewById(R.id.txDateSort);

        final RadioButton rbAscendingSort = sortDialog.findViewById(R.id.rbAscendingSort);
        final RadioButton rbDescendingSort = sortDialog.findViewById(R.id.rbDescendingSort);

        // Each time the dialog opens, the order resets to ascending with that radio button
        // checked, whatever was chosen before.
        sortSelection = 0;
        rbAscendingSort.setChecked(true);
        rbAscendingSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortSelection = 0;
            }
        });

        rbDescendingSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortSelection = 1;
            }
        });

        // Each column entry closes the dialog, stores its sortBy code and re-queries at once,
        // reading whichever order radio button was last clicked.
        txTitleSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortDialog.dismiss();
                sortBy = 0;
                sortList();
            }
        });

        txAlbumSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortDialog.dismiss();
                sortBy = 1;
                sortList();
            }
        });

        txArtistSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortDialog.dismiss();
                sortBy = 2;
                sortList();
            }
        });

        txFolderSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortDialog.dismiss();
                sortBy = 3;
                sortList();
            }
        });

        txDateSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortDialog.dismiss();
                sortBy = 4;
                sortList();
            }
        });
    }

    private void sortList() {

        Log.d(TAG, "sortList: ");

        String sortKey;
        String sortOrder;

        // Turns the sortBy code into a MediaStore column; any unexpected value falls back to
        // TITLE.
        switch (sortBy) {
            case 0:
                sortKey = MediaStore.Audio.Media.TITLE;
                break;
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

        // 0 means ascending and any other value means descending; for example, sortBy 4 with
        // sortSelection 1 re-queries by DATE_MODIFIED DESC, the same as the initial order.
        if (sortSelection == 0) {
            sortOrder = "ASC";
        } else {
            sortOrder = "DESC";
        }

        Log.d(TAG, "sortList: sort key: " + sortKey + " sort order: " + sortOrder);

        GetSongListUtil getSongListUtil = new GetSongListUtil();
        // Same query as the initial load with only the sort column and order changed.
        ArrayList<Song> tempList =  getSongListUtil.getSongListUtil(requireActivity(), 8, "Recent Add", "0",sortKey, sortOrder);

        // A failed or empty re-query keeps the rows currently shown.
        if (tempList == null) return;
        if (tempList.size() <= 0) return;

        if (recentAddList != null) {
            // The existing list object is refilled rather than replaced, because the adapter and
            // the click handlers hold this reference; notifyDataSetChanged then rebinds every row.
            if (!recentAddList.isEmpty()) recentAddList.clear();
            recentAddList.addAll(tempList);
            adapterRecentAdd.notifyDataSetChanged(); // notifying dataset to adapter
        }
    }

    //============================================ initializing Sort Dialog ======================================

    private void initializeSortDialog() {
        sortDialog = new Dialog(requireActivity());
        sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sortDialog.setContentView(R.layout.sort_songs_list_layout);
        Window window = sortDialog.getWindow();

        //setting gravity and dim amount
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The sort dialog sits at the top end corner, does not dim the screen behind it and is
            // sized to its content.
            layoutParams.gravity = Gravity.END | Gravity.TOP;
            layoutParams.dimAmount = 0.0f;
            window.setAttributes(layoutParams);

            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        sortDialog.setCancelable(true);
        // Back or a touch outside the dialog dismisses it without changing the sort.
        sortDialog.setCanceledOnTouchOutside(true);
    }

    //===================================== initializing Song Action Dialog ======================================

    private void initializeSongActionDialog() {
        songActionDialog = new Dialog(requireActivity());
        songActionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        songActionDialog.setContentView(R.layout.song_action_layout);
        Window window = songActionDialog.getWindow();

        //setting gravity and dim amount
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // END and RIGHT both set only horizontal gravity, so the action menu sits at the right
            // edge and is centred vertically, with no dimming.
            layoutParams.gravity = Gravity.END | Gravity.RIGHT;
            layoutParams.dimAmount = 0.0f;
            window.setAttributes(layoutParams);

            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        songActionDialog.setCancelable(true);
        songActionDialog.setCanceledOnTouchOutside(true);
    }

    //===================================== sharing song ==================================================

    private void shareMp3(String absolutePath) {
        File file = new File(absolutePath);
        // On N and above the intent gets NEW_TASK and CLEAR_TOP flags plus a read grant and is
        // sent without checking that the file exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://" + absolutePath));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent,"Share Song"));
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Before N, nothing is sent when the file is missing.
            if (file.exists()) {
                intent.setType("audio/*");
                intent.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://" + absolutePath));
                startActivity(Intent.createChooser(intent,"Share Song"));
            }
        }
    }

    //sending removed song data to service
    private void sendSongRemovedBroadcast(String songRemovedData) {
        Intent intent = new Intent("com.lorberen.musicplayer.service.BROADCAST_SONG_REMOVED");
        // The removed song's path travels in the SONG_REMOVED_DATA extra.
        intent.putExtra("com.lorberen.musicplayer.service.SONG_REMOVED_DATA",songRemovedData);
        requireActivity().sendBroadcast(intent);
    }

    private void sendPlayNextBroadcast(String songData) {
        final Intent intent = new Intent("com.lorberen.musicplayer.service.BROADCAST_PLAY_NEXT");
        // The path of the song to play next travels in the PLAY_NEXT_DATA extra.
        intent.putExtra("com.lorberen.musicplayer.service.PLAY_NEXT_DATA",songData);
        requireActivity().sendBroadcast(intent);
    }

    //==================================== registering Broadcast Receiver ==========================================

    private void registerSongChangeBroadcastReceiver() {
        try {
            final IntentFilter intentFilter = new IntentFilter("com.lorberen.musicplayer.service.BROADCAST_SONG_CHANGE_ACTION");
            // Only BROADCAST_SONG_CHANGE_ACTION intents reach songChangeReceiver; an
            // IllegalArgumentException from registration is printed and the fragment goes on
            // without updates.
            requireActivity().registerReceiver(songChangeReceiver,intentFilter);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    //============================================ song change receiver =========================================

    private final BroadcastReceiver songChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Order matters: the flag is cleared on the previously stored path before
            // activeSongData is replaced with the current song from storage and that row is
            // flagged.
            if ("com.lorberen.musicplayer.service.BROADCAST_SONG_CHANGE_ACTION".equals(intent.getAction())) {
                setPlayingSong(activeSongData,false);
                activeSongData = storageUtil.getCurrentSong().getData();
                setPlayingSong(activeSongData,true);
            }
        }
    };

    //======================================== set Playing Song ===============================================

    private void setPlayingSong(String songData, boolean playingStatus) {
        // Linear scan that updates only the first row whose path matches; a path not in the list,
        // including a null one, changes nothing.
        for (int i = 0; i < recentAddList.size(); i++) {
            Song tempSong = recentAddList.get(i);
            if (tempSong.getData().equals(songData)) {
                // Song is rebuilt with every field copied and only the playing status changed,
                // then written back at the same index so only that row is redrawn.
                Song newSong = new Song(tempSong.getTitle(), tempSong.getArtist(), tempSong.getAlbum(),
                        tempSong.getAlbum_id(), tempSong.getSize(), tempSong.getData(), playingStatus);
                recentAddList.set(i, newSong);
                adapterRecentAdd.notifyItemChanged(i);
                break;
            }
        }
    }

    //======================================= unregister Broadcast Receiver ===================================

    private void unregisterSongChangeBroadcastReceiver() {
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is printed here instead of propagating.
            requireActivity().unregisterReceiver(songChangeReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
