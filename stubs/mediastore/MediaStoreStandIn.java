/*
 * Device stand-in for the phone's media library (the MediaStore provider, authority "media").
 * Robolectric has no MediaStore, so tests register this ContentProvider in its place. It keeps
 * audio rows in an in-memory SQLite table and answers only the URIs the app uses:
 *   content://media/external/audio/media             songs: query, insert, update, delete
 *   content://media/external/audio/media/<id>        one song
 *   content://media/internal/audio/media[/<id>]      the same songs (see onCreate)
 *   content://media/external/audio/genres            one row (_id, name) per genre in use
 *   content://media/external/audio/genres/<id>/members   the songs of that genre
 *   content://media/external/audio/albumart/<id>     no art: openFile throws
 * Projection, selection and sort order go into the SQL text as given, as MediaStore did before
 * Android 10, so the tabs' "count(x) AS _id", "DISTINCT _id" and ") GROUP BY (album" still work.
 * The song's genre is held in the audio column "genre" (null = in no genre).
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {
    private static final int MEDIA = 1;
    private static final int MEDIA_ID = 2;
    private static final int GENRES = 3;
    private static final int MEMBERS = 4;
    private static final int ALBUM_ART = 5;
    private static final List<String> COLUMNS = Arrays.asList("_id", "_data", "title", "artist",
            "album", "album_id", "_size", "date_modified", "duration", "genre");

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        matcher.addURI("media", "external/audio/media", MEDIA);
        matcher.addURI("media", "external/audio/media/#", MEDIA_ID);
        // SetRingtoneUtil asks Audio.Media.getContentUriForPath(path), which names the internal
        // volume for any path outside /storage, as Robolectric's files are; same table.
        matcher.addURI("media", "internal/audio/media", MEDIA);
        matcher.addURI("media", "internal/audio/media/#", MEDIA_ID);
        matcher.addURI("media", "external/audio/genres", GENRES);
        matcher.addURI("media", "external/audio/genres/#/members", MEMBERS);
        matcher.addURI("media", "external/audio/albumart/#", ALBUM_ART);
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " title TEXT, artist TEXT, album TEXT, album_id INTEGER, _size INTEGER,"
                        + " date_modified INTEGER, duration INTEGER, genre TEXT)");
                db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " name TEXT UNIQUE)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String from = "audio";
        String where = null;
        String whereArg = null;
        switch (matcher.match(uri)) {
            case MEDIA:
                break;
            case MEDIA_ID:
                where = "_id = ?";
                whereArg = uri.getLastPathSegment();
                break;
            case GENRES:
                // only genres that still have songs
                from = "(SELECT _id, name FROM genres WHERE name IN (SELECT genre FROM audio))";
                break;
            case MEMBERS:
                where = "genre = (SELECT name FROM genres WHERE _id = ?)";
                whereArg = uri.getPathSegments().get(3);
                break;
            default:
                return null;
        }
        where = and(where, selection);
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection))
                + " FROM " + from
                + (where == null ? "" : " WHERE " + where)
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args(whereArg, selectionArgs));
        // A real provider's rows reach the app already read (the cursor crosses processes), so a
        // later delete does not empty it (DeleteSongUtil reads paths after deleting the row).
        cursor.getCount();
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (matcher.match(uri) != MEDIA) {
            return null;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = knownColumns(values);
        addGenre(db, row);
        long id = db.insert("audio", null, row);
        if (id == -1) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = knownColumns(values);
        addGenre(db, row);
        int count = db.update("audio", row, where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete("audio", where(uri, selection),
                whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        throw new FileNotFoundException("no album art for " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Writes go to the audio table, either all of it or the row named by the URI. */
    private String where(Uri uri, String selection) {
        int match = matcher.match(uri);
        if (match != MEDIA && match != MEDIA_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return and(match == MEDIA_ID ? "_id = ?" : null, selection);
    }

    private String[] whereArgs(Uri uri, String[] selectionArgs) {
        return args(matcher.match(uri) == MEDIA_ID ? uri.getLastPathSegment() : null, selectionArgs);
    }

    /** The URI's own clause (may be null) and the caller's selection, both in force. */
    private static String and(String clause, String selection) {
        if (TextUtils.isEmpty(selection)) {
            return clause;
        }
        return (clause == null ? "" : clause + " AND ") + "(" + selection + ")";
    }

    /** The URI's own argument (may be null) first, then the caller's. */
    private static String[] args(String uriArg, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        if (uriArg != null) {
            args.add(uriArg);
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    /** MediaStore has more columns than this table (mime_type, is_ringtone, ...); those are dropped. */
    private static ContentValues knownColumns(ContentValues values) {
        ContentValues row = new ContentValues();
        if (values != null) {
            for (String key : values.keySet()) {
                if (COLUMNS.contains(key)) {
                    row.putObject(key, values.get(key));
                }
            }
        }
        return row;
    }

    /** A genre gets its id the first time a song names it, and keeps it. */
    private static void addGenre(SQLiteDatabase db, ContentValues row) {
        String genre = row.getAsString("genre");
        if (genre != null) {
            db.execSQL("INSERT OR IGNORE INTO genres (name) VALUES (?)", new Object[]{genre});
        }
    }
}
