/*
 * Opens the app's song.db through one shared SQLiteOpenHelper and defines its schema. getInstance
 * builds the helper lazily from the application context. SQLiteOpenHelper then calls onCreate when
 * the file does not exist yet, or onUpgrade when the stored version is below DATABASE_VERSION, the
 * first time a readable or writable database is requested. onCreate builds all seven tables named
 * in DBContract, while onUpgrade only adds what later versions introduced, so both must stay in
 * step when the schema changes.
 */
package com.lorberen.musicplayer.dbHelpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Raising this triggers onUpgrade on existing installs. For example, a version 2 file opened
     * with 3 calls onUpgrade(db, 2, 3), which does nothing unless a branch is added for it.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "song.db";
    private static DBHelper mInstance = null;
    private static final String TAG = "DBHelper";

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * synchronized keeps two threads from both seeing null and creating two helpers, each with its
     * own connection to the same file.
     */
    public static synchronized DBHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (mInstance == null) {
            mInstance = new DBHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * This is a field rather than a local so that onCreate and onUpgrade run the same statement.
     * IF NOT EXISTS makes running it again harmless.
     */
    private final String SQL_CREATE_LYRICS_TABLE =
            "CREATE TABLE IF NOT EXISTS " + DBContract.LyricsTable.TABLE_NAME + "(" +
                    DBContract.LyricsTable.COLUMN_DATA + " TEXT NOT NULL, " +
                    DBContract.LyricsTable.COLUMN_LYRICS + " TEXT NOT NULL" +
                    ");";

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate: ");
        // IF NOT EXISTS on every statement lets onCreate run against a file that already holds
        // some of these tables without throwing.
        final String SQL_CREATE_PLAYLIST_TABLE =
                "CREATE TABLE IF NOT EXISTS " + DBContract.PlaylistTable.TABLE_NAME + "(" +
                        DBContract.PlaylistTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        DBContract.PlaylistTable.COLUMN_SORT_ORDER + " INTEGER, " +
                        DBContract.PlaylistTable.COLUMN_PLAYLIST_NAME + " TEXT NOT NULL" +
                        ");";
        final String SQL_CREATE_PLAYLIST_SONGS_TABLE =
                "CREATE TABLE IF NOT EXISTS " + DBContract.PlaylistSongsTable.TABLE_NAME + "(" +
                        DBContract.PlaylistSongsTable.COLUMN_TITLE + " TEXT NOT NULL, " +
                        DBContract.PlaylistSongsTable.COLUMN_ARTIST + " TEXT NOT NULL, " +
                        DBContract.PlaylistSongsTable.COLUMN_ALBUM + " TEXT NOT NULL, " +
                        DBContract.PlaylistSongsTable.COLUMN_ALBUM_ID + " TEXT NOT NULL, " +
                        DBContract.PlaylistSongsTable.COLUMN_SIZE + " TEXT NOT NULL, " +
                        DBContract.PlaylistSongsTable.COLUMN_DATA + " TEXT NOT NULL, " +
                        DBContract.PlaylistSongsTable.COLUMN_SORT_ORDER + " INTEGER, " +
                        DBContract.PlaylistSongsTable.COLUMN_PLAYLIST_NAME + " TEXT NOT NULL" +
                        ");";
        // The autoincrement sort_order rises with each insert and is not reused after deletes, so
        // it orders rows by when they were added.
        final String SQL_CREATE_RECENT_PLAYED_TABLE =
                "CREATE TABLE IF NOT EXISTS " + DBContract.RecentPlayedTable.TABLE_NAME + "(" +
                        DBContract.RecentPlayedTable.COLUMN_SORT_ORDER + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        DBContract.RecentPlayedTable.COLUMN_TITLE + " TEXT NOT NULL, " +
                        DBContract.RecentPlayedTable.COLUMN_ARTIST + " TEXT NOT NULL, " +
                        DBContract.RecentPlayedTable.COLUMN_ALBUM + " TEXT NOT NULL, " +
                        DBContract.RecentPlayedTable.COLUMN_ALBUM_ID + " TEXT NOT NULL, " +
                        DBContract.RecentPlayedTable.COLUMN_SIZE + " TEXT NOT NULL, " +
                        DBContract.RecentPlayedTable.COLUMN_DATA + " TEXT NOT NULL" +
                        ");";
        final String SQL_CREATE_MOST_PLAYED_TABLE =
                "CREATE TABLE IF NOT EXISTS " + DBContract.MostPlayedTable.TABLE_NAME + "(" +
                        DBContract.MostPlayedTable.COLUMN_PLAY_COUNT + " INTEGER, " +
                        DBContract.MostPlayedTable.COLUMN_TITLE + " TEXT NOT NULL, " +
                        DBContract.MostPlayedTable.COLUMN_ARTIST + " TEXT NOT NULL, " +
                        DBContract.MostPlayedTable.COLUMN_ALBUM + " TEXT NOT NULL, " +
                        DBContract.MostPlayedTable.COLUMN_ALBUM_ID + " TEXT NOT NULL, " +
                        DBContract.MostPlayedTable.COLUMN_SIZE + " TEXT NOT NULL, " +
                        DBContract.MostPlayedTable.COLUMN_DATA + " TEXT NOT NULL" +
                        ");";
        final String SQL_CREATE_CUSTOM_THEME_IMAGE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + DBContract.CustomThemeImageTable.TABLE_NAME + "(" +
                        DBContract.CustomThemeImageTable.COLUMN_IMAGE + " BLOG" +
                        ");";
        // _ID here is an INTEGER PRIMARY KEY without AUTOINCREMENT, so inserts may supply their
        // own ids.
        final String SQL_CREATE_TAB_LIST_TABLE =
                "CREATE TABLE IF NOT EXISTS " + DBContract.TabListTable.TABLE_NAME + "(" +
                        DBContract.TabListTable._ID + " INTEGER PRIMARY KEY NOT NULL, " +
                        DBContract.TabListTable.COLUMN_SORT_ORDER + " INTEGER, " +
                        DBContract.TabListTable.COLUMN_TAB_TITLE + " TEXT NOT NULL, " +
                        DBContract.TabListTable.COLUMN_VISIBILITY + " INTEGER NOT NULL" +
                        ");";
        db.execSQL(SQL_CREATE_PLAYLIST_TABLE);
        db.execSQL(SQL_CREATE_PLAYLIST_SONGS_TABLE);
        db.execSQL(SQL_CREATE_RECENT_PLAYED_TABLE);
        db.execSQL(SQL_CREATE_MOST_PLAYED_TABLE);
        db.execSQL(SQL_CREATE_CUSTOM_THEME_IMAGE_TABLE);
        db.execSQL(SQL_CREATE_TAB_LIST_TABLE);
        db.execSQL(SQL_CREATE_LYRICS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade: oldVersion: " + oldVersion + " newVersion: " + newVersion);
        // A fresh install at version 2 goes through onCreate only. A version 1 file comes here
        // with oldVersion 1 and gains the lyrics table while keeping its existing rows, since this
        // branch only creates that one table.
        if (oldVersion < 2) db.execSQL(SQL_CREATE_LYRICS_TABLE);
    }
}
