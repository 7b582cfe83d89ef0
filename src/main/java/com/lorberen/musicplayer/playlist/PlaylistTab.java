/*
 * Shows the user's playlists from a SQLite database as a list you can reorder by dragging, with a
 * separate favourites row above it, and offers play, enqueue, share, rename, delete and clear
 * actions through small dialogs. onCreateView builds the list once via setPlaylistAdapter, which
 * loads rows into the shared playlist field that the adapter also holds. Each database change goes
 * through refreshPlaylistAdapter, which reloads that same list in place and rebuilds the
 * favourites row. The drag order is kept only in memory until onStop writes it back as sort_order
 * values, which getPlayList then sorts by. When storage permission is missing the view shows only
 * a message and no list is built.
 */
package com.lorberen.musicplayer.playlist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.activity.SettingsActivity;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.util.GetSongDataList;
import com.lorberen.musicplayer.util.PlayEnqueuePlaylist;
import com.lorberen.musicplayer.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class PlaylistTab extends Fragment {
    private static final String TAG = "PlaylistTab";
    /**
     * Root view from onCreateView; setFavouriteHome and setPlaylistAdapter look up their views in
     * it, so neither may run before it is inflated.
     */
    private View mView;
    private PlaylistAdapter playlistAdapter;
    /**
     * Each dialog is built lazily on its first use and then reused, so its listeners are attached
     * again every time it is shown so that they capture the current row.
     */
    private Dialog favouriteActionDialog, playlistActionDialog, createPlaylistDialog, renamePlaylistDialog;
    /**
     * The same ArrayList instance is handed to the adapter, so getPlayList must refill it rather
     * than replace it, or the adapter would keep showing stale rows.
     */
    private ArrayList<PlaylistObject> playlist;
    /**
     * Set when the user drags a row and cleared in onStart; onStop writes the order to the
     * database only when it is set.
     */
    private boolean playlist_sorted;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated before the permission check so the message below has a view to go into.
        mView = inflater.inflate(R.layout.tab_playlist, container, false);

        Log.d(TAG, "onCreateView: ");

        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);

        StorageUtil storageUtil = new StorageUtil(requireActivity());
        // Without permission, the method returns before setPlaylistAdapter, so playlistAdapter
        // stays null and later refreshes do nothing.
        if(!storageUtil.getPermissionGranted()) {
            TextView txNoItems = mView.findViewById(R.id.txNoItemsPlaylistTab);
            String permissionDenied = requireActivity().getResources().getString(R.string.permission_denied);
            txNoItems.setText(permissionDenied);
            txNoItems.setVisibility(View.VISIBLE);
            return mView;
        }

        View imgCreatePlaylist = mView.findViewById(R.id.imgCreatePlaylistTab);
        imgCreatePlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The create dialog is built only on the first tap and reused afterwards.
                if(createPlaylistDialog == null)
                    initializeCreatePlaylistDialog();

                createPlaylistDialog.show();

                TextView txCancelNewPlayList = createPlaylistDialog.findViewById(R.id.txCancelNewPlayList);
                TextView txOKNewPlayList = createPlaylistDialog.findViewById(R.id.txOKNewPlayList);
                EditText edNameNewPlayList = createPlaylistDialog.findViewById(R.id.edNameNewPlayList);

                // The reused dialog would otherwise still show the name typed last time.
                edNameNewPlayList.setText("");

                txCancelNewPlayList.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        createPlaylistDialog.dismiss();
                    }
                });

                // Set on every open, so only the listener from the latest open is active; it
                // closes the dialog only when a playlist is actually created.
                txOKNewPlayList.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "onCreate: new play list");
                        // Trimmed before checks, so "  Rock " is saved as "Rock", and input made
                        // only of spaces becomes empty and is refused.
                        String PLName = edNameNewPlayList.getText().toString().trim();
                        if(!TextUtils.isEmpty(PLName)) {
                            // A name is refused if it exactly matches a loaded playlist or the
                            // favourites name; the match is case-sensitive, so "rock" and "Rock"
                            // can both exist.
                            if (checkPlayListNameAvailability(PLName)) {
                                createPlaylist(PLName);
                                createPlaylistDialog.dismiss();
                            } else {
                                Toast.makeText(getActivity(), PLName + " already exists", Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(getActivity(), "enter valid name", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        setPlaylistAdapter();

        return mView;
    }

    /**
     * Returns false as soon as any loaded playlist has exactly this name. The row with _id 1 is
     * not in the list, so the favourite list's name is checked on its own.
     */
    private boolean checkPlayListNameAvailability(String PLName){
        for(PlaylistObject playlistObject: playlist){
            if(playlistObject.getPlaylistName().equals(PLName)){
                return false;
            }
        }
        return !PLName.equals(getResources().getString(R.string.favourite));
    }

    /**
     * Centered, full-width dialog with no dimming; the back key closes it, but a touch outside
     * does not, so typed text is not lost by a stray tap.
     */
    private void initializeCreatePlaylistDialog(){
        createPlaylistDialog = new Dialog(requireActivity());

        createPlaylistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        createPlaylistDialog.setContentView(R.layout.new_playlist_layout);

        Window window = createPlaylistDialog.getWindow();
        if(window!= null) {

            WindowManager.LayoutParams windowAttributes = window.getAttributes();
            windowAttributes.gravity = Gravity.CENTER;
            windowAttributes.dimAmount = 0.0f;

            window.setAttributes(windowAttributes);

            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;

            window.setLayout(width, height);
        }
        createPlaylistDialog.setCancelable(true);
        createPlaylistDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Adds a row with only playlist_name set, then reloads the list. If the insert throws, the
     * error is only printed and no refresh happens; in that case the dialog is still dismissed by
     * the caller.
     */
    private void createPlaylist(String PLName){
        SQLiteDatabase database = DBHelper.getInstance(requireActivity()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("playlist_name", PLName);

        try{
            database.insert("playlist_table", null, values);
            refreshPlaylistAdapter();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Order matters: the favourites row is set up first, then the list is filled before the
     * adapter gets it, and drag and click handling are attached last.
     */
    private void setPlaylistAdapter() {

        setFavouriteHome();

        RecyclerView recyclerView = mView.findViewById(R.id.recyclerViewPlaylistTab);

        // This is the one list instance that all later reloads clear and refill.
        playlist = new ArrayList<>();
        getPlayList();

        playlistAdapter = new PlaylistAdapter(playlist);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(playlistAdapter);
        // Keeps up to 30 off-screen row views cached instead of rebinding them.
        recyclerView.setItemViewCacheSize(30);

        // Allows dragging up and down only; passing 0 for swipe directions means onSwiped is never
        // triggered.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // A drag arrives as a series of steps between neighbouring rows. Dragging row 0
                // down to row 2 calls this twice, swapping 0↔1 and then 1↔2, which leaves the
                // dragged item at index 2.
                int viewHolderPos = viewHolder.getAdapterPosition();
                int targetPos = target.getAdapterPosition();

                // The backing list is swapped at the same time as the view is told about the move,
                // so positions in later clicks and in savePlaylistOrder match what the user sees.
                Collections.swap(playlist, viewHolderPos, targetPos);
                playlistAdapter.notifyItemMoved(viewHolderPos, targetPos);

                playlist_sorted = true;

                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);


        // Click positions are indexes into the playlist field, which is valid because the adapter
        // renders that same list.
        playlistAdapter.setPlaylistClickListener(new PlaylistClickListener() {
            @Override
            public void PlaylistClick(int position) {
                // Opens the playlist's songs screen, keyed by playlist name, not by id.
                navigateToUnderPlaylistActivity(playlist.get(position).getPlaylistName());
            }

            @Override
            public void PlaylistActionClick(int position) {
                if(playlistActionDialog == null)
                    initializePlaylistActionDialog();

                playlistActionDialog.show();

                // The row is captured when the dialog opens. The actions below use this object,
                // including its old name and song count, even if the list is reloaded meanwhile.
                final PlaylistObject currentPlaylist = playlist.get(position);

                final String playlistName = currentPlaylist.getPlaylistName();

                TextView txPlayPlaylistAction = playlistActionDialog.findViewById(R.id.txPlayPlaylistAction);
                TextView txEnqueuePlaylistAction = playlistActionDialog.findViewById(R.id.txEnqueuePlaylistAction);
                TextView txSharePlaylistAction = playlistActionDialog.findViewById(R.id.txSharePlaylistAction);
                TextView txRenamePlaylistAction = playlistActionDialog.findViewById(R.id.txRenamePlaylistAction);
                TextView txDeletePlaylistAction = playlistActionDialog.findViewById(R.id.txDeletePlaylistAction);
                TextView txClearPlaylistAction = playlistActionDialog.findViewById(R.id.txClearPlaylistAction);

                // The clear action is made visible explicitly each time the shared action layout
                // is shown.
                txClearPlaylistAction.setVisibility(View.VISIBLE);
                txClearPlaylistAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playlistActionDialog.dismiss();
                        // Without songs the clear action just closes the dialog, with no
                        // confirmation and no message.
                        if(currentPlaylist.getSongCount() > 0) {
                            new AlertDialog.Builder(requireActivity())
                                    .setTitle("Are you sure!")
                                    .setMessage("Do you want to remove songs from " + playlistName + "?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            clearPlaylist(playlistName);
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    })
                                    .show();
                        }
                    }
                });

                txPlayPlaylistAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playlistActionDialog.dismiss();
                        if(currentPlaylist.getSongCount() > 0) {
                            // Play, enqueue and share all pass 9 and look up songs by the playlist
                            // name, matching what navigateToUnderPlaylistActivity sends.
                            new PlayEnqueuePlaylist().playEnqueuePlaylist(requireActivity(), 9, playlistName, null);
                        }else{
                            Toast.makeText(requireActivity(), "no songs to play", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                txEnqueuePlaylistAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playlistActionDialog.dismiss();
                        if(currentPlaylist.getSongCount() > 0) {
                            new PlayEnqueuePlaylist().enqueue(requireActivity(), 9, playlistName, null);
                        }else{
                            Toast.makeText(requireActivity(), "no songs to add", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                txSharePlaylistAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playlistActionDialog.dismiss();
                        if(currentPlaylist.getSongCount() > 0) {
                            sharePlaylist(playlistName);
                        }else{
                            Toast.makeText(requireActivity(), "no songs to share", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Rename reuses the create-playlist layout in a separate dialog and only changes
                // its title and starting text.
                txRenamePlaylistAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playlistActionDialog.dismiss();

                        // Built once and reused, like the other dialogs.
                        if(renamePlaylistDialog == null)
                            initializeRenamePlaylistDialog();

                        renamePlaylistDialog.show();

                        TextView txCreateNewPlaylist = renamePlaylistDialog.findViewById(R.id.txCreateNewPlaylist);
                        final EditText edNamePlayList = renamePlaylistDialog.findViewById(R.id.edNameNewPlayList);
                        TextView txCancelNewPlayList = renamePlaylistDialog.findViewById(R.id.txCancelNewPlayList);
                        TextView txOKNewPlayList = renamePlaylistDialog.findViewById(R.id.txOKNewPlayList);

                        txCreateNewPlaylist.setText(getResources().getString(R.string.rename_playlist_dialog));
                        // Prefilled with the current name. Confirming it unchanged is refused as a
                        // duplicate, because the current playlist is itself in the list being
                        // checked.
                        edNamePlayList.setText(currentPlaylist.getPlaylistName());

                        txOKNewPlayList.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String PLName = edNamePlayList.getText().toString().trim();
                                if(!TextUtils.isEmpty(PLName)) {
                                    // Checks the field list, so it sees the rows currently shown,
                                    // including this one.
                                    if (checkDisplayNameAvailability(PLName, playlist)) {
                                        renamePlaylistDialog.dismiss();
                                        // The dialog closes before the database work. On a refused
                                        // name it stays open so the user can edit the text.
                                        renamePlaylist(currentPlaylist, PLName);
                                    }
                                    else
                                        Toast.makeText(requireActivity(), PLName + " already exists", Toast.LENGTH_SHORT).show();
                                }else{
                                    Toast.makeText(requireActivity(), "enter valid name", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        txCancelNewPlayList.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                renamePlaylistDialog.dismiss();
                            }
                        });
                    }
                });

                txDeletePlaylistAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playlistActionDialog.dismiss();
                        new AlertDialog.Builder(requireActivity())
                                .setTitle("Delete playlist")
                                .setMessage("Do you want to delete " + playlistName)
                                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Runs only after the confirmation. Unlike clear, delete
                                        // is offered even when the playlist has no songs.
                                        deletePlaylist(currentPlaylist);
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
            }
        });
    }

    /**
     * Deletes every song row stored under this name but keeps the playlist row itself. The refresh
     * runs even if the delete threw.
     */
    private void clearPlaylist(String playlistName){
        SQLiteDatabase database = DBHelper.getInstance(requireActivity()).getWritableDatabase();
        String[] whereArgs = { playlistName };

        try{
            // The name is passed as a bound argument, so names with quotes or other SQL characters
            // match correctly.
            database.delete("playlist_songs_table",
                    "playlist_name = ? ",
                    whereArgs);
        }catch (Exception e){
            e.printStackTrace();
        }
        refreshPlaylistAdapter();
    }

    /**
     * Reloads the list in place, redraws the whole adapter, and then rebuilds the favourites row
     * so its count and listeners match the database.
     */
    private void refreshPlaylistAdapter(){
        // the adapter is not set up when storage permission is denied
        if(playlistAdapter == null)
            return;
        getPlayList();
        playlistAdapter.notifyDataSetChanged();
        setFavouriteHome();
    }

    /**
     * Fills in the favourites row above the list, which shows the row getPlayList skips, and
     * attaches its click and action listeners. It is called again on every refresh.
     */
    private void setFavouriteHome(){
        RelativeLayout relFavouritePlaylistTab = mView.findViewById(R.id.relFavouritePlaylistTab);
        TextView txSongCountFavouritePlaylistTab = mView.findViewById(R.id.txSongCountFavouritePlaylistTab);
        ImageView imgFavouriteActionPlaylistTab = mView.findViewById(R.id.imgFavouriteActionPlaylistTab);

        // The count is read once here. The listeners below capture this value, so they see the
        // count as of the last refresh, not as of the click.
        int count = new GetPlaylistSongCount().getPlaylistSongCount(requireActivity(), getResources().getString(R.string.favourite));

        String songLabel;

        // Label examples: 1 → "1 song", 0 → "no songs", 5 → "5 songs".
        if(count == 1)
            songLabel = count + " song";
        else if(count == 0)
            songLabel = "no songs";
        else
            songLabel = count + " songs";

        txSongCountFavouritePlaylistTab.setText(songLabel);

        relFavouritePlaylistTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToUnderPlaylistActivity(requireActivity().getResources().getString(R.string.favourite));
            }
        });

        // The favourites action dialog has play, enqueue, share and clear, but no rename or
        // delete.
        imgFavouriteActionPlaylistTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (favouriteActionDialog == null)
                    initializeFavouriteActionDialog();

                favouriteActionDialog.show();

                TextView txPlayFavouriteAction = favouriteActionDialog.findViewById(R.id.txPlayFavouriteAction);
                TextView txEnqueueFavouriteAction = favouriteActionDialog.findViewById(R.id.txEnqueueFavouriteAction);
                TextView txShareFavouriteAction = favouriteActionDialog.findViewById(R.id.txShareFavouriteAction);
                TextView txClearFavouriteAction = favouriteActionDialog.findViewById(R.id.txClearFavouriteAction);

                txClearFavouriteAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        favouriteActionDialog.dismiss();
                        // With no songs, clear closes the dialog and shows no message.
                        if(count > 0) {
                            new AlertDialog.Builder(requireActivity())
                                    .setTitle("Are you sure!")
                                    .setMessage("Do you want to remove songs from " + getResources().getString(R.string.favourite) + "?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            clearPlaylist(getResources().getString(R.string.favourite));
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    })
                                    .show();
                        }
                    }
                });

                txPlayFavouriteAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        favouriteActionDialog.dismiss();
                        if (count > 0) {
                            //play songs in favourite playlist
                            new PlayEnqueuePlaylist().playEnqueuePlaylist(requireActivity(), 9, getResources().getString(R.string.favourite), null);
                        } else {
                            Toast.makeText(getActivity(), "no songs to play", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                txEnqueueFavouriteAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        favouriteActionDialog.dismiss();
                        if (count > 0) {
                            //enqueue songs in favourite playlist
                            new PlayEnqueuePlaylist().enqueue(requireActivity(), 9, getResources().getString(R.string.favourite), null);
                        } else {
                            Toast.makeText(getActivity(), "no songs to add", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                txShareFavouriteAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        favouriteActionDialog.dismiss();
                        if (count > 0) {
                            //share songs in favourite playlist
                            sharePlaylist(requireActivity().getResources().getString(R.string.favourite));
                        } else {
                            Toast.makeText(getActivity(), "no songs to share", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: ");
        // Starts each visible period with no unsaved drag.
        playlist_sorted = false;
        // Reloads from the database each time the fragment becomes visible, so changes made on
        // other screens appear. This does nothing if permission was denied.
        refreshPlaylistAdapter();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");

        // Drag order is written only here. A row reordered and then refreshed before onStop, for
        // example by a rename, is reloaded in its stored order and the drag is lost.
        if(playlist_sorted){
            savePlaylistOrder();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_settings_queue_general, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        if(item.getItemId() == R.id.menu_item_settings_queue_general_settings){
            startActivity(new Intent(requireActivity(), SettingsActivity.class));
        }else if(item.getItemId() == R.id.menu_item_settings_queue_general_queue){
            //navigate to queue activity
            navigateToQueue();
        }

        // Returns the superclass result whichever item was handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the songs screen with list code 9 and the given playlist name as the category. The
     * same code is used for the favourites row.
     */
    private void navigateToUnderPlaylistActivity(String category){
        Intent intent = new Intent(requireActivity(), UnderPlaylistActivity.class);
        intent.putExtra("com.lorberen.musicplayer.playlist.SONGS_TYPE", 9);
        intent.putExtra("com.lorberen.musicplayer.playlist.CATEGORY", category);
        startActivity(intent);
    }

    /**
     * Right-aligned, content-sized dialog with no dimming. A touch outside closes it.
     */
    private void initializeFavouriteActionDialog(){
        favouriteActionDialog = new Dialog(requireActivity());

        favouriteActionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        favouriteActionDialog.setContentView(R.layout.favourite_action_layout);

        Window window = favouriteActionDialog.getWindow();
        if(window != null) {

            WindowManager.LayoutParams windowAttributes = window.getAttributes();
            windowAttributes.gravity = Gravity.END;
            windowAttributes.dimAmount = 0.0f;

            window.setAttributes(windowAttributes);

            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;

            window.setLayout(width, height);
        }
        favouriteActionDialog.setCancelable(true);
        favouriteActionDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Same layout as the create dialog, but right-aligned and closed by a touch outside.
     */
    private void initializeRenamePlaylistDialog(){
        renamePlaylistDialog = new Dialog(requireActivity());

        renamePlaylistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        renamePlaylistDialog.setContentView(R.layout.new_playlist_layout);

        Window window = renamePlaylistDialog.getWindow();
        if(window!= null) {

            WindowManager.LayoutParams windowAttributes = window.getAttributes();
            windowAttributes.gravity = Gravity.END;
            windowAttributes.dimAmount = 0.0f;

            window.setAttributes(windowAttributes);

            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;

            window.setLayout(width, height);
        }
        renamePlaylistDialog.setCancelable(true);
        renamePlaylistDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Right-aligned, content-sized action menu with no dimming, closed by a touch outside.
     */
    private void initializePlaylistActionDialog(){
        playlistActionDialog = new Dialog(requireActivity());

        playlistActionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        playlistActionDialog.setContentView(R.layout.playlist_action_layout);

        Window window = playlistActionDialog.getWindow();
        if(window!= null) {

            WindowManager.LayoutParams windowAttributes = window.getAttributes();
            windowAttributes.gravity = Gravity.END;
            windowAttributes.dimAmount = 0.0f;

            window.setAttributes(windowAttributes);

            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;

            window.setLayout(width, height);
        }
        playlistActionDialog.setCancelable(true);
        playlistActionDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Refills the shared list from playlist_table in stored order. It leaves out the row with _id
     * 1 and looks up a song count for each playlist.
     */
    private void getPlayList(){

        // Clearing in place keeps the adapter's reference valid. When the list is already empty,
        // there is nothing to clear.
        if(playlist != null && !playlist.isEmpty())
            playlist.clear();

        String[] projection = { "_id",
                                "playlist_name" };

        // Rows come back in ascending sort_order. Because of COLLATE NOCASE, text values are
        // compared without regard to case.
        String order = "sort_order COLLATE NOCASE ASC";

        SQLiteDatabase database = DBHelper.getInstance(requireActivity()).getWritableDatabase();

        try{
            Cursor cursor = database.query("playlist_table", projection, null,
                    null, null, null, order);

            if(cursor != null) {
                while (cursor.moveToNext()) {

                    int id;

                    id = cursor.getInt(cursor.getColumnIndex("_id"));

                    if(id != 1) {
                        //id == 1 indicates favourite list, ignore this
                        String playListName = cursor.getString(cursor.getColumnIndex("playlist_name"));

                        // This is a separate count lookup for each playlist, so loading N
                        // playlists costs N extra lookups.
                        int songCount = new GetPlaylistSongCount().getPlaylistSongCount(requireActivity(), playListName);

                        playlist.add(new PlaylistObject(id, playListName, songCount));
                    }
                }
                // The cursor is closed only when the loop finishes. If reading throws, the catch
                // below prints the error and the list keeps the rows added so far.
                cursor.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Writes each row's current list index as its sort_order, one update per row matched by _id.
     * For example, [A id 4, B id 2] gives id 4 → 0 and id 2 → 1.
     */
    private void savePlaylistOrder(){
        Log.d(TAG, "savePlaylistOrder: ");

        if(playlist != null && playlist.size() > 0){
            SQLiteDatabase database = DBHelper.getInstance(requireActivity()).getWritableDatabase();
            // The favourites row is not in the list, so its sort_order is never changed here.
            for(int i = 0; i < playlist.size(); i++) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("sort_order", i);

                try{
                    // A failed update is printed and the loop moves on, so the remaining rows
                    // still get their new order.
                    database.update("playlist_table", contentValues,
                           "_id=" + playlist.get(i).getId(), null);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same exact-match rule as checkPlayListNameAvailability, but it checks the list it is given
     * and then the favourite list's name.
     */
    private boolean checkDisplayNameAvailability(String PLName, ArrayList<PlaylistObject> playlist){
        // The parameter hides the field of the same name. The only caller passes that field.
        for(PlaylistObject playlistObject: playlist){
            if(playlistObject.getPlaylistName().equals(PLName)){
                return false;
            }
        }
        return !PLName.equals(getResources().getString(R.string.favourite));
    }

    /**
     * Changes the name in two places: the playlist row, matched by _id, and every song row that
     * still carries the old name.
     */
    private void renamePlaylist(PlaylistObject playlistObject, String PLName){
        SQLiteDatabase database = DBHelper.getInstance(requireActivity()).getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("playlist_name", PLName);

        try{
            // Updates by id, so this works even while the object still holds the old name.
            database.update("playlist_table", values,
                    "_id=" + playlistObject.getId(), null);

            values.clear();
            values.put("playlist_name", PLName);
            // Song rows are linked by name, not by id. They are matched using the old name still
            // held by playlistObject; if this step were skipped, the songs would be left under a
            // name with no playlist row.
            database.update("playlist_songs_table", values,
                    "playlist_name = ? ",
                    new String[]{ playlistObject.getPlaylistName() });

        }catch (Exception e){
            e.printStackTrace();
        }

        refreshPlaylistAdapter();
    }

    /**
     * Removes the playlist row by _id and then its song rows by name. If the first delete throws,
     * the second is skipped, and the list is refreshed either way.
     */
    private void deletePlaylist(PlaylistObject playlistObject){
        SQLiteDatabase database = DBHelper.getInstance(requireActivity()).getWritableDatabase();

        try{
            String[] whereArgs = { playlistObject.getPlaylistName() };

            database.delete("playlist_table",
                    "_id=" + playlistObject.getId(), null);
            database.delete("playlist_songs_table",
                    "playlist_name = ? ",
                    whereArgs);

        }catch (Exception e){
            e.printStackTrace();
        }
        refreshPlaylistAdapter();
    }

    /**
     * Collects the file paths of the playlist's songs (list code 9, playlists) and shares them all
     * in one intent. A null or empty result returns without any message; callers already check the
     * song count first.
     */
    private void sharePlaylist(String category){
        // Gets the stored file path of each song in the playlist, using list code 9 and the
        // playlist name as category.
        ArrayList<String> dataPath = new GetSongDataList().songDataList(requireActivity(), 9, category, null);

        if(dataPath == null) return;

        if(dataPath.size() <= 0) return;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("audio/*");

        ArrayList<Uri> path = new ArrayList<>();

        for(String name: dataPath){
            path.add(Uri.fromFile(new File(name)));
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, path);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        startActivity(Intent.createChooser(intent, "Share songs"));
    }

    /**
     * Opens the same songs screen as the playlists, but with list code 10 and the category "Now
     * Playing".
     */
    private void navigateToQueue(){
        Intent intent = new Intent(requireActivity(), UnderPlaylistActivity.class);
        intent.putExtra("com.lorberen.musicplayer.playlist.SONGS_TYPE", 10);
        intent.putExtra("com.lorberen.musicplayer.playlist.CATEGORY", "Now Playing");
        startActivity(intent);
    }
}
