package com.lorberen.musicplayer.songs;

import java.util.Objects;

/**
 * One audio file of the device. StorageUtil stores songs with Gson, so the field names are the
 * stored format. Only the playing flag changes after construction.
 */
public class Song {
    private final String title;
    private final String artist;
    private final String album;
    private final String album_id;
    private final String size;
    private final String data;
    /**
     * Marks the row of the current song; stored with the queue, so it is not transient.
     */
    private boolean isPlaying;

    public Song(String title, String artist, String album, String album_id,
                String size, String data, boolean isPlaying) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.album_id = album_id;
        this.size = size;
        this.data = data;
        this.isPlaying = isPlaying;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getAlbum_id() {
        return album_id;
    }

    public String getSize() {
        return size;
    }

    public String getData() {
        return data;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    /**
     * The file path is the song's identity everywhere (queue duplicate checks, indexOf), so two
     * copies of one song are equal whatever their playing flag.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Song)) return false;
        return Objects.equals(data, ((Song) o).data);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(data);
    }
}
