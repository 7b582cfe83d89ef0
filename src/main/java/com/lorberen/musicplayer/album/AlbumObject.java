/*
 * Immutable value for one row in an album-style list: the song count, album id and name read from
 * the media store, and a genre id that AlbumTab fills with "0".
 */
package com.lorberen.musicplayer.album;

public class AlbumObject {
    private final int songCount;
    private final String album_id;
    private final String album_name;
    private final String genre_id;

    public AlbumObject(int songCount, String album_id, String album_name, String genre_id) {
        this.songCount = songCount;
        this.album_id = album_id;
        this.album_name = album_name;
        this.genre_id = genre_id;
    }

    public int getSongCount() {
        return songCount;
    }

    public String getAlbum_id() {
        return album_id;
    }

    public String getAlbum_name() {
        return album_name;
    }

    public String getGenre_id() {
        return genre_id;
    }
}
