/*
 * Home-screen widget that shows the current song with play/pause, previous, next, shuffle and
 * favourite buttons. onUpdate sets the click handlers for each widget. The three play buttons send
 * intents straight to MediaPlaybackService, while shuffle and favourite send broadcasts back to
 * this provider for onReceive. Every change after that is a partial update, so those handlers
 * stay. receiveUpdatesPlayBackService and onUpdate go through updateAppWidget for the title, play
 * icon and album art. updateShuffle and updateFavourite redraw their own icon and, when told to
 * toggle, flip the shuffle flag in PlayTypeUtil or add or remove the song in the favourite
 * playlist.
 */
package com.lorberen.musicplayer.activity;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.service.MediaPlaybackService;
import com.lorberen.musicplayer.songs.Song;
import com.lorberen.musicplayer.util.PlayTypeUtil;
import com.lorberen.musicplayer.util.StorageUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class WidgetPlayControl41 extends AppWidgetProvider {
    private static final String TAG = "WidgetPlayControl41";
    /**
     * Key of the extra holding the widget id in the shuffle and favourite broadcasts.
     */
    private static final String APP_WIDGET_IDS = "com.lorberen.musicplayer.activity.APP_WIDGET_IDS";
    /**
     * Broadcast actions that onReceive matches to run the shuffle or favourite toggle.
     */
    private static final String SHUFFLE_WIDGET = "com.lorberen.musicplayer.activity.SHUFFLE_WIDGET";
    private static final String FAVOURITE_WIDGET = "com.lorberen.musicplayer.activity.FAVOURITE_WIDGET";
    // Picasso holds targets weakly; this keeps the latest one until its art arrives.
    private static Target artTarget;


    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                 int[] appWidgetIds, boolean isPlaying, Song playingSong) throws IllegalStateException {
        Log.d(TAG, "updateAppWidget: ");
        if (playingSong == null) {
            return;
        }
        // One RemoteViews serves every id, since the title and play icon are the same on all of
        // them.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_play_control_41);
        String album_id = playingSong.getAlbum_id();
        if (album_id == null) {
            album_id = "0";
        }
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        Uri uri = ContentUris.withAppendedId(sArtworkUri, Long.parseLong(album_id));
        // Picasso loads the art asynchronously, and artTarget pushes it to every id in appWidgetIds
        // as a partial update, so the click handlers stay. When no album art exists, album_image
        // is shown.
        artTarget = new Target() {
            // Runs on the main thread once Picasso has the bitmap, after updateAppWidget has
            // already returned.
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                RemoteViews art = new RemoteViews(context.getPackageName(), R.layout.widget_play_control_41);
                art.setImageViewBitmap(R.id.imgAlbumWidget41, bitmap);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, art);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                RemoteViews art = new RemoteViews(context.getPackageName(), R.layout.widget_play_control_41);
                art.setImageViewResource(R.id.imgAlbumWidget41, R.drawable.album_image);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, art);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Assigning a new target on each call means only the newest load is held strongly. The
        // text and play icon below are pushed without waiting for the art.
        Picasso.get().load(uri).into(artTarget);
        for (int appWidgetId : appWidgetIds) {
            if (isPlaying) {
                views.setImageViewResource(R.id.imgPlayPauseWidget41, R.drawable.ic_pause_circle_outline);
            } else {
                views.setImageViewResource(R.id.imgPlayPauseWidget41, R.drawable.ic_play_circle_outline);
            }
            views.setTextViewText(R.id.txTitleWidget41, playingSong.getTitle() + " | " + playingSong.getArtist() + " | " + playingSong.getAlbum());
            try {
                // Partial, so the click handlers that onUpdate set stay.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A value of 0 only redraws the heart for this song without touching the database.
        updateFavourite(context, playingSong, 0);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        Log.d(TAG, "onUpdate: ");
        // Targets the playback service, so the three transport buttons start it directly instead
        // of going through this provider.
        ComponentName componentName = new ComponentName(context, MediaPlaybackService.class);
        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tapping the widget body opens MainActivity. CLEAR_TOP removes any activities above
            // an existing instance instead of stacking another one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_play_control_41);
            views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
            views.setOnClickPendingIntent(R.id.imgPlayPauseWidget41,
                    buildMediaButtonPendingIntent(context, "com.lorberen.musicplayer.service.ACTION_PLAY_PAUSE_TOGGLE", componentName));
            views.setOnClickPendingIntent(R.id.imgPlayPreviousWidget41,
                    buildMediaButtonPendingIntent(context, "com.lorberen.musicplayer.service.ACTION_PREVIOUS", componentName));
            views.setOnClickPendingIntent(R.id.imgPlayNextWidget41,
                    buildMediaButtonPendingIntent(context, "com.lorberen.musicplayer.service.ACTION_NEXT", componentName));
            // These come back to this class as broadcasts; getPendingIntentAction uses the widget
            // id as the request code.
            views.setOnClickPendingIntent(R.id.imgShuffleWidget41, getPendingIntentAction(context, appWidgetId, SHUFFLE_WIDGET));
            views.setOnClickPendingIntent(R.id.imgFavouriteWidget41, getPendingIntentAction(context, appWidgetId, FAVOURITE_WIDGET));
            try {
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The full update above left only the click handlers, so the content is refilled from the
        // song saved in StorageUtil. It is drawn with the play icon, since false is passed as
        // isPlaying.
        Song playingSong = new StorageUtil(context).getCurrentSong();
        if (playingSong != null) {
            updateAppWidget(context, appWidgetManager, appWidgetIds, false, playingSong);
            updateFavourite(context, playingSong, 0);
            updateShuffle(context, 0);
        }
    }

    /**
     * On O and later, getForegroundService lets the service be started from the background, and
     * the service must then call startForeground. All three buttons use request code 0 and still
     * get separate PendingIntents, because their actions differ.
     */
    private PendingIntent buildMediaButtonPendingIntent(Context context, String action, ComponentName component) {
        Log.d(TAG, "buildMediaButtonPendingIntent: ");
        Intent intent = new Intent(action);
        intent.setComponent(component);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, 0, intent, 0);
        } else {
            return PendingIntent.getService(context, 0, intent, 0);
        }
    }


    /**
     * The intents share the same component, so the request code, the widget id, keeps the
     * PendingIntents of different widgets apart. With flags 0, an existing match is reused without
     * replacing its extras.
     */
    private PendingIntent getPendingIntentAction(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, getClass());
        Log.d(TAG, "getPendingIntentAction: key: " + APP_WIDGET_IDS);
        intent.putExtra(APP_WIDGET_IDS, appWidgetId);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts such as update to onUpdate.
        // The custom actions are matched below.
        super.onReceive(context, intent);
        Log.d(TAG, "onReceive: ");
        if (SHUFFLE_WIDGET.equals(intent.getAction())) {
            Log.d(TAG, "onReceive: shuffle");
            updateShuffle(context, 1);
        }
        else if (FAVOURITE_WIDGET.equals(intent.getAction())) {
            Log.d(TAG, "onReceive: favourite");
            updateFavourite(context, new StorageUtil(context).getCurrentSong(), 1);
        }


    }


    /**
     * changeFavourite 1 toggles and 0 only redraws. A song counts as a favourite when
     * playlist_songs_table has a row with its path and the playlist name from R.string.favourite.
     * The method looks up every placed widget itself instead of taking ids from the caller.
     */
    private void updateFavourite(Context context, Song currentSong, int changeFavourite) {
        if (currentSong == null) {
            return;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, WidgetPlayControl41.class);
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_play_control_41);
        SQLiteDatabase sqLiteDatabase = DBHelper.getInstance(context).getWritableDatabase();
        // Read before the change, to decide between delete and insert; for example, a song already
        // in favourites is deleted and its icon switches to off.
        boolean isFavourite = isFavourite(context, currentSong.getData());
        if (changeFavourite == 1) {
            if (isFavourite) {
                try {
                    sqLiteDatabase.delete("playlist_songs_table", "song_data = ?  AND playlist_name = ? "
                            , new String[]{currentSong.getData(), context.getResources().getString(R.string.favourite)});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The row stores the song's title, artist, album, album id and size alongside its
                // path.
                ContentValues values = new ContentValues();
                values.put("song_data", currentSong.getData());
                values.put("playlist_name", context.getResources().getString(R.string.favourite));
                values.put("song_title", currentSong.getTitle());
                values.put("song_artist", currentSong.getArtist());
                values.put("song_album", currentSong.getAlbum());
                values.put("song_album_id", currentSong.getAlbum_id());
                values.put("song_size", currentSong.getSize());
                try {
                    sqLiteDatabase.insert("playlist_songs_table", null, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            isFavourite = !isFavourite;
        }
        for (int appWidgetId : appWidgetIds) {
            if (isFavourite) {
                views.setImageViewResource(R.id.imgFavouriteWidget41, R.drawable.ic_favorite_on);
            } else {
                views.setImageViewResource(R.id.imgFavouriteWidget41, R.drawable.ic_favorite_off);
            }
            try {
                // Partial, so the rest of the widget and its click handlers stay.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Any row matching the path and favourite playlist name gives true. A failed query or any
     * exception gives false.
     */
    private boolean isFavourite(Context context, String data) {
        boolean isFavourite = false;
        SQLiteDatabase sqLiteDatabase = DBHelper.getInstance(context).getReadableDatabase();
        try {
            Cursor cursor = null;
            String[] args = new String[]{data, context.getResources().getString(R.string.favourite)};
            try {
                cursor = sqLiteDatabase.query("playlist_songs_table",
                        new String[]{"song_data"}, "song_data = ?  AND playlist_name = ? ", args,
                        null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    isFavourite = true;
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isFavourite;
    }


    /**
     * action 1 flips the stored shuffle flag and saves it; any other value only redraws from the
     * stored flag. For example, stored false with action 1 saves true and shows
     * ic_play_shuffle_on.
     */
    private void updateShuffle(Context context, int action) {

        PlayTypeUtil playTypeUtil = new PlayTypeUtil(context);
        boolean isShuffled = playTypeUtil.getShuffle();
        if (action == 1) {
            isShuffled = !isShuffled;
            playTypeUtil.setShuffle(isShuffled);
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, WidgetPlayControl41.class);
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_play_control_41);
        for (int appWidgetId : appWidgetIds) {
            if (isShuffled) {
                views.setImageViewResource(R.id.imgShuffleWidget41, R.drawable.ic_play_shuffle_on);
            } else {
                views.setImageViewResource(R.id.imgShuffleWidget41, R.drawable.ic_play_shuffle_off);
            }
            try {
                // Partial, so the rest of the widget and its click handlers stay.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(TAG, "onDeleted: ");
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled: ");

    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled: ");

    }


    /**
     * Pushes a new song or play state to every placed instance of this widget, found through
     * AppWidgetManager, by way of updateAppWidget. A null song leaves the widgets unchanged.
     */
    public void receiveUpdatesPlayBackService(Context context, Song playingSong, boolean isPlaying) {
        if (playingSong == null) {
            return;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, WidgetPlayControl41.class);
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);
        updateAppWidget(context, appWidgetManager, appWidgetIds, isPlaying, playingSong);
    }
}
