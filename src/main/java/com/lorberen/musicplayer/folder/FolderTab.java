/*
 * Shows the device's audio folders as a list in a tab and lets the user open, play, enqueue, share
 * or add a folder to a playlist. getFolderList reads audio file paths from MediaStore, groups the
 * files that exist on disk by parent directory, counts them and fills folderList. onCreateView
 * then gives that list to a FolderAdapter. A tap on a row opens UnderPlaylistActivity for that
 * folder. The row's action button opens one shared side dialog whose entries pass the folder name
 * and path, with song type 4, to the player, PlayListActivity or a share chooser. If storage
 * permission is missing or no folder is found, a message is shown instead of the list.
 */
package com.lorberen.musicplayer.folder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.activity.SettingsActivity;
import com.lorberen.musicplayer.playlist.PlayListActivity;
import com.lorberen.musicplayer.playlist.UnderPlaylistActivity;
import com.lorberen.musicplayer.util.GetSongDataList;
import com.lorberen.musicplayer.util.PlayEnqueuePlaylist;
import com.lorberen.musicplayer.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class FolderTab extends Fragment {

    private static final String TAG = "FolderTab";
    /**
     * Built lazily on the first action click and reused for every folder; its click listeners are
     * set again on each show, so they always act on the folder just clicked.
     */
    private Dialog playlistActionDialog;
    /**
     * Positions reported by the adapter index straight into this list, because the same list
     * instance is handed to FolderAdapter.
     */
    private ArrayList<FolderObject> folderList;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public FolderTab() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_folder, container, false);
        Log.d(TAG, "onCreateView: ");

        // A fresh list on each view creation keeps a recreated view from adding the folders a
        // second time.
        folderList = new ArrayList<>();

        // The query runs before the permission check; if it throws, the cursor stays null and the
        // list stays empty.
        getFolderList();

        boolean permissionNotGranted = !new StorageUtil(requireActivity()).getPermissionGranted();

        TextView txNoItems = view.findViewById(R.id.txNoItemsFolder);

        if (permissionNotGranted) {

            txNoItems.setText(requireActivity().getResources().getString(R.string.permission_denied));
            txNoItems.setVisibility(View.VISIBLE);

        } else {

            // The options menu is only enabled when at least one folder exists, so
            // onCreateOptionsMenu is never called for an empty tab.
            if (folderList.size() > 0) {

                // Options Menu
                setHasOptionsMenu(true);

                FolderAdapter folderAdapter = new FolderAdapter(folderList);
                RecyclerView folderRecyclerView = view.findViewById(R.id.recyclerViewFolder);
                folderRecyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
                folderRecyclerView.setHasFixedSize(true);
                folderRecyclerView.setAdapter(folderAdapter);
                folderRecyclerView.setItemViewCacheSize(30);

                folderAdapter.setFolderClickListener(new FolderClickListener() {
                    @Override
                    public void onFolderClick(int folderPosition) {
                        navigateToPlaylistSongsActivity(folderPosition);
                    }

                    @Override
                    public void onFolderActionClick(int folderPosition) {
                        if (playlistActionDialog == null) {
                            initializePlaylistActionDialog();
                        }
                        playlistActionDialog.show();

                        // Captured as final so the listeners below use the folder at the clicked
                        // position, looked up in the list the adapter shows.
                        final FolderObject currentFolder = folderList.get(folderPosition);

                        TextView txPlayPlaylistAction, txEnqueuePlaylistAction, txSharePlaylistAction,
                                txRenamePlaylistAction, txDeletePlaylistAction;
                        txPlayPlaylistAction = playlistActionDialog.findViewById(R.id.txPlayPlaylistAction);
                        txEnqueuePlaylistAction = playlistActionDialog.findViewById(R.id.txEnqueuePlaylistAction);
                        txSharePlaylistAction = playlistActionDialog.findViewById(R.id.txSharePlaylistAction);
                        txRenamePlaylistAction = playlistActionDialog.findViewById(R.id.txRenamePlaylistAction);
                        // The rename entry is relabelled as an add-to-playlist action and runs
                        // addToPlaylist; delete is hidden. Repeating both on each click is
                        // harmless because the dialog is reused.
                        txRenamePlaylistAction.setText(getResources().getString(R.string.add_to_playlist_song_action));
                        txDeletePlaylistAction = playlistActionDialog.findViewById(R.id.txDeletePlaylistAction);
                        txDeletePlaylistAction.setVisibility(View.GONE);

                        txPlayPlaylistAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                playlistActionDialog.dismiss();
                                // Folders built by getFolderList start at a count of 1, so this
                                // check only fails for a FolderObject created elsewhere with a
                                // count of zero.
                                if (currentFolder.getSongCountFolder() > 0) {
                                    new PlayEnqueuePlaylist().playEnqueuePlaylist(requireActivity(),
                                            4, currentFolder.getFolderName(), currentFolder.getFolderPath());
                                } else {
                                    Toast.makeText(requireActivity(), "no songs to play", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        txEnqueuePlaylistAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                playlistActionDialog.dismiss();

                                if (currentFolder.getSongCountFolder() > 0) {
                                    new PlayEnqueuePlaylist().enqueue(requireActivity(),
                                            4, currentFolder.getFolderName(), currentFolder.getFolderPath());
                                } else {
                                    Toast.makeText(requireActivity(), "no songs to add", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        txSharePlaylistAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                playlistActionDialog.dismiss();

                                if (currentFolder.getSongCountFolder() > 0) {
                                    shareFolder(currentFolder.getFolderName(), currentFolder.getFolderPath());
                                } else {
                                    Toast.makeText(requireActivity(), "no songs to share", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        txRenamePlaylistAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                playlistActionDialog.dismiss();
                                addToPlaylist(currentFolder);
                            }
                        });
                        txDeletePlaylistAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                playlistActionDialog.dismiss();

                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity())
                                        .setTitle("Delete playlist")
                                        .setMessage("Do you want to delete " + currentFolder.getFolderName())
                                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Toast.makeText(requireActivity(), "soon", Toast.LENGTH_SHORT).show();
                                            }
                                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                alertDialog.show();
                            }
                        });

                    }
                });

            } else {
                // show no items
                txNoItems.setVisibility(View.VISIBLE);
            }

        }

        return view;
    }

    /**
     * Opens PlayListActivity in add mode (1) with song type 4, the folder name as category and the
     * full folder path as sub-category, so the chosen playlist can receive this folder's songs.
     */
    private void addToPlaylist(FolderObject currentFolder) {
        Intent intentToPlaylist = new Intent(requireActivity(), PlayListActivity.class);
        intentToPlaylist.putExtra("com.lorberen.musicplayer.playlist.TYPE_ADD_TO_PLAYLIST", 1);
        intentToPlaylist.putExtra("com.lorberen.musicplayer.playlist.SONG_TYPE_ADD_TO_PLAYLIST", 4);
        intentToPlaylist.putExtra("com.lorberen.musicplayer.playlist.CATEGORY_ADD_TO_PLAYLIST", currentFolder.getFolderName());
        intentToPlaylist.putExtra("com.lorberen.musicplayer.playlist.SUB_CATEGORY_ADD_TO_PLAYLIST", currentFolder.getFolderPath());
        startActivity(intentToPlaylist);
    }

    /**
     * Queries only the DATA column (the file path) of external audio, sorted by path without
     * regard to case. A LinkedHashMap keyed by parent directory keeps folders in the order their
     * first file appears, and still merges files of one folder that are not adjacent in the sort.
     * For example, /storage/emulated/0/Music/a.mp3 and /storage/emulated/0/Music/b.mp3 give the
     * key /storage/emulated/0/Music with a count of 2 and the name Music.
     */
    private void getFolderList() {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{MediaStore.Audio.Media.DATA};
        // Only MediaStore audio rows of at least 51200 bytes are counted, as in the other lists,
        // so smaller files never add to a folder's song count.
        String where = MediaStore.Audio.Media.SIZE + " >=51200";
        String order = MediaStore.Audio.Media.DATA + " COLLATE NOCASE ASC";
        Cursor cursor = null;
        try {
            ContentResolver resolver = requireActivity().getContentResolver();
            cursor = resolver.query(uri, projection, where, null, order);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Map<String, Integer> folderNameList = new LinkedHashMap<>();
        int folderCount;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

                File mFile = new File(data);
                // A row whose file is missing on disk is skipped, so it adds neither a folder nor
                // a count.
                if (mFile.exists()) {

                    // Cuts the file name off to leave the parent directory; a path with no slash
                    // is kept whole as its own key.
                    int endIndex = data.lastIndexOf("/");
                    if (endIndex != -1) {
                        data = data.substring(0, endIndex);
                    }

                    if (folderNameList.containsKey(data)) {
                        // Reads the current count for this folder and stores it back plus one; the
                        // first file of a folder stores 1 in the else branch.
                        folderCount = Integer.parseInt("" + folderNameList.get(data));
                        folderCount++;
                        folderNameList.put(data, folderCount);
                    } else folderNameList.put(data, 1);

                }
            }

            Set<Map.Entry<String, Integer>> entry = folderNameList.entrySet();

            for (Map.Entry<String, Integer> mEntry : entry) {
                String folderPath = mEntry.getKey();
                int songsCount = mEntry.getValue();

                // The folder name is the text after the last slash. A key with no slash gives
                // lastIndexOf of -1, so startIndex is 0 and the whole key becomes the name.
                int startIndex = folderPath.lastIndexOf("/") + 1;
                String folderName = "";
                if (startIndex != -1) {
                    folderName = folderPath.substring(startIndex);
                }

                folderList.add(new FolderObject(folderName, folderPath, songsCount));
            }

            // Closed only after both loops finish, and only when the query returned a cursor.
            cursor.close();
        }
    }

    /**
     * These lifecycle callbacks only log the state change and defer to the superclass.
     */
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
    }

    /**
     * Adds the settings and queue items; reached only after setHasOptionsMenu(true) has run in
     * onCreateView.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_settings_queue_general, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Settings opens SettingsActivity, and queue opens the now-playing list; any other item is
        // passed to the superclass unchanged.
        if (item.getItemId() == R.id.menu_item_settings_queue_general_settings) {
            startActivity(new Intent(requireActivity(), SettingsActivity.class));
        } else if (item.getItemId() == R.id.menu_item_settings_queue_general_queue) {
            navigateToQueue();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the song list for the folder at this position with song type 4, using the folder name
     * as category and its path as sub-category, the same pair the action dialog passes on.
     */
    private void navigateToPlaylistSongsActivity(int folderPosition) {
        Intent intentToSongsList = new Intent(requireActivity(), UnderPlaylistActivity.class);
        intentToSongsList.putExtra("com.lorberen.musicplayer.playlist.SONGS_TYPE", 4);
        intentToSongsList.putExtra("com.lorberen.musicplayer.playlist.CATEGORY", folderList.get(folderPosition).getFolderName());
        intentToSongsList.putExtra("com.lorberen.musicplayer.playlist.SUB_CATEGORY", folderList.get(folderPosition).getFolderPath());
        startActivity(intentToSongsList);
    }

    /**
     * Configures the shared action dialog: no title, aligned to the end edge, no background
     * dimming, sized to its content, and closable with back or with a touch outside.
     */
    private void initializePlaylistActionDialog() {
        playlistActionDialog = new Dialog(requireActivity());
        playlistActionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        playlistActionDialog.setContentView(R.layout.playlist_action_layout);
        Window window = playlistActionDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.END;
            // A dim amount of 0 leaves the screen behind the dialog undimmed.
            wlp.dimAmount = 0; //0.0f - 1.0f
            window.setAttributes(wlp);
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        playlistActionDialog.setCancelable(true);
        playlistActionDialog.setCanceledOnTouchOutside(true);
    }

    private void shareFolder(String folderName, String folderPath) {

        ArrayList<String> songsDataList = new GetSongDataList().songDataList(requireActivity(),
                4, folderName, folderPath);
        if (songsDataList == null) return;

        if (songsDataList.size() <= 0) {
            return;
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("audio/*");

        ArrayList<Uri> uriList = new ArrayList<>();
        for (String songData : songsDataList) {
            File file = new File(songData);
            Uri uri = Uri.fromFile(file);
            uriList.add(uri);
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        startActivity(Intent.createChooser(shareIntent, "Share songs"));
    }

    /**
     * Opens UnderPlaylistActivity with song type 10 and the category "Now Playing"; unlike the
     * folder views, no sub-category is passed.
     */
    private void navigateToQueue() {
        Intent intentToSongsList = new Intent(requireActivity(), UnderPlaylistActivity.class);
        intentToSongsList.putExtra("com.lorberen.musicplayer.playlist.SONGS_TYPE", 10);
        intentToSongsList.putExtra("com.lorberen.musicplayer.playlist.CATEGORY", "Now Playing");
        startActivity(intentToSongsList);
    }

}
