/*
 * Lets the user pick a playlist, or create one, and adds either one song or a list of songs to it.
 * onCreate reads the intent: type 0 carries a song data path, and any other type carries a song
 * type, category and sub-category used to load the song list or the stored queue. It then reads
 * all playlists from the database, with the favourite first, fills the list, and wires row taps
 * and the create dialog to the same add step. That step runs inline for a single song and on a
 * worker thread when type is 1. The background theme is applied in onStart, and an exit-app
 * broadcast closes the screen.
 */
package com.lorberen.musicplayer.playlist;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.dbHelpers.AddToPlayList;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.songs.Song;
import com.lorberen.musicplayer.util.GetSingleSong;
import com.lorberen.musicplayer.util.GetSongListUtil;
import com.lorberen.musicplayer.util.StorageUtil;

import java.util.ArrayList;

public class PlayListActivity extends AppCompatActivity {
    /**
     * Intent extra keys: callers put the add type under TYPE_ADD_TO_PLAYLIST and, depending on it,
     * either the song data path or the song type with its category and sub-category.
     */
    public static final String TYPE_ADD_TO_PLAYLIST = "com.lorberen.musicplayer.playlist.TYPE_ADD_TO_PLAYLIST";
    public static final String SONG_DATA_ADD_TO_PLAYLIST = "com.lorberen.musicplayer.playlist.SONG_DATA_ADD_TO_PLAYLIST";
    public static final String SONG_TYPE_ADD_TO_PLAYLIST = "com.lorberen.musicplayer.playlist.SONG_TYPE_ADD_TO_PLAYLIST";
    public static final String CATEGORY_ADD_TO_PLAYLIST = "com.lorberen.musicplayer.playlist.CATEGORY_ADD_TO_PLAYLIST";
    public static final String SUB_CATEGORY_ADD_TO_PLAYLIST = "com.lorberen.musicplayer.playlist.SUB_CATEGORY_ADD_TO_PLAYLIST";
    private static final String TAG = "PlayListActivity";
    /**
     * Set while a type 1 add runs on the worker thread. onBackPressed ignores back and up
     * navigation, and row taps are ignored, until the worker calls finish().
     */
    private boolean isList = false;

    private ProgressBar mProgressBarLoading;

    private ArrayList<PlaylistObject> playlist;
    /**
     * 0 means a single song named by data, 1 means the songList below, and -1 marks a missing
     * extra.
     */
    private int type;
    private String data;
    /**
     * Starts empty and stays empty for type 0; for other types it holds the songs loaded in
     * onCreate and is passed to each add call.
     */
    private ArrayList<Song> songList;
    private RecyclerView recyclerViewAddToPlayList;
    private Dialog newPlaylistDialog;
    private ImageView imgCreatePlaylistActivity;
    /**
     * Registered near the end of onCreate and unregistered in onDestroy; it closes this screen
     * when the app broadcasts its exit action.
     */
    private final BroadcastReceiver exitAppBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if ("com.lorberen.musicplayer.service.BROADCAST_EXIT_APP".equals(action)) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        Log.d(TAG, "onCreate: ");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The translucent status flag only exists from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        Intent intent = getIntent();

        if (!intent.hasExtra(TYPE_ADD_TO_PLAYLIST)) {
            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
            finish();
        }

        // The -1 default makes a missing type show the same error toast as an absent extra.
        type = intent.getIntExtra(TYPE_ADD_TO_PLAYLIST, -1);

        if (type == -1) {
            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
            finish();
        }

        songList = new ArrayList<>();

        // type 0: a single song given by its data path
        if (type == 0) {
            data = intent.getStringExtra(SONG_DATA_ADD_TO_PLAYLIST);
            if (data == null) {
                Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
                finish();
            }

        } else {

            // Selects which songs GetSongListUtil loads, with 10 meaning the stored queue;
            // category and sub-category are passed through unchanged and may be null.
            int SONG_TYPE_TEMP = intent.getIntExtra(SONG_TYPE_ADD_TO_PLAYLIST, -1);
            if (SONG_TYPE_TEMP == -1) {
                Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
                finish();
            }

            String category = intent.getStringExtra(CATEGORY_ADD_TO_PLAYLIST);
            String subCategory = intent.getStringExtra(SUB_CATEGORY_ADD_TO_PLAYLIST);


            // song type 10 takes the songs from the stored queue
            if (SONG_TYPE_TEMP != 10) {
                GetSongListUtil getSongListUtil = new GetSongListUtil();
                // The last two arguments ask for the songs in title order, ascending.
                songList = getSongListUtil.getSongListUtil(getApplicationContext(), SONG_TYPE_TEMP, category, subCategory, "title", "ASC");
                Log.d(TAG, "onCreate: type !=10");
            } else {
                StorageUtil storageUtil = new StorageUtil(getApplicationContext());
                songList = storageUtil.getQueue();
                Log.d(TAG, "onCreate: type = 10");
            }

            if (songList == null) {
                Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
                finish();
            }

            // An empty list is treated as an error, just like a null one.
            if (songList != null && songList.size() <= 0) {
                Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);
            setTitle("Add to Playlist");
        }

        LinearLayout lnToolbarAddToPlaylistActivity = findViewById(R.id.lnToolbarAddToPlaylistActivity);
        Drawable background = lnToolbarAddToPlaylistActivity.getBackground();
        if (background != null) {
            // Alpha 30 of 255 leaves the toolbar backdrop about 12 percent opaque over the themed
            // background.
            background.setAlpha(30);
        }

        imgCreatePlaylistActivity = findViewById(R.id.imgCreatePlaylistActivity);
        recyclerViewAddToPlayList = findViewById(R.id.recyclerViewAddToPlayList);
        // Built once here; the adapter and the duplicate-name check both use this same list.
        playlist = getPlaylist();

        // Returning here skips the adapter, the create dialog, its click handler and the exit
        // receiver registration; getPlaylist always puts the favourite entry first, so the list it
        // returns is not empty.
        if (playlist == null) {
            return;
        }

        if (playlist.size() <= 0) {
            return;
        }

        final AddToPlayListAdapter addToPlayListAdapter = new AddToPlayListAdapter(playlist);
        recyclerViewAddToPlayList.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewAddToPlayList.setHasFixedSize(true);
        recyclerViewAddToPlayList.setAdapter(addToPlayListAdapter);
        // Keeps up to 30 off-screen rows bound instead of recycling them.
        recyclerViewAddToPlayList.setItemViewCacheSize(30);

        // One dialog is built here and reused for every create tap; its child views are looked up
        // again on each show.
        newPlaylistDialog = new Dialog(this);
        newPlaylistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        newPlaylistDialog.setContentView(R.layout.new_playlist_layout);
        Window window = newPlaylistDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            // Nothing is dimmed behind the dialog; it spans the full width and wraps its height.
            layoutParams.dimAmount = 0f;
            window.setAttributes(layoutParams);
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

        }
        newPlaylistDialog.setCancelable(true);
        // Back dismisses the dialog, but a touch outside it does not.
        newPlaylistDialog.setCanceledOnTouchOutside(false);

        addToPlayListAdapter.setPlaylistAddListener(new PlayListAddListener() {
            @Override
            public void onPlayListAdd(int position) {

                // Drops further taps once a list add has started, so a second worker is not
                // started.
                if (isList) {
                    return;
                }

                final String playlistName = playlist.get(position).getPlaylistName();

                GetSingleSong getSingleSong = new GetSingleSong();
                // For list adds data was never set, so the lookup is passed null; a null song only
                // stops a type 0 add.
                final Song song = getSingleSong.getSong(getApplicationContext(), data);

                if (song == null && type == 0) {
                    return;
                }

                // type 1: a list of songs, added on a background thread
                if (type == 1) {
                    // While the worker runs, back navigation and row taps are ignored and the
                    // create button and list are disabled.
                    isList = true;
                    // Looked up here rather than in onCreate, because the bar is only shown for
                    // list adds.
                    mProgressBarLoading = findViewById(R.id.progressBarLoadingPlaylistActivity);
                    mProgressBarLoading.setVisibility(View.VISIBLE);
                    imgCreatePlaylistActivity.setEnabled(false);
                    recyclerViewAddToPlayList.setEnabled(false);

                    // The add runs off the UI thread, and the worker closes the activity when
                    // addToPlayList returns, whatever it returns.
                    Thread addSongThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AddToPlayList addToPlayList = new AddToPlayList();
                            addToPlayList.addToPlayList(getApplicationContext(), type, song, songList, playlistName);
                            finish();
                        }
                    });
                    addSongThread.start();

                } else {
                    AddToPlayList addToPlayList = new AddToPlayList();
                    // For a single song the screen stays open when addToPlayList returns -1, so
                    // the user can pick another playlist.
                    if (addToPlayList.addToPlayList(getApplicationContext(), type, song, songList, playlistName) != -1) {
                        finish();
                    }
                }
            }
        });

        // The OK and Cancel handlers are set again on each show, replacing the previous ones on
        // the same reused views.
        imgCreatePlaylistActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newPlaylistDialog.show();
                TextView txCancelNewPlayList = newPlaylistDialog.findViewById(R.id.txCancelNewPlayList);
                TextView txOKNewPlayList = newPlaylistDialog.findViewById(R.id.txOKNewPlayList);

                final EditText edNameNewPlayList = newPlaylistDialog.findViewById(R.id.edNameNewPlayList);

                txCancelNewPlayList.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        newPlaylistDialog.dismiss();
                    }
                });

                txOKNewPlayList.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "onCreate: ");
                        // Surrounding spaces are trimmed, so "  Rock " is checked and stored as
                        // "Rock", and a name of only spaces counts as empty.
                        String playlistName = edNameNewPlayList.getText().toString().trim();
                        if (TextUtils.isEmpty(playlistName)) {
                            Toast.makeText(PlayListActivity.this, "enter valid name", Toast.LENGTH_SHORT).show();
                        } else {
                            // The check is case sensitive against the loaded list: "rock" is
                            // accepted when "Rock" exists.
                            if (checkPlayListNameAvailability(playlistName)) {
                                // createPlaylist also adds the chosen songs to the new playlist,
                                // so creating one completes the add.
                                createPlaylist(playlistName);
                                newPlaylistDialog.dismiss();
                            } else {
                                Toast.makeText(PlayListActivity.this, playlistName + " already exists", Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                });

            }
        });

        registerExitBroadcastReceiver();

        Drawable drawable = recyclerViewAddToPlayList.getBackground();
        if (drawable != null) {
            drawable.setAlpha(30);
        }
    }

    /**
     * Exact string match against the list loaded in onCreate, including the favourite entry.
     */
    private boolean checkPlayListNameAvailability(String playlistName) {
        for (PlaylistObject object : playlist) {
            if (object.getPlaylistName().equals(playlistName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the favourite entry first, with id 1 and the resource name, then appends every other
     * row of playlist_table in case-insensitive name order. The row whose _id is 1, the id given
     * to the favourite entry, is skipped. Each entry's count comes from a separate
     * GetPlaylistSongCount query, so n playlists cost n+1 count queries.
     */
    private ArrayList<PlaylistObject> getPlaylist() {
        ArrayList<PlaylistObject> playlist = new ArrayList<>();
        String favourite = getResources().getString(R.string.favourite);

        SQLiteDatabase db = DBHelper.getInstance(getApplicationContext())
                .getWritableDatabase();
        //favourite playlist
        GetPlaylistSongCount getPlaylistSongCount = new GetPlaylistSongCount();
        // The favourite's count is looked up by its displayed resource name, so its songs are
        // stored under that name.
        int playlistSongCount = getPlaylistSongCount.getPlaylistSongCount(getApplicationContext(), favourite);
        playlist.add(new PlaylistObject(1, favourite, playlistSongCount));

        Cursor cursor = null;
        try {
            cursor = db.query("playlist_table",
                    new String[]{"_id", "playlist_name"},
                    null,
                    null,
                    null,
                    null,
                    "playlist_name COLLATE NOCASE ASC"
            );
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int playlistId = cursor.getInt(cursor.getColumnIndex("_id"));
                if (playlistId != 1) {
                    String playlistName = cursor.getString(cursor.getColumnIndex("playlist_name"));

                    GetPlaylistSongCount getPlaylistSongCount2 = new GetPlaylistSongCount();
                    int playlistSongCount2 = getPlaylistSongCount2.getPlaylistSongCount(getApplicationContext(), playlistName);
                    playlist.add(new PlaylistObject(playlistId, playlistName, playlistSongCount2));

                }
            }
            cursor.close();
        }
        return playlist;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (!isList) {
            super.onBackPressed();
        }
    }


    /**
     * Inserts the name into playlist_table, then runs the same add step as a row tap for the new
     * name. A failed insert is only printed, and the songs are still handed to addToPlayList under
     * that name.
     */
    private void createPlaylist(final String playlistName) {
        ContentValues cv = new ContentValues();
        cv.put("playlist_name", playlistName);

        SQLiteDatabase db = DBHelper.getInstance(getApplicationContext())
                .getWritableDatabase();
        try {
            db.insert("playlist_table", null, cv);
        } catch (Exception e) {
            e.printStackTrace();

        }

        GetSingleSong getSingleSong = new GetSingleSong();
        final Song song = getSingleSong.getSong(getApplicationContext(), data);

        // A single-song add whose path does not resolve stops here, after the playlist row has
        // already been inserted.
        if (song == null && type == 0) {
            return;
        }

        // Same worker-thread path as a row tap; the screen closes when the worker returns.
        if (type == 1) {
            isList = true;
            mProgressBarLoading = findViewById(R.id.progressBarLoadingPlaylistActivity);
            mProgressBarLoading.setVisibility(View.VISIBLE);
            imgCreatePlaylistActivity.setEnabled(false);
            recyclerViewAddToPlayList.setEnabled(false);

            Thread addSongThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    AddToPlayList addToPlayList = new AddToPlayList();
                    addToPlayList.addToPlayList(getApplicationContext(), type, song, songList, playlistName);
                    finish();
                }
            });
            addSongThread.start();

        } else {
            AddToPlayList addToPlayList = new AddToPlayList();
            if (addToPlayList.addToPlayList(getApplicationContext(), type, song, songList, playlistName) != -1) {
                finish();
            }
        }

    }

    /**
     * Picks the root background from the stored theme number: 0 and any unlisted value use a
     * two-color gradient from the stored colors, 1 the custom image from the database, 2 a fixed
     * color and 6 a bundled drawable.
     */
    private void setActivityTheme() {

        int selectedTheme = new StorageUtil(getApplicationContext()).getSelectedTheme();
        RelativeLayout relLayoutRootAddToPlayListActivity = findViewById(R.id.rel_layout_root_add_to_playlist_activity);
        StorageUtil StorageUtil = new StorageUtil(getApplicationContext());

        switch (selectedTheme) {
            case 0:
            default:
                // gradient from the stored colors

                int[] colors = new int[2];
                // parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB"; any other stored
                // string throws IllegalArgumentException.
                colors[0] = Color.parseColor(StorageUtil.getColor1());
                colors[1] = Color.parseColor(StorageUtil.getColor2());
                GradientDrawable.Orientation gradientOrientation = getGradientOrientation(StorageUtil.getGradientStyle());
                GradientDrawable gradientDrawable = new GradientDrawable(gradientOrientation, colors);
                gradientDrawable.setCornerRadius(0f);
                relLayoutRootAddToPlayListActivity.setBackground(gradientDrawable);

                break;
            case 1:
                //custom image from db

                try {
                    // A null bitmap from getCustomImage still gives a BitmapDrawable, which
                    // draws nothing.
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), getCustomImage());
                    relLayoutRootAddToPlayListActivity.setBackground(bitmapDrawable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 2:
                relLayoutRootAddToPlayListActivity.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark2));
                break;

            case 6:
                // embedded image theme 6
                try {
                    Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg6);
                    relLayoutRootAddToPlayListActivity.setBackground(drawable);
                } catch (Resources.NotFoundException e) {
                    // If the bundled drawable is missing, the stored theme is reset to 0 and the
                    // method runs once more, this time taking the gradient branch.
                    new StorageUtil(getApplicationContext()).setSelectedTheme(0);
                    setActivityTheme();
                    e.printStackTrace();
                }
                break;
        }

    }


    /**
     * Maps the stored gradient style to a direction; 5 has no case, so 5 and any other unlisted
     * value give TR_BL, the same as the default.
     */
    private GradientDrawable.Orientation getGradientOrientation(int gradientStyle) {
        switch (gradientStyle) {
            case 0:
                return GradientDrawable.Orientation.LEFT_RIGHT;
            case 1:
                return GradientDrawable.Orientation.RIGHT_LEFT;
            case 2:
                return GradientDrawable.Orientation.TOP_BOTTOM;
            case 3:
                return GradientDrawable.Orientation.BOTTOM_TOP;
            case 4:
                return GradientDrawable.Orientation.BL_TR;
            case 6:
                return GradientDrawable.Orientation.BR_TL;
            case 7:
                return GradientDrawable.Orientation.TL_BR;
            default:
                return GradientDrawable.Orientation.TR_BL;
        }
    }


    /**
     * Reads the image blob from the first row of custom_theme and decodes it. No row, a failed
     * query, a null blob or bytes that BitmapFactory cannot decode each give null.
     */
    private Bitmap getCustomImage() {

        // A readable handle is enough, since nothing is written here.
        SQLiteDatabase db = DBHelper.getInstance(getApplicationContext()).getReadableDatabase();

        Cursor cursor = null;

        try {
            cursor = db.query("custom_theme", null,
                    null,
                    null,
                    null,
                    null,
                    null
            );
        } catch (Exception e) {
            e.printStackTrace();

        }

        byte[] image = null;

        boolean state = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("image");
                image = cursor.getBlob(columnIndex);
                state = true;
            }
            cursor.close();
        }

        Bitmap bitmap = null;

        if (state) {
            if (image != null) {
                bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            }
        }

        return bitmap;
    }

    @Override
    protected void onStart() {
        super.onStart();
        setActivityTheme();
    }

    /**
     * IllegalArgumentException is caught and printed inside, so callers never receive it despite
     * the throws clause.
     */
    private void registerExitBroadcastReceiver() throws IllegalArgumentException {
        try {
            IntentFilter intentFilter = new IntentFilter("com.lorberen.musicplayer.service.BROADCAST_EXIT_APP");
            registerReceiver(exitAppBroadcastReceiver, intentFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, as
     * when onCreate returned before registering; that case is only printed.
     */
    private void unregisterExitBroadcastReceiver() throws IllegalArgumentException {
        try {
            unregisterReceiver(exitAppBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterExitBroadcastReceiver();
    }


}
