/*
 * Shows the device's music grouped by artist, one row per artist with its song count, read from
 * the MediaStore audio table. onCreateView fills artistList through getArtistList before it builds
 * the adapter, the recycler and the options menu. If permission is missing or no rows come back,
 * it shows a message instead. A row tap opens UnderPlaylistActivity for that artist. The row's
 * action button opens a side dialog, built once and reused, whose play, enqueue, share and
 * add-to-playlist actions pass the item's name and getGenre_id value on to helper classes. The
 * options menu switches between grid and list through a stored setting.
 */
package com.lorberen.musicplayer.artist;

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
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.activity.SettingsActivity;
import com.lorberen.musicplayer.album.AlbumAdapter;
import com.lorberen.musicplayer.album.AlbumClickListener;
import com.lorberen.musicplayer.album.AlbumObject;
import com.lorberen.musicplayer.playlist.PlayListActivity;
import com.lorberen.musicplayer.playlist.UnderPlaylistActivity;
import com.lorberen.musicplayer.util.GetSongDataList;
import com.lorberen.musicplayer.util.PlayEnqueuePlaylist;
import com.lorberen.musicplayer.util.SettingsUtil;
import com.lorberen.musicplayer.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;

public class ArtistTab extends Fragment {

    private static final String TAG = "ArtistTab";
    /**
     * Filled only by getArtistList, and shared by the adapter and every position-based lookup, so
     * a position from the adapter indexes this list directly.
     */
    private ArrayList<AlbumObject> artistList;
    /**
     * Created lazily on the first action click and kept for the fragment's lifetime; each click
     * rebinds its listeners.
     */
    private Dialog playlistActionDialog;
    /**
     * Assigned only when the list is non-empty, which is also the only case where the options menu
     * is enabled, so changeArtistView can rely on it.
     */
    private RecyclerView recyclerViewArtist;
    private AlbumAdapter artistAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_artist, container, false);
        Log.d(TAG, "onCreateView: ");

        // Without storage permission the permission_denied text replaces the list, and the method
        // returns before any query, adapter or options menu is set up.
        boolean permissionGranted = new StorageUtil(requireActivity()).getPermissionGranted();
        if (!permissionGranted) {
            TextView txNoItemsArtist = view.findViewById(R.id.txNoItemsArtist);
            txNoItemsArtist.setText(requireActivity().getResources().getString(R.string.permission_denied));
            txNoItemsArtist.setVisibility(View.VISIBLE);
            return view;
        }
        artistList = new ArrayList<>();
        getArtistList();
        if (artistList == null) {
            TextView txNoItemsArtist = view.findViewById(R.id.txNoItemsArtist);
            txNoItemsArtist.setVisibility(View.VISIBLE);
            return view;
        }
        // An empty result, for example when the query threw or matched no files, shows the
        // empty-state text and leaves the options menu off.
        if (artistList.size() <= 0) {
            TextView txNoItemsArtist = view.findViewById(R.id.txNoItemsArtist);
            txNoItemsArtist.setVisibility(View.VISIBLE);
            return view;
        }
        // The menu is enabled only after data exists, so the grid/list handlers never run with
        // recyclerViewArtist still null.
        setHasOptionsMenu(true);
        artistAdapter = new AlbumAdapter(artistList, 2, requireActivity());
        recyclerViewArtist = view.findViewById(R.id.recyclerViewArtist);
        boolean isGrid = new SettingsUtil(requireActivity()).isArtistGrid();
        // The grid uses three vertical staggered columns; otherwise a plain vertical list is used,
        // chosen from the saved preference.
        recyclerViewArtist.setLayoutManager(isGrid ? new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL) : new LinearLayoutManager(requireActivity()));
        recyclerViewArtist.setHasFixedSize(true);
        recyclerViewArtist.setAdapter(artistAdapter);
        // Keeps up to 30 off-screen row views bound, which avoids rebinding when scrolling back
        // over nearby artists.
        recyclerViewArtist.setItemViewCacheSize(30);
        artistAdapter.setOnAlbumClickListener(new AlbumClickListener() {
            @Override
            public void onAlbumClick(int position) {
                navigateToUnderPlaylistActivity(position);
            }

            @Override
            public void onAlbumActionClick(int position) {
                // The dialog is built only on first use; later clicks reuse the same instance.
                if (playlistActionDialog == null) {
                    initializePlaylistActionDialog();
                }
                playlistActionDialog.show();
                // Captured as final so each listener below acts on the artist whose button was
                // pressed, not on whichever row is tapped later.
                final AlbumObject currentAlbum = artistList.get(position);
                TextView playPlaylistAction = playlistActionDialog.findViewById(R.id.txPlayPlaylistAction);
                TextView enqueuePlaylistAction = playlistActionDialog.findViewById(R.id.txEnqueuePlaylistAction);
                TextView sharePlaylistAction = playlistActionDialog.findViewById(R.id.txSharePlaylistAction);
                // Reuses the layout's rename row as the add-to-playlist action by relabelling it.
                TextView addToPlaylistAction = playlistActionDialog.findViewById(R.id.txRenamePlaylistAction);
                addToPlaylistAction.setText(getResources().getString(R.string.add_to_playlist_song_action));
                TextView deletePlaylistAction = playlistActionDialog.findViewById(R.id.txDeletePlaylistAction);
                // Artists have no delete option, so this row is hidden for them.
                deletePlaylistAction.setVisibility(View.GONE);

                playPlaylistAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every action dismisses the dialog first, so it is already gone when the
                        // next screen or toast appears.
                        playlistActionDialog.dismiss();
                        // The song count comes from the grouped count column; for a count of zero
                        // the action is not started and a toast is shown instead.
                        if (currentAlbum.getSongCount() > 0) {
                            new PlayEnqueuePlaylist().playEnqueuePlaylist(requireActivity(), 2, currentAlbum.getAlbum_name(), currentAlbum.getGenre_id());
                        } else {
                            Toast.makeText(requireActivity(), "no songs to play", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                enqueuePlaylistAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playlistActionDialog.dismiss();
                        if (currentAlbum.getSongCount() > 0) {
                            new PlayEnqueuePlaylist().enqueue(requireActivity(), 2, currentAlbum.getAlbum_name(), currentAlbum.getGenre_id());
                        } else {
                            Toast.makeText(requireActivity(), "no songs to add", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                sharePlaylistAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playlistActionDialog.dismiss();
                        if (currentAlbum.getSongCount() > 0) {
                            shareArtist(currentAlbum.getAlbum_name(), currentAlbum.getGenre_id());
                        } else {
                            Toast.makeText(requireActivity(), "no songs to share", Toast.LENGTH_SHORT).show();

                        }
                    }
                });

                // Unlike the other actions, this one does not check the song count before opening
                // the playlist picker.
                addToPlaylistAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playlistActionDialog.dismiss();
                        addToPlaylist(currentAlbum);
                    }
                });

                deletePlaylistAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playlistActionDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.setTitle("Delete playlist")
                                .setMessage("Do you want to delete " + currentAlbum.getAlbum_name())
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
     * Runs one grouped query and appends one AlbumObject per artist. The count(ARTIST) expression
     * is aliased to _ID, so the _ID column holds the number of matching songs. ALBUM_ID comes from
     * whichever row SQLite picks within each group.
     */
    private void getArtistList() {
            try {
                // Closes the provider's WHERE parenthesis so rows are grouped per artist
                String selection = MediaStore.Audio.Media.SIZE + " >= " + (50 * 1024) + ") GROUP BY (" + MediaStore.Audio.AlbumColumns.ARTIST;
                final String[] projection = new String[]{"count(" + MediaStore.Audio.AlbumColumns.ARTIST
                        + ") AS " + MediaStore.Audio.Media._ID,
                        MediaStore.Audio.AlbumColumns.ALBUM_ID,
                        MediaStore.Audio.AlbumColumns.ARTIST};
                Cursor cur = null;
                try {
                    // Results are sorted by artist name without regard to case, so "abba" and
                    // "ABBA" land next to each other.
                    cur = requireActivity().getContentResolver().query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            projection,
                            selection,
                            null,
                            MediaStore.Audio.AlbumColumns.ARTIST
                                    + " COLLATE NOCASE ASC");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (cur != null) {
                    while (cur.moveToNext()) {
                        // These column names must match the projection above, including the _ID
                        // alias that carries the count.
                        String artist = cur.getString(cur
                                .getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST));
                        int songCount = cur.getInt(cur
                                .getColumnIndex(MediaStore.Audio.Media._ID));
                        String album_id = cur.getString(cur
                                .getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ID));
                        AlbumObject singleArtist = new AlbumObject(songCount, album_id, artist, "0");
                        artistList.add(singleArtist);

                    }
                    // The cursor is closed only when iteration finishes without throwing.
                    cur.close();
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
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
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_album_tab, menu);
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The grid and list items first store the preference, then changeArtistView reads it back
        // and applies it.
        switch (item.getItemId()){
            case R.id.menu_item_album_queue:
                navigateToQueue();
                break;
            case R.id.menu_item_album_settings:
                startActivity(new Intent(requireActivity(), SettingsActivity.class));
                break;
            case R.id.sub_menu_item_grid:
                new SettingsUtil(requireActivity()).setArtistGrid(true);
                changeArtistView();
                break;
            case R.id.sub_menu_item_list:
                new SettingsUtil(requireActivity()).setArtistGrid(false);
                changeArtistView();
                break;
        }
        // Always returns the superclass result, even for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the same screen used for artists, but with type code 10 and the "Now Playing"
     * category, to show the current queue.
     */
    private void navigateToQueue() {
        Intent intent = new Intent(requireActivity(), UnderPlaylistActivity.class);
        intent.putExtra("com.lorberen.musicplayer.playlist.SONGS_TYPE", 10);
        intent.putExtra("com.lorberen.musicplayer.playlist.CATEGORY","Now Playing");
        startActivity(intent);
    }

    /**
     * A new layout manager is created on each switch, because RecyclerView cannot share a single
     * manager instance. Setting the same adapter again makes the views rebind under the new
     * layout.
     */
    private void changeArtistView(){
        boolean isGrid = new SettingsUtil(requireActivity()).isArtistGrid();
        recyclerViewArtist.setLayoutManager(isGrid ? new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL) : new LinearLayoutManager(requireActivity()));
        recyclerViewArtist.setAdapter(artistAdapter);
    }

    /**
     * Passes type code 2, the same code the adapter and the playback helpers receive, along with
     * the item's name, so the next screen can load this artist's songs.
     */
    private void navigateToUnderPlaylistActivity(int position) {
        String album_name = artistList.get(position).getAlbum_name();
        Intent underPlaylistIntent = new Intent(requireActivity(), UnderPlaylistActivity.class);
        underPlaylistIntent.putExtra("com.lorberen.musicplayer.playlist.SONGS_TYPE", 2);
        underPlaylistIntent.putExtra("com.lorberen.musicplayer.playlist.CATEGORY", album_name);
        startActivity(underPlaylistIntent);
    }

    /**
     * Builds a title-less dialog anchored to the end edge of the screen, with no background dim
     * and wrapped to its content. It can be closed with back or by touching outside it.
     */
    private void initializePlaylistActionDialog() {
        playlistActionDialog = new Dialog(requireActivity());
        playlistActionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        playlistActionDialog.setContentView(R.layout.playlist_action_layout);
        Window window = playlistActionDialog.getWindow();
        // getWindow can return null; in that case the dialog keeps its default placement and size.
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.END;
            lp.dimAmount = 0;
            window.setAttributes(lp);
            int width = WindowManager.LayoutParams.WRAP_CONTENT;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setLayout(width, height);
        }
        playlistActionDialog.setCancelable(true);
        playlistActionDialog.setCanceledOnTouchOutside(true);
    }


    /**
     * Fetches the artist's song file paths through GetSongDataList and sends them together in one
     * multi-item share intent. A null or empty path list returns silently, with no toast.
     */
    private void shareArtist(String artistName, String genreId) {
        ArrayList<String> songDataList = new GetSongDataList().songDataList(requireActivity(), 2, artistName, genreId);
        if (songDataList == null) {
            return;
        }
        if (songDataList.size() <= 0) {
            return;
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("audio/*");
        ArrayList<Uri> filesUri = new ArrayList<>();
        for (String songData : songDataList) {
            filesUri.add(Uri.fromFile(new File(songData)));
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesUri);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        startActivity(Intent.createChooser(shareIntent, "Share songs"));
    }

    /**
     * Opens PlayListActivity in add mode: type 1, song type 2, with the item's name as the
     * category and its getGenre_id value as the sub-category, so the chosen playlist receives this
     * artist's songs.
     */
    private void addToPlaylist(AlbumObject currentSong) {
        Intent addToPlaylist = new Intent(requireActivity(), PlayListActivity.class);
        addToPlaylist.putExtra("com.lorberen.musicplayer.playlist.TYPE_ADD_TO_PLAYLIST", 1);
        addToPlaylist.putExtra("com.lorberen.musicplayer.playlist.SONG_TYPE_ADD_TO_PLAYLIST", 2);
        addToPlaylist.putExtra("com.lorberen.musicplayer.playlist.CATEGORY_ADD_TO_PLAYLIST", currentSong.getAlbum_name());
        addToPlaylist.putExtra("com.lorberen.musicplayer.playlist.SUB_CATEGORY_ADD_TO_PLAYLIST", currentSong.getGenre_id());
        startActivity(addToPlaylist);
    }

}
