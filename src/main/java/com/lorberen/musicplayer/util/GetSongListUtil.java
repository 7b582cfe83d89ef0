package com.lorberen.musicplayer.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.songs.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Builds a Song list for one call code: 10 reads the stored queue, 6, 7 and 9 read app database
 * tables, and every other code queries MediaStore audio. Files missing on disk are dropped, and
 * database rows for them are also deleted from their table.
 */
public class GetSongListUtil {
    private static final String TAG = "GetSongListUtil";
    private Context mContext;
    private SQLiteDatabase database;
    /**
     * Paths that belong to some genre. getGenreSongList fills it and only the genre "unknown" case
     * reads it. As an instance field, it keeps its entries across calls on the same object.
     */
    private final LinkedHashSet<String> pathSet = new LinkedHashSet<>();

    /**
     * sort_by and sort_order go straight into the ORDER BY text, e.g. "title" and "ASC" give
     * "title COLLATE NOCASE ASC". They are ignored for codes 6, 7, 9 and 10. Query failures are
     * printed and leave an empty or partial list.
     */
    public ArrayList<Song> getSongListUtil(Context context, int call_code, String category_name,
                                           String sub_category_name, String sort_by, String sort_order) {
        Log.d(TAG, "getSongListUtil: " + category_name);
        mContext = context;
        //get current song if available
        Song currentSong = new StorageUtil(mContext).getCurrentSong();
        String currentSongPath = null;
        if (currentSong != null) {
            currentSongPath = currentSong.getData();

        }

        //remove unwanted characters from title
        FormatSongTitleUtil formatSongTitle = new FormatSongTitleUtil();
        //get content resolver
        ContentResolver contentResolver = mContext.getContentResolver();
        //context query params
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] columns = {
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DATE_MODIFIED
        };
        Cursor audioCursor = null;

        //collected songs
        ArrayList<Song> SongList = new ArrayList<>();

        // songs from the queue or from the database tables
        if (call_code == 6 || call_code == 7 || call_code == 9 || call_code == 10) {

            // get list from the stored queue
            if (call_code == 10) {
                //get current playing songs list
                SongList = new StorageUtil(mContext).getQueue();

                //make the currently playing song boolean true and for rest make all boolean false;
                if (currentSongPath != null) {
                    // This runs only when a current song exists; otherwise the flags stored with
                    // the queue come back unchanged. Exactly the entries whose path equals
                    // currentSongPath get true.
                    for (Song song : SongList) {
                        if (song.getData().equals(currentSongPath)) {
                            song.setPlaying(true);
                        } else {
                            song.setPlaying(false);
                        }
                    }
                }

            } else {
                //get the songs from the database tables

                DBHelper dbHelper = DBHelper.getInstance(mContext);
                // The handle is kept in the field so the removeDeleted helpers can delete stale
                // rows while the cursor is still being read.
                database = dbHelper.getWritableDatabase();
                // Any exception while reading rows ends the loop and returns the songs collected
                // so far.
                try {
                    if (call_code == 6) {

                        //get recent played table
                        //context query select params
                        String select = null;

                        //this is order by query
                        String order_By = "sort_order COLLATE NOCASE DESC ";
                        // Caps the list at the 30 rows with the highest sort_order.
                        String limit = "30";

                        //get songs in order of most recently played
                        Cursor table_recent_cursor = null;
                        try {
                            // A failed query leaves the cursor null, which gives an empty list
                            // rather than an exception.
                            table_recent_cursor = database.query("recent_played_table", null, select, null,
                                    null, null, order_By, limit);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (table_recent_cursor != null) {
                            while (table_recent_cursor.moveToNext()) {
                                //init songs variables
                                String song_title;
                                String song_artist;
                                String song_album;
                                String song_album_id;
                                String song_size;
                                String song_data;
                                Boolean is_playing;

                                // getting songs title, artist, album, size, path and checking if it is currently playing
                                song_title = table_recent_cursor.getString(
                                        table_recent_cursor.getColumnIndex("song_title"));
                                song_artist = table_recent_cursor.getString(
                                        table_recent_cursor.getColumnIndex("song_artist"));
                                song_album = table_recent_cursor.getString(
                                        table_recent_cursor.getColumnIndex("song_album"));
                                song_album_id = table_recent_cursor.getString(
                                        table_recent_cursor.getColumnIndex("song_album_id"));
                                song_size = table_recent_cursor.getString(
                                        table_recent_cursor.getColumnIndex("song_size"));
                                song_data = table_recent_cursor.getString(
                                        table_recent_cursor.getColumnIndex("song_data"));

                                // getting necessary variables
                                File check_path = new File(song_data);
                                // Rows for files no longer on disk are deleted from
                                // recent_played_table as they are met, so the list may hold fewer
                                // than 30 songs.
                                if (check_path.exists()) {
                                    //song exists so add it in the list
                                    if (song_artist == null) {
                                        song_artist = "unknown";
                                    }
                                    //format title
                                    song_title = formatSongTitle.formatSongTitle(song_title);
                                    // check if the song is playing or not
                                    if (currentSongPath != null) {
                                        // Matched by full path string, the same key used to find
                                        // the current song.
                                        is_playing = song_data.equals(currentSongPath);
                                    } else {
                                        is_playing = false;
                                    }
                                    //add the song in the list
                                    SongList.add(new Song(song_title, song_artist, song_album,
                                            song_album_id, song_size, song_data, is_playing));
                                } else {
                                    //remove from database
                                    removeDeletedSongRecentPlayedTable(song_data);
                                }
                            }
                            table_recent_cursor.close();
                        }
                    } else if (call_code == 7) {

                        //get most played table
                        //context query select params
                        String select = null;

                        //this is order by query
                        String order_By = "play_count COLLATE NOCASE DESC ";
                        // Same 30-row cap, ordered by play_count descending. Missing files are
                        // removed from most_played_table below.
                        String limit = "30";

                        //get all songs in order of most played songs to least
                        Cursor table_most_played_cursor = null;
                        try {
                            table_most_played_cursor = database.query("most_played_table", null, select, null,
                                    null, null, order_By, limit);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (table_most_played_cursor != null) {
                            while (table_most_played_cursor.moveToNext()) {
                                //init songs variables
                                String song_title;
                                String song_artist;
                                String song_album;
                                String song_album_id;
                                String song_size;
                                String song_data;
                                Boolean is_playing;

                                // getting songs title, artist, album, size, path and checking if it is currently playing
                                song_title = table_most_played_cursor.getString(
                                        table_most_played_cursor.getColumnIndex("song_title"));
                                song_artist = table_most_played_cursor.getString(
                                        table_most_played_cursor.getColumnIndex("song_artist"));
                                song_album = table_most_played_cursor.getString(
                                        table_most_played_cursor.getColumnIndex("song_album"));
                                song_album_id = table_most_played_cursor.getString(
                                        table_most_played_cursor.getColumnIndex("song_album_id"));
                                song_size = table_most_played_cursor.getString(
                                        table_most_played_cursor.getColumnIndex("song_size"));
                                song_data = table_most_played_cursor.getString(
                                        table_most_played_cursor.getColumnIndex("song_data"));

                                // getting necessary variables
                                File check_path = new File(song_data);
                                if (check_path.exists()) {
                                    //song exists so add it in the list
                                    if (song_artist == null) {
                                        song_artist = "unknown";
                                    }
                                    //format title
                                    song_title = formatSongTitle.formatSongTitle(song_title);
                                    // check if the song is playing or not
                                    if (currentSongPath != null) {
                                        is_playing = song_data.equals(currentSongPath);
                                    } else {
                                        is_playing = false;
                                    }
                                    //add the song in the list
                                    SongList.add(new Song(song_title, song_artist, song_album,
                                            song_album_id, song_size, song_data, is_playing));
                                } else {
                                    //remove from database
                                    removeDeletedSongMostPlayedTable(song_data);
                                }
                            }
                            table_most_played_cursor.close();
                        }
                    } else if (call_code == 9) {

                        //get playlist table play from there
                        String select = "playlist_name = ? ";
                        // The playlist name is matched exactly, so "_" and "%" in it and names
                        // that differ only in letter case match no other playlist.
                        String[] selectArgs = {category_name};
                        // Songs come back in ascending sort_order, with no row limit.
                        String order_By = "sort_order COLLATE NOCASE ASC";

                        //get all songs from playlist
                        Cursor playlist_cursor = null;
                        try {
                            playlist_cursor = database.query("playlist_songs_table", null, select,
                                    selectArgs, null, null, order_By);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (playlist_cursor != null) {
                            while (playlist_cursor.moveToNext()) {

                                //init songs variables
                                String song_title;
                                String song_artist;
                                String song_album;
                                String song_album_id;
                                String song_size;
                                String song_data;
                                Boolean is_playing;

                                // getting songs title, artist, album, size, path and checking if it is currently playing
                                song_title = playlist_cursor.getString(
                                        playlist_cursor.getColumnIndex("song_title"));
                                song_artist = playlist_cursor.getString(
                                        playlist_cursor.getColumnIndex("song_artist"));
                                song_album = playlist_cursor.getString(
                                        playlist_cursor.getColumnIndex("song_album"));
                                song_album_id = playlist_cursor.getString(
                                        playlist_cursor.getColumnIndex("song_album_id"));
                                song_size = playlist_cursor.getString(
                                        playlist_cursor.getColumnIndex("song_size"));
                                song_data = playlist_cursor.getString(
                                        playlist_cursor.getColumnIndex("song_data"));

                                // getting necessary variables
                                File check_path = new File(song_data);
                                // A missing file is deleted only from this playlist's rows,
                                // matched by both path and playlist name.
                                if (check_path.exists()) {
                                    //song exists so add it in the list
                                    if (song_artist == null) {
                                        song_artist = "unknown";
                                    }
                                    //format title
                                    song_title = formatSongTitle.formatSongTitle(song_title);
                                    // check if the song is playing or not
                                    if (currentSongPath != null) {
                                        is_playing = song_data.equals(currentSongPath);
                                    } else {
                                        is_playing = false;
                                    }
                                    //add the song in the list
                                    SongList.add(new Song(song_title, song_artist, song_album,
                                            song_album_id, song_size, song_data, is_playing));
                                } else {
                                    //remove from database
                                    removeDeletedSongPlaylistSongsTable(song_data, category_name);
                                }
                            }
                            playlist_cursor.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {

            //get songs according to categories
            if ((call_code == 0 || call_code == 8)) {

                //get all local songs or recently added
                // context query select params
                String select = MediaStore.Audio.Media.SIZE + " >= " + "51200 " + " ";
                //this is order by query
                String order_By = sort_by + " COLLATE NOCASE " + sort_order;

                //get all local songs or sd card songs
                try {
                    // Codes 0 and 8 run the same query, and the loop below narrows 8 to recently
                    // modified files. SIZE is in bytes, so 51200 keeps files of at least 50 × 1024
                    // bytes.
                    audioCursor = contentResolver.query(uri, columns, select, null,
                            order_By);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (call_code == 3) {

                //get the selected genre songs
                // context query select param
                if (!category_name.equals("unknown")) {
                    // A null genre id falls back to "0". A non-numeric id makes Long.parseLong
                    // throw NumberFormatException, which is not caught here.
                    if (sub_category_name == null) {
                        sub_category_name = "0";
                    }
                    long genreId = Long.parseLong(sub_category_name);
                    // The members URI of one genre limits the result to that genre's songs. The
                    // size filter is the same as for all songs.
                    uri = MediaStore.Audio.Genres.Members.getContentUri("external",
                            genreId);
                    String select = MediaStore.Audio.Media.SIZE + " >= " + "51200";
                    //this is order by query
                    String order_By = sort_by + " COLLATE NOCASE " + sort_order;

                    //get all songs of the genre
                    try {
                        audioCursor = contentResolver.query(uri, columns, select, null,
                                order_By);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    //collect local songs or sd card songs that does not have a genre

                    //getting paths of songs that have a genre
                    getGenreSongList();

                    // Queries every song of at least 51200 bytes. The loop below keeps only paths
                    // absent from pathSet, which getGenreSongList has just filled.
                    String select = MediaStore.Audio.Media.SIZE + " >= " + "51200";
                    //this is order by query
                    String order_By = sort_by + " COLLATE NOCASE " + sort_order;

                    //get all local songs, filtered below
                    try {
                        audioCursor = contentResolver.query(uri, columns, select, null,
                                order_By);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (call_code == 4) {

                //get song list from the selected folder or sd card folder
                // context query select param
                String select = MediaStore.Audio.Media.DATA + " LIKE? " + " ";
                // This is a prefix match on the folder path: "/music" + "%" also matches
                // "/music2/a.mp3" and "/music/sub/b.mp3". The loop below keeps only files directly
                // inside the folder.
                String[] selectArgs = new String[]{sub_category_name + "%"};

                //this is order by query
                String order_By = sort_by + " COLLATE NOCASE " + sort_order;

                //get all local songs or sd card songs
                try {
                    audioCursor = contentResolver.query(uri, columns, select, selectArgs,
                            order_By);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (call_code == 5) {
                //get the small sized songs same type query
                String select = MediaStore.Audio.Media.SIZE + " < 51200 ";

                //this is order by query
                String order_By = sort_by + " COLLATE NOCASE " + sort_order;

                //get all local songs or sd card songs
                try {
                    // Code 5 takes the other side of the size filter: only files under 51200
                    // bytes, with no folder or date check.
                    audioCursor = contentResolver.query(uri, columns, select, null,
                            order_By);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // context query select params
                String type = "artist";
                //if album songs
                if (call_code == 1) {
                    // Code 1 filters by album, and every code not handled above filters by artist.
                    type = "album";
                }
                String select = MediaStore.Audio.Media.SIZE + " >= " + "51200 " + "AND " +
                        type + " LIKE?";
                // category_name is the album or artist name matched with LIKE, so ASCII case
                // differences still match.
                String[] selectArgs = new String[]{category_name};
                //this is order by query
                String order_By = sort_by + " COLLATE NOCASE " + sort_order;

                //get all local songs or sd card songs
                try {
                    audioCursor = contentResolver.query(uri, columns, select, selectArgs,
                            order_By);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // A null cursor from a failed query returns the empty list.
            if (audioCursor != null) {

                //list all the local songs or sd card songs
                while (audioCursor.moveToNext()) {
                    //init songs variables
                    String song_title;
                    String song_artist;
                    String song_album;
                    String song_album_id;
                    String song_size;
                    String song_data;
                    Boolean is_playing;

                    // getting songs title, artist, album, size, path and checking if it is currently playing
                    song_title = audioCursor.getString(audioCursor.getColumnIndex("title"));
                    song_artist = audioCursor.getString(audioCursor.getColumnIndex("artist"));
                    song_album_id = audioCursor.getString(
                            audioCursor.getColumnIndex("album_id"));
                    song_album = audioCursor.getString(audioCursor.getColumnIndex("album"));
                    song_size = audioCursor.getString(audioCursor.getColumnIndex("_size"));
                    song_data = audioCursor.getString(audioCursor.getColumnIndex("_data"));

                    // check if the song is playing or not
                    if (currentSongPath != null) {
                        is_playing = song_data.equals(currentSongPath);
                    } else {
                        is_playing = false;
                    }

                    File path = new File(song_data);
                    if (path.exists()) {
                        if (song_artist == null) {
                            song_artist = "unknown";
                        }
                        //format title
                        song_title = formatSongTitle.formatSongTitle(song_title);

                        // pathSet is filled only in the genre "unknown" branch, so the exclusion
                        // check applies only there.
                        if (call_code == 3 && category_name.equals("unknown")) {
                            //skip songs that belong to a genre
                            if (!pathSet.contains(song_data)) {
                                SongList.add(new Song(song_title, song_artist, song_album,
                                        song_album_id, song_size, song_data, is_playing));
                            }
                        } else if (call_code == 4) {
                            // Keeps the directory part of the path: "/music/rock/a.mp3" gives
                            // "/music/rock", and a path with no "/" gives an empty folder.
                            int i = song_data.lastIndexOf("/");
                            String song_path = "";
                            if (i != -1) {
                                song_path = song_data.substring(0, i);
                            }

                            // Exact equality drops files in subfolders that the LIKE prefix let
                            // through. The size is parsed as a long, and a row with no size is
                            // left out.
                            if (song_path.equals(sub_category_name) && song_size != null
                                    && (Long.parseLong(song_size) >= 51200)) {
                                SongList.add(new Song(song_title, song_artist, song_album,
                                        song_album_id, song_size, song_data, is_playing));
                            }
                        } else if (call_code == 8) {

                            //from date modified find if the song is recently added or not
                            try {
                                // DATE_MODIFIED is in seconds, so the millisecond clock is divided
                                // by 1000 before comparing. A bad date value is printed and only
                                // that song is skipped.
                                long date_modified = Long.parseLong(audioCursor.getString(
                                        audioCursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED)));
                                long current_time = System.currentTimeMillis() / 1000;

                                //one day in unix time, songs of the last 60 days count as recent
                                int days = 1;
                                int time_in_days = 86400 * days;
                                // 60 days is 86400 × 60 = 5,184,000 seconds, and a file modified
                                // exactly that long ago still counts. A future date also passes,
                                // because the difference is negative.
                                if (current_time - date_modified <= time_in_days * 60) {
                                    SongList.add(new Song(song_title, song_artist, song_album,
                                            song_album_id, song_size, song_data, is_playing));
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            SongList.add(new Song(song_title, song_artist, song_album,
                                    song_album_id, song_size, song_data, is_playing));
                        }

                    }
                }
                //close cursor
                audioCursor.close();
            }
        }

        return SongList;
    }

    /**
     * Adds to pathSet the path of every song of at least 51200 bytes in every genre, with one
     * members query per genre. A song in several genres is stored once, since the set ignores
     * duplicates.
     */
    private void getGenreSongList() {
        ContentResolver contentResolver = mContext.getContentResolver();
        Uri uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
        String[] columns = {
                //get genre table id
                MediaStore.Audio.Genres._ID
        };
        Cursor GenreCursor = null;
        try {
            GenreCursor = contentResolver.query(uri, columns, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (GenreCursor != null) {
            while (GenreCursor.moveToNext()) {
                long genreId = 0;
                int idColumn = GenreCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID);
                //getting the genre id from the table
                try {
                    // If the id cannot be parsed, genreId stays 0 and the members of genre id 0
                    // are queried instead.
                    genreId = Long.parseLong(GenreCursor.getString(idColumn));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Uri GenreQueryUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
                String[] selectColumn = {
                        MediaStore.Audio.Media.DATA
                };
                String selectQuery = MediaStore.Audio.Media.SIZE + " >= " + "51200";

                //get all paths in the genre
                Cursor songCursor = null;
                try {
                    songCursor = contentResolver.query(GenreQueryUri, selectColumn, selectQuery,
                            null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //now add the paths in the set
                if (songCursor != null) {
                    while (songCursor.moveToNext()) {
                        // Members.DATA is the same "_data" column as Media.DATA, so this reads the
                        // file path.
                        int pathColumn = songCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.DATA);
                        String path = songCursor.getString(pathColumn);
                        pathSet.add(path);
                    }
                    //close the cursor
                    songCursor.close();
                }
            }
            //close the cursor
            GenreCursor.close();
        }
    }

    /**
     * Uses the database field set in getSongListUtil, so call it only after that. Both path and
     * playlist name are matched, so only this playlist's rows are removed.
     */
    private void removeDeletedSongPlaylistSongsTable(String song_data, String category_name) {
        try {
            String playlistSelect = "song_data" + " = ? " + " AND " + "playlist_name" +
                    " = ? ";
            String[] playlistSelectArg = new String[]{song_data, category_name};
            //if it exits delete the song
            database.delete("playlist_songs_table", playlistSelect, playlistSelectArg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes every recent_played_table row whose song_data matches the path. Errors are printed
     * and ignored.
     */
    private void removeDeletedSongRecentPlayedTable(String song_data) {
        try {
            String recentPlayedSelect = "song_data" + " = ? ";
            String[] recentPlayedSelectArg = new String[]{song_data};
            //if it exits delete the song
            database.delete("recent_played_table", recentPlayedSelect, recentPlayedSelectArg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes every most_played_table row whose song_data matches the path. Errors are printed and
     * ignored.
     */
    private void removeDeletedSongMostPlayedTable(String song_data) {
        try {
            String mostPlayedSelect = "song_data" + " = ? ";
            String[] mostPlayedSelectArg = new String[]{song_data};
            //if it exits delete the song
            database.delete("most_played_table", mostPlayedSelect, mostPlayedSelectArg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
