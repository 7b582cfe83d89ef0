/*
 * Fragment that lists the device's albums, built from a grouped MediaStore query that returns one
 * row per album with its song count. When the stored permission flag is on and albums are found,
 * it fills an AlbumAdapter of type 1. It then picks a three-column staggered grid or a linear list
 * from the saved album setting and wires up the taps. A card tap opens UnderPlaylistActivity for
 * that album name. The action icon opens one shared side dialog whose play, enqueue, share and
 * add-to-playlist entries act on the tapped album. The options menu switches grid and list by
 * saving the setting and rebuilding the layout manager.
 */
package com.lorberen.musicplayer.album;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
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
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.activity.SettingsActivity;
import com.lorberen.musicplayer.playlist.PlayListActivity;
import com.lorberen.musicplayer.playlist.UnderPlaylistActivity;
import com.lorberen.musicplayer.util.GetSongDataList;
import com.lorberen.musicplayer.util.PlayEnqueuePlaylist;
import com.lorberen.musicplayer.util.SettingsUtil;
import com.lorberen.musicplayer.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;

public class AlbumTab extends Fragment {

    private static final String TAG = "AlbumTab";
    /**
     * Filled once in onCreateView and shared by reference with the adapter, so adapter positions
     * index straight into it.
     */
    private ArrayList<AlbumObject> albumList;
    private RecyclerView recyclerViewAlbums;
    private AlbumAdapter albumAdapter;
    /**
     * Built on the first action tap and reused afterwards; its entries' click listeners are
     * replaced on every tap.
     */
    private Dialog playlistActionDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_album, container, false);
        Log.d(TAG, "onCreateView: ");

        StorageUtil storageUtil = new StorageUtil(requireActivity());
        boolean permission = storageUtil.getPermissionGranted();

        // The flag comes from StorageUtil, not from a live permission check. When it is false, the
        // tab shows the permission-denied text and never queries the media store.
        if (!permission) {
            TextView textView = view.findViewById(R.id.txNoItemsAlbum);
            textView.setText(requireActivity().getResources().getString(R.string.permission_denied));
            textView.setVisibility(View.VISIBLE);
            return view;
        }

        albumList = new ArrayList<>();

        getAlbumList();

        if (albumList == null) {
            TextView textView = view.findViewById(R.id.txNoItemsAlbum);
            textView.setVisibility(View.VISIBLE);
            return view;
        }else {
            // With no albums, the view returns before the options menu is enabled and before
            // recyclerViewAlbums is set. The grid and list items that reach changeAlbumView
            // therefore never appear while that field is null.
            if (albumList.size() <= 0) {
                TextView textView = view.findViewById(R.id.txNoItemsAlbum);
                textView.setVisibility(View.VISIBLE);
                return view;
            }
        }

        setHasOptionsMenu(true);

        // Type 1 makes the adapter read the album grid setting, the same one the layout manager
        // below uses, so item layouts and manager stay matched.
        albumAdapter = new AlbumAdapter(albumList, 1, requireActivity());

        recyclerViewAlbums = view.findViewById(R.id.recyclerViewAlbum);

        SettingsUtil settingsUtil = new SettingsUtil(requireActivity());
        boolean isGrid = settingsUtil.isAlbumGrid();
        // Grid mode uses three vertical spans; the staggered manager packs cells of different
        // heights without aligning rows.
        recyclerViewAlbums.setLayoutManager(isGrid ? new StaggeredGridLayoutManager(3,
                StaggeredGridLayoutManager.VERTICAL) :
                new LinearLayoutManager(requireActivity()));

        // Tells RecyclerView that its own size does not depend on the adapter's contents, so item
        // changes skip a full re-measure of the view.
        recyclerViewAlbums.setHasFixedSize(true);
        recyclerViewAlbums.setAdapter(albumAdapter);
        // Keeps up to 30 off-screen rows bound, so scrolling back reuses them without another bind
        // and another art load.
        recyclerViewAlbums.setItemViewCacheSize(30);
        // Set after setAdapter but before the first layout pass, which is when holders are created
        // and pick up this listener.
        albumAdapter.setOnAlbumClickListener(new AlbumClickListener() {
            @Override
            public void onAlbumClick(int position) {
                navigateToUnderPlaylistActivity(position);
            }

            @Override
            public void onAlbumActionClick(int position) {
                // The dialog is shared, so every tap re-sets all its listeners below. Each new
                // listener captures this tap's albumObject and replaces the one from any earlier
                // tap.
                if (playlistActionDialog == null) initializePlaylistActionDialog();
                playlistActionDialog.show();

                final AlbumObject albumObject = albumList.get(position);

                final TextView txPlay = playlistActionDialog.findViewById(R.id.txPlayPlaylistAction);
                final TextView txAddToQueue = playlistActionDialog.findViewById(R.id.txEnqueuePlaylistAction);
                final TextView txShare = playlistActionDialog.findViewById(R.id.txSharePlaylistAction);
                // The dialog layout's rename entry is relabelled as add to playlist, and its
                // delete entry is hidden for albums.
                final TextView txAddToPlaylist = playlistActionDialog.findViewById(R.id.txRenamePlaylistAction);
                txAddToPlaylist.setText(getResources().getString(R.string.add_to_playlist_song_action));
                final TextView txDelete = playlistActionDialog.findViewById(R.id.txDeletePlaylistAction);
                txDelete.setVisibility(View.GONE);

                txPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playlistActionDialog.dismiss();
                        // The count guard turns a tap on an empty album into a short toast.
                        // Otherwise the album name and its genre id go to the helper with type 1.
                        if (albumObject.getSongCount() > 0) {
                            new PlayEnqueuePlaylist().playEnqueuePlaylist(requireActivity(), 1, albumObject.getAlbum_name(),
                                    albumObject.getGenre_id());
                        } else Toast.makeText(requireActivity(), "no songs to play", Toast.LENGTH_SHORT).show();
                    }
                });

                txAddToQueue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playlistActionDialog.dismiss();
                        if (albumObject.getSongCount() > 0) {
                            new PlayEnqueuePlaylist().enqueue(requireActivity(), 1, albumObject.getAlbum_name(),
                                    albumObject.getGenre_id());
                        } else Toast.makeText(requireActivity(), "no songs to add", Toast.LENGTH_SHORT).show();
                    }
                });

                txShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playlistActionDialog.dismiss();
                        if (albumObject.getSongCount() > 0)
                            shareAlbum(albumObject.getAlbum_name(), albumObject.getGenre_id());
                        else Toast.makeText(requireActivity(), "no songs to share", Toast.LENGTH_SHORT).show();
                    }
                });

                txAddToPlaylist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playlistActionDialog.dismiss();
                        addToPlaylist(albumObject);
                    }
                });

                txDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playlistActionDialog.dismiss();

                        new AlertDialog.Builder(requireActivity())
                                .setTitle("Delete playlist")
                                .setMessage("Do you want to delete " + albumObject.getAlbum_name())
                                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Toast.makeText(requireActivity(), "soon", Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                    }
                });
            }
        });

        return view;
    }

    /**
     * Runs on the caller's thread, here the main thread from onCreateView, and appends to
     * albumList, which must already exist.
     */
    private void getAlbumList() {
        try {
            Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // the selection closes its own parenthesis to group rows by album, so _id holds the song count
            String selection = MediaStore.Audio.Media.SIZE + " >= 51200" + ") GROUP BY (" + MediaStore.Audio.Media.ALBUM;
            // The count is aliased to _ID, and album id and name come from the grouped row. For an
            // album with 12 tracks of at least 51200 bytes, that row's _id reads 12.
            String[] projectionNew = new String[]{"count(" + MediaStore.Audio.Media.ALBUM + ") AS " + MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM};
            // COLLATE NOCASE ignores case when sorting, so "abba" and "ABBA" sort together.
            String sortOrder = MediaStore.Audio.Media.ALBUM + " COLLATE NOCASE ASC";
            Cursor musicCursor = null;
            // A failing query is printed and leaves the cursor null, so the list stays empty and
            // the tab shows the no-items text.
            try {
                musicCursor = requireActivity().getContentResolver().query(musicUri, projectionNew, selection, null, sortOrder);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (musicCursor != null) {
                while (musicCursor.moveToNext()) {
                    String _albumName = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    // getColumnIndex looks columns up by name, so the aliased count is read back
                    // under _ID.
                    int _songCount = musicCursor.getInt(musicCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    String _albumId = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    // Every album gets genre id "0", which the play, share and playlist actions
                    // pass on unchanged.
                    albumList.add(new AlbumObject(_songCount, _albumId, _albumName, "0"));
                }
                musicCursor.close();
            }
        } catch (IllegalArgumentException | SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The lifecycle overrides only log and keep no state.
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

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_album_tab, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every branch falls through to super, and its result is returned even for handled items.
        switch (item.getItemId()) {
            case R.id.menu_item_album_queue:
                navigateToQueue();
                break;
            case R.id.menu_item_album_settings:
                startActivity(new Intent(requireActivity(), SettingsActivity.class));
                break;
            case R.id.sub_menu_item_grid:
                // The choice is saved first because changeAlbumView and the adapter both read it
                // back from SettingsUtil instead of taking it as an argument.
                new SettingsUtil(requireActivity()).setAlbumGrid(true);
                changeAlbumView();
                break;
            case R.id.sub_menu_item_list:
                new SettingsUtil(requireActivity()).setAlbumGrid(false);
                changeAlbumView();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void navigateToQueue() {
        Intent intent = new Intent(requireActivity(), UnderPlaylistActivity.class);
        // Opens the queue screen with songs type 10 and the "Now Playing" label as the category.
        intent.putExtra("com.lorberen.musicplayer.playlist.SONGS_TYPE", 10);
        intent.putExtra("com.lorberen.musicplayer.playlist.CATEGORY", "Now Playing");
        startActivity(intent);
    }

    private void navigateToUnderPlaylistActivity(int position) {
        // The position comes from the adapter and indexes albumList directly. Only the album name
        // is sent, with songs type 1.
        String albumName = albumList.get(position).getAlbum_name();
        Intent intent = new Intent(requireActivity(), UnderPlaylistActivity.class);
        intent.putExtra("com.lorberen.musicplayer.playlist.SONGS_TYPE", 1);
        intent.putExtra("com.lorberen.musicplayer.playlist.CATEGORY", albumName);
        startActivity(intent);
    }

    private void initializePlaylistActionDialog() {
        playlistActionDialog = new Dialog(requireActivity());
        // The title feature must be requested before setContentView, or the window rejects the
        // request.
        playlistActionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        playlistActionDialog.setContentView(R.layout.playlist_action_layout);
        Window window = playlistActionDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Anchors the dialog to the end side of the screen, sized to its content, with no
            // dimming of the list behind it.
            layoutParams.gravity = Gravity.END;
            layoutParams.dimAmount = 0f;
            window.setAttributes(layoutParams);
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Back or a tap outside closes the dialog without picking an action.
        playlistActionDialog.setCancelable(true);
        playlistActionDialog.setCanceledOnTouchOutside(true);
    }

    private void shareAlbum(String albumName, String genreId) {

        GetSongDataList getSongDataList = new GetSongDataList();
        // The helper returns file paths for the album; a null or empty result ends the share
        // silently, with no toast.
        ArrayList<String> songList = getSongDataList.songDataList(requireActivity(), 1, albumName, genreId);

        if (songList == null) return;
        if (songList.size() <= 0) return;

        Intent intentShare = new Intent();
        intentShare.setAction(Intent.ACTION_SEND_MULTIPLE);
        intentShare.setType("audio/*");
        ArrayList<Uri> songUri = new ArrayList<>();
        for (String s : songList) {
            songUri.add(Uri.fromFile(new File(s)));
        }
        intentShare.putParcelableArrayListExtra(Intent.EXTRA_STREAM, songUri);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        startActivity(Intent.createChooser(intentShare, "Share songs"));
    }

    private void addToPlaylist(AlbumObject albumObject) {
        Intent intent = new Intent(requireActivity(), PlayListActivity.class);
        // The album name and its genre id are sent as category and sub-category, beside two type
        // extras set to 1.
        intent.putExtra("com.lorberen.musicplayer.playlist.TYPE_ADD_TO_PLAYLIST", 1);
        intent.putExtra("com.lorberen.musicplayer.playlist.SONG_TYPE_ADD_TO_PLAYLIST", 1);
        intent.putExtra("com.lorberen.musicplayer.playlist.CATEGORY_ADD_TO_PLAYLIST",
                albumObject.getAlbum_name());
        intent.putExtra("com.lorberen.musicplayer.playlist.SUB_CATEGORY_ADD_TO_PLAYLIST",
                albumObject.getGenre_id());
        startActivity(intent);
    }

    /**
     * Re-setting the same adapter drops the old holders, so onCreateViewHolder inflates again with
     * the layout for the new setting. Swapping only the layout manager would reuse views with the
     * old item layout.
     */
    private void changeAlbumView() {
        SettingsUtil settingsUtil = new SettingsUtil(requireActivity());
        boolean isGrid = settingsUtil.isAlbumGrid();
        recyclerViewAlbums.setLayoutManager(isGrid ? new StaggeredGridLayoutManager(3,
                StaggeredGridLayoutManager.VERTICAL) :
                new LinearLayoutManager(requireActivity()));
        recyclerViewAlbums.setAdapter(albumAdapter);
    }
}
