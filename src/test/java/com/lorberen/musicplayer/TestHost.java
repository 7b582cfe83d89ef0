package com.lorberen.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import com.lorberen.musicplayer.activity.MainActivity;
import com.lorberen.musicplayer.dbHelpers.DBHelper;
import com.lorberen.musicplayer.service.MediaPlaybackService;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import mediastore.MediaStoreStandIn;

/**
 * Does Android's part for tests and the start command: permissions, the media library
 * (MediaStoreStandIn), song files with their tags and durations, service binding and the
 * paused main looper.
 */
public final class TestHost {
    private static final Map<DataSource, Integer> durations = new HashMap<>();
    private static MediaPlaybackService service;

    private TestHost() {
    }

    /** Grants storage permissions, registers the media library and gives every file a duration. */
    public static MediaStoreStandIn install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        durations.clear();
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(durations.getOrDefault(source, 1000), 0));
        // A fresh app each test: the database singleton would keep the previous test's rows.
        ReflectionHelpers.setStaticField(DBHelper.class, "mInstance", null);
        // And a fresh Picasso singleton: an earlier test's one can have work in flight past that
        // test's end, which kills its threads or leaves it unable to deliver.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        // Android starts the app's declared providers; Picasso takes its context from its own.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.lorberen.musicplayer.com.squareup.picasso");
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    /** Adds a song modified now. */
    public static File addSong(String title, String artist, String album, String genre, int sizeBytes) {
        return addSong(title, artist, album, genre, sizeBytes, System.currentTimeMillis() / 1000);
    }

    /**
     * Writes a silent WAV of sizeBytes (8 kHz, 8-bit mono, so 1 s per 8000 bytes) into the Music
     * folder, inserts its MediaStore row and registers its tags. genre null = in no genre.
     */
    public static File addSong(String title, String artist, String album, String genre,
                               int sizeBytes, long dateModifiedSeconds) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        dir.mkdirs();
        String name = title.replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(dir, name + ".wav");
        for (int n = 2; file.exists(); n++) {
            file = new File(dir, name + "_" + n + ".wav");
        }
        int size = Math.max(sizeBytes, 44);
        int duration = (size - 44) / 8;
        writeWav(file, size);
        String path = file.getAbsolutePath();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.ALBUM_ID, album == null ? 0 : album.hashCode() & 0x7fffffff);
        values.put(MediaStore.Audio.Media.SIZE, size);
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.DATE_MODIFIED, dateModifiedSeconds);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put("genre", genre);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        durations.put(DataSource.toDataSource(path), duration);
        tag(path, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        tag(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        tag(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        tag(path, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
        tag(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        return file;
    }

    /** Opens MainActivity as the user does; see startMain(Intent). */
    public static ActivityController<MainActivity> startMain() {
        return startMain(null);
    }

    /**
     * Creates MainActivity (which seeds the first queue), then the service it binds to, once per
     * app (the service stops itself without a queue), then shows the screen.
     */
    public static ActivityController<MainActivity> startMain(Intent intent) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).create();
        if (service == null || service.getApplication() != RuntimeEnvironment.getApplication()) {
            service = bindService(MediaPlaybackService.class);
        }
        main.start().resume().visible();
        idle();
        return main;
    }

    /** The service startMain brought up. */
    public static MediaPlaybackService service() {
        return service;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets Picasso's threads work until done holds, for at most 2 s. Picasso delivers in batches
     * after a delay of the (paused) clock, on the main looper.
     */
    public static void awaitPicasso(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idleFor(100);
        }
    }

    /** Moves the clock on by ms, running what falls due. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Creates the real service and lets bindService (MediaBrowserCompat) reach its binder. */
    public static <T extends Service> T bindService(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(cls).create().get();
        IBinder binder = service.onBind(new Intent("android.media.browse.MediaBrowserService"));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
        return service;
    }

    private static void tag(String path, int key, String value) {
        if (value != null) {
            ShadowMediaMetadataRetriever.addMetadata(path, key, value);
        }
    }

    private static void writeWav(File file, int size) {
        ByteBuffer wav = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(size - 8).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(size - 44);
        Arrays.fill(wav.array(), 44, size, (byte) 0x80); // 8-bit PCM silence
        try {
            Files.write(file.toPath(), wav.array());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
