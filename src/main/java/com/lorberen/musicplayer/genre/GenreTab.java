/*
 * Lists the device's audio genres as a vertical list or a 3-column grid. Each entry carries the
 * number of its songs of at least 51200 bytes, and one extra "unknown" entry holds songs not
 * counted under any genre. onCreateView checks the storage permission, fills genreList through
 * getGenreList, and wires the adapter's clicks. A tap opens UnderPlaylistActivity for that genre,
 * while the action button opens a shared side dialog whose play, enqueue, share and
 * add-to-playlist choices act on the tapped entry. The grid or list choice is read from
 * SettingsUtil at creation and re-applied by changeGenreView when the options menu changes it.
 */
package com.lorberen.musicplayer.genre;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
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

public class GenreTab extends Fragment {
    private static final String TAG="GenreTab";
    /**
     * Filled once in onCreateView by getGenreList, and adapter positions index straight into it.
     * Its order is therefore the on-screen order: genres by name ascending, then the unknown entry
     * last.
     */
    private ArrayList<AlbumObject> genreList;
    /**
     * Set only when onCreateView reaches the adapter setup, which is also the only path that
     * enables the options menu, so changeGenreView never runs while this and genreAdapter are
     * unset.
     */
    private RecyclerView recyclerViewGenre;
    /**
     * Created lazily on the first action click and reused for every later one; it stays null until
     * then.
     */
    private Dialog playlistActionDialog;
    private AlbumAdapter genreAdapter;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup group, Bundle bundle){
        View view=inflater.inflate(R.layout.tab_genre,group,false);
        Log.d(TAG, "onCreateView: ");
        // Without the storage permission no query runs; the empty-state text is switched to the
        // permission message and the view is returned with no menu and no adapter.
        if(!new StorageUtil(requireActivity()).getPermissionGranted()){
            TextView txNoItemsGenre=view.findViewById(R.id.txNoItemsGenre);
            txNoItemsGenre.setText(requireActivity().getResources().getString(R.string.permission_denied));
            txNoItemsGenre.setVisibility(View.VISIBLE);
            return view ;
        }
        genreList=new ArrayList<>();
        // getGenreList appends into the list created just above; query errors are caught inside
        // it, so a failure shows up here as an empty or partial list.
        getGenreList();
        if(genreList==null){
            TextView txNoItemsGenre=view.findViewById(R.id.txNoItemsGenre);
            txNoItemsGenre.setVisibility(View.VISIBLE);
            return view;
        }
        // The options menu is requested only for a non-empty list; an empty list shows the default
        // empty-state text instead.
        if(genreList.size()>0){
            setHasOptionsMenu(true);
        }else{
            TextView txNoItemsGenre=view.findViewById(R.id.txNoItemsGenre);
            txNoItemsGenre.setVisibility(View.VISIBLE);
            return view;
        }
        // The type code 3 given to the adapter is the same code the action handlers pass to
        // PlayEnqueuePlaylist, GetSongDataList and the playlist activities.
        genreAdapter=new AlbumAdapter(genreList,3,requireActivity());
        recyclerViewGenre=view.findViewById(R.id.recyclerViewGenre);
        // The same flag is read again in changeGenreView; both places build either a 3-column
        // vertical staggered grid or a vertical linear list from it.
        boolean showGenresAsGrid=new SettingsUtil(requireActivity()).isGenreGrid();
        RecyclerView.LayoutManager layoutManager;
        if(showGenresAsGrid){
            layoutManager=new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        }else{
            layoutManager=new LinearLayoutManager(requireActivity());
        }
        recyclerViewGenre.setLayoutManager(layoutManager);
        recyclerViewGenre.setHasFixedSize(true);
        recyclerViewGenre.setAdapter(genreAdapter);
        recyclerViewGenre.setItemViewCacheSize(30);
        genreAdapter.setOnAlbumClickListener(new AlbumClickListener() {
            @Override
            public void onAlbumClick(int position) {
                navigateToUnderPlaylistActivity(position);
            }

            @Override
            public void onAlbumActionClick(int position) {
                // The dialog is built once; later clicks reuse it and only rebind the listeners
                // below.
                if(playlistActionDialog==null){
                    initializePlaylistActionDialog();
                }
                playlistActionDialog.show();
                // Captured by the listeners below, so each handler acts on the entry tapped when
                // the dialog was opened. Because every click replaces all five listeners, an
                // earlier entry is never used by mistake.
                AlbumObject currentAlbum=genreList.get(position);
                TextView txPlayPlaylistAction=playlistActionDialog.findViewById(R.id.txPlayPlaylistAction);
                TextView txEnqueuePlaylistAction=playlistActionDialog.findViewById(R.id.txEnqueuePlaylistAction);
                TextView txSharePlaylistAction=playlistActionDialog.findViewById(R.id.txSharePlaylistAction);
                TextView txRenamePlaylistAction=playlistActionDialog.findViewById(R.id.txRenamePlaylistAction);
                // The dialog layout is the playlist one; for genres the rename slot is relabelled
                // as add-to-playlist and the delete slot is hidden.
                txRenamePlaylistAction.setText(getResources().getString(R.string.add_to_playlist_song_action));
                TextView txDeletePlaylistAction=playlistActionDialog.findViewById(R.id.txDeletePlaylistAction);
                txDeletePlaylistAction.setVisibility(View.GONE);
                txPlayPlaylistAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playlistActionDialog.dismiss();
                        if (currentAlbum.getSongCount() > 0) {
                            // Genre name and id identify the songs; for the unknown entry both
                            // values are the literal "unknown".
                            new PlayEnqueuePlaylist().playEnqueuePlaylist(requireActivity(), 3, currentAlbum.getAlbum_name(), currentAlbum.getGenre_id());
                        } else {
                            Toast.makeText(requireActivity(), "no songs to play", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                txEnqueuePlaylistAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playlistActionDialog.dismiss();
                        if (currentAlbum.getSongCount() > 0) {
                            new PlayEnqueuePlaylist().enqueue(requireActivity(),3, currentAlbum.getAlbum_name(), currentAlbum.getGenre_id());
                        } else {
                            Toast.makeText(requireActivity(), "no songs to add", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                txSharePlaylistAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playlistActionDialog.dismiss();
                        if (currentAlbum.getSongCount() > 0) {
                            // Sharing goes through shareGenre, which looks up file paths for the
                            // same name and id pair.
                            shareGenre(currentAlbum.getAlbum_name(), currentAlbum.getGenre_id());
                        } else {
                            Toast.makeText(requireActivity(), "no songs to share", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                txRenamePlaylistAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playlistActionDialog.dismiss();
                        addToPlaylist(currentAlbum);
                    }
                });
                txDeletePlaylistAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playlistActionDialog.dismiss();
                        new AlertDialog.Builder(requireActivity()).setTitle("Delete playlist")
                                .setMessage("Do you want to delete " + currentAlbum.getAlbum_name())
                                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Toast.makeText(requireActivity(), "soon", Toast.LENGTH_SHORT).show();
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).show();
                    }
                });
            }
        });
        return view;
    }
    /**
     * Queries every genre by name, then counts each genre's member songs of at least 51200 bytes
     * and adds one entry holding that count. Genres where no member passes the size filter are
     * left out. It then counts all audio passing the same filter and, if that total exceeds the
     * sum of genre counts, appends an "unknown" entry for the difference. Query exceptions are
     * printed and the step is skipped.
     */
    private void getGenreList(){
        try {
            ContentResolver contentResolver = requireActivity().getContentResolver();
            // Prefixing DISTINCT to the first column makes the provider's SELECT return each id
            // and name pair once.
            String[] projection={
                "DISTINCT "+ MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME,
            };
            //we need also albums info
            int totalSongs=0;
            Cursor genresCursor = null;
            try {
                 // If this query fails the cursor stays null, and the whole genre pass, including
                 // the unknown entry, is skipped.
                 genresCursor=contentResolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                        projection,null,null,MediaStore.Audio.Genres.NAME+" ASC");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (genresCursor != null) {
                while (genresCursor.moveToNext()) {
                    String genreName = genresCursor.getString(genresCursor.getColumnIndex(MediaStore.Audio.Genres.NAME));
                    // The id is read as a string and parsed. A non-numeric value throws
                    // NumberFormatException, a subclass of IllegalArgumentException, which is
                    // caught at the end of the method; the list then keeps whatever was added
                    // before it.
                    long genreId=Long.parseLong(genresCursor.getString(genresCursor.getColumnIndex(MediaStore.Audio.Genres._ID)));
                    Uri genreUri= MediaStore.Audio.Genres.Members.getContentUri("external",genreId);
                    // count the genre's songs, skipping files smaller than 50 KB
                    String[] albumProjection={"count(album_id) AS _id","album_id"};
                    Cursor genreMembersCursor = null;
                    try {
                        genreMembersCursor = contentResolver.query(genreUri, albumProjection,
                                "_size >= 51200",null,null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(genreMembersCursor!=null){
                        if (genreMembersCursor.getCount() > 0) {
                            while (genreMembersCursor.moveToNext()) {
                                int songCount = genreMembersCursor.getInt(genreMembersCursor.getColumnIndex("_id"));
                                String album_id = genreMembersCursor.getString(genreMembersCursor.getColumnIndex(MediaStore.Audio.Genres.Members.ALBUM_ID));
                                // A genre whose members all fall under the size limit gives a
                                // count of 0; it is neither listed nor added to totalSongs.
                                if (songCount>0) {
                                    genreList.add(new AlbumObject(songCount,album_id,genreName,""+genreId));
                                    totalSongs+=songCount;
                                }
                            }
                        }
                        genreMembersCursor.close();
                    }
                }
                genresCursor.close();
                //so edge case is when a song does not belong to a genre
                //obtain total songs
                int remainder=0;
                int genreSongsCount=0;
                Cursor tmpCursor = null;
                Uri songs = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                try {
                    tmpCursor=contentResolver.query(songs,new String[]{MediaStore.Audio.Media._ID},
                            "_size >= 51200",null,null);
                }catch (Exception e){
                    e.printStackTrace();
                }
                if (tmpCursor!=null){
                    // Only the row count is used, which is why the projection holds just the id
                    // column.
                    genreSongsCount=tmpCursor.getCount();
                    tmpCursor.close();
                }
                if(genreSongsCount>totalSongs){
                    remainder=genreSongsCount-totalSongs;
                    //add remainder
                    genreList.add(new AlbumObject(remainder,"0","unknown","unknown"));
                }
            }
        }catch (SQLException sqlException){
            sqlException.printStackTrace();
        } catch (IllegalArgumentException illegalArgumentException){
            illegalArgumentException.printStackTrace();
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

    /**
     * Reuses the album tab's menu resource; this is only called when onCreateView enabled the
     * options menu.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater){
        super.onCreateOptionsMenu(menu,menuInflater);
        menuInflater.inflate(R.menu.menu_album_tab,menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The grid and list choices save the preference first, because changeGenreView reads it
        // back from SettingsUtil rather than taking a parameter.
        switch(item.getItemId()){
            case R.id.menu_item_album_queue:
                navigateToQueue();
                break;
            case R.id.menu_item_album_settings:
                Intent settingsIntent=new Intent(requireActivity(), SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            case R.id.sub_menu_item_grid:
                new SettingsUtil(requireActivity()).setGenreGrid(true);
                changeGenreView();
                break;
            case R.id.sub_menu_item_list:
                new SettingsUtil(requireActivity()).setGenreGrid(false);
                changeGenreView();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void navigateToQueue() {
        Intent intentNowPlaying=new Intent(requireActivity(),UnderPlaylistActivity.class);
        // Opens the same activity as a genre tap, but with songs type 10, the fixed category "Now
        // Playing" and no sub-category.
        intentNowPlaying.putExtra("com.lorberen.musicplayer.playlist.SONGS_TYPE",10);
        intentNowPlaying.putExtra("com.lorberen.musicplayer.playlist.CATEGORY","Now Playing");
        startActivity(intentNowPlaying);
    }

    private void changeGenreView(){
        boolean showGenresAsGrid=new SettingsUtil(requireActivity()).isGenreGrid();
        RecyclerView.LayoutManager layoutManager;
        if(showGenresAsGrid){
            layoutManager=new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        }else{
            layoutManager=new LinearLayoutManager(requireActivity());
        }
        recyclerViewGenre.setLayoutManager(layoutManager);
        // Re-attaching the same adapter after swapping the layout manager makes the RecyclerView
        // drop the old views and lay the rows out again under the new manager.
        recyclerViewGenre.setAdapter(genreAdapter);
    }
    private void navigateToUnderPlaylistActivity(int position){
        // The genre name is sent as the category and the genre id as the sub-category, the same
        // pair used for play, enqueue and share.
        String playlistName=genreList.get(position).getAlbum_name();
        Intent intentUnderFolder=new Intent(requireActivity(),UnderPlaylistActivity.class);
        intentUnderFolder.putExtra("com.lorberen.musicplayer.playlist.SONGS_TYPE",3);
        intentUnderFolder.putExtra("com.lorberen.musicplayer.playlist.CATEGORY",playlistName);
        intentUnderFolder.putExtra("com.lorberen.musicplayer.playlist.SUB_CATEGORY",genreList.get(position).getGenre_id());
        startActivity(intentUnderFolder);
    }

    /**
     * Builds a title-less, right-aligned, content-sized window with no background dimming,
     * closable by back or an outside touch. Its click listeners are attached per click in
     * onCreateView, not here.
     */
    private void initializePlaylistActionDialog(){
        playlistActionDialog=new Dialog(requireActivity());
        playlistActionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        playlistActionDialog.setContentView(R.layout.playlist_action_layout);
        Window window=playlistActionDialog.getWindow();
        if(window!=null){
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.END;
            params.dimAmount = 0.0f;
            window.setAttributes(params);
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        playlistActionDialog.setCancelable(true);
        playlistActionDialog.setCanceledOnTouchOutside(true);
    }
    /**
     * A null or empty song list returns without any message to the user.
     */
    private void shareGenre(String genreName,String genreId){
        GetSongDataList getSongDataList=new GetSongDataList();
        // Paths come from GetSongDataList using the same type code 3 and the genre name and id
        // pair used for playback.
        ArrayList<String> songsDataList=getSongDataList.songDataList(requireActivity(),3, genreName, genreId);
        if(songsDataList==null){
            return;
        }
        if(songsDataList.size()<=0){
            return;
        }
        Intent shareIntent=new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("audio/*");
        ArrayList<Uri> songFilesvalue=new ArrayList<>();
        for(String filePath:songsDataList){
            File songFile=new File(filePath);
            songFilesvalue.add(Uri.fromFile(songFile));
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, songFilesvalue);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        startActivity(Intent.createChooser(shareIntent,"Share songs"));
    }

    private void addToPlaylist(@NonNull AlbumObject currentAlbum){
        // Opens PlayListActivity in add mode 1, passing the same type code 3 and the genre name
        // and id pair used for play and share.
        Intent addToPlaylistIntent=new Intent(requireActivity(), PlayListActivity.class);
        addToPlaylistIntent.putExtra("com.lorberen.musicplayer.playlist.TYPE_ADD_TO_PLAYLIST",1);
        addToPlaylistIntent.putExtra("com.lorberen.musicplayer.playlist.SONG_TYPE_ADD_TO_PLAYLIST",3);
        addToPlaylistIntent.putExtra("com.lorberen.musicplayer.playlist.CATEGORY_ADD_TO_PLAYLIST",currentAlbum.getAlbum_name());
        addToPlaylistIntent.putExtra("com.lorberen.musicplayer.playlist.SUB_CATEGORY_ADD_TO_PLAYLIST",currentAlbum.getGenre_id());
        startActivity(addToPlaylistIntent);
    }
}
