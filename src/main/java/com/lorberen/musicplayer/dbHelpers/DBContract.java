/*
 * Names the SQLite tables and columns that the database helper builds and that query code such as
 * the playlist writer uses, as string constants grouped by table. Column names repeat across
 * tables, so song_title, song_data and the other song fields hold the same kind of value in the
 * playlist, recent, most played and lyrics tables. Only the two classes implementing BaseColumns
 * inherit the _ID column name, and DBHelper uses it as their primary key.
 */
package com.lorberen.musicplayer.dbHelpers;

import android.provider.BaseColumns;

public class DBContract {

    /**
     * One row per playlist. _ID is its autoincrement key, and playlist_name ties it to rows in
     * PlaylistSongsTable.
     */
    public static final class PlaylistTable implements BaseColumns {
        public static final String TABLE_NAME = "playlist_table";
        public static final String COLUMN_SORT_ORDER = "sort_order";
        public static final String COLUMN_PLAYLIST_NAME = "playlist_name";
    }

    /**
     * This table has no _ID. AddToPlayList treats song_data plus playlist_name as the pair that
     * marks a duplicate before it inserts.
     */
    public static final class PlaylistSongsTable {
        public static final String TABLE_NAME = "playlist_songs_table";
        public static final String COLUMN_TITLE = "song_title";
        public static final String COLUMN_ARTIST = "song_artist";
        public static final String COLUMN_ALBUM = "song_album";
        public static final String COLUMN_ALBUM_ID = "song_album_id";
        public static final String COLUMN_SIZE = "song_size";
        public static final String COLUMN_DATA = "song_data";
        public static final String COLUMN_SORT_ORDER = "sort_order";
        public static final String COLUMN_PLAYLIST_NAME = "playlist_name";
    }

    /**
     * sort_order is the autoincrement key here, so larger values mark later inserts.
     */
    public static final class RecentPlayedTable {
        public static final String TABLE_NAME = "recent_played_table";
        public static final String COLUMN_SORT_ORDER = "sort_order";
        public static final String COLUMN_TITLE = "song_title";
        public static final String COLUMN_ARTIST = "song_artist";
        public static final String COLUMN_ALBUM = "song_album";
        public static final String COLUMN_ALBUM_ID = "song_album_id";
        public static final String COLUMN_SIZE = "song_size";
        public static final String COLUMN_DATA = "song_data";
    }

    public static final class MostPlayedTable {
        public static final String TABLE_NAME = "most_played_table";
        public static final String COLUMN_TITLE = "song_title";
        public static final String COLUMN_ARTIST = "song_artist";
        public static final String COLUMN_ALBUM = "song_album";
        public static final String COLUMN_ALBUM_ID = "song_album_id";
        public static final String COLUMN_PLAY_COUNT = "play_count";
        public static final String COLUMN_SIZE = "song_size";
        public static final String COLUMN_DATA = "song_data";
    }

    public static final class CustomThemeImageTable {
        public static final String TABLE_NAME = "custom_theme";
        public static final String COLUMN_IMAGE = "image";
    }

    public static final class TabListTable implements BaseColumns {
        public static final String TABLE_NAME = "tab_layout_table";
        public static final String COLUMN_SORT_ORDER = "sort_order";
        public static final String COLUMN_TAB_TITLE = "tab_title";
        public static final String COLUMN_VISIBILITY = "visibility";
    }

    /**
     * Links lyrics to a song through song_data, the same column name the song tables use.
     */
    public static final class LyricsTable {
        public static final String TABLE_NAME = "lyrics_table";
        public static final String COLUMN_DATA = "song_data";
        public static final String COLUMN_LYRICS = "song_lyrics";
    }

}
