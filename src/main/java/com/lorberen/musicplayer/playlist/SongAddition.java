/*
 * Row model for the playlist-editing screen. Its text fields are fixed values taken from the media
 * store. Two mutable flags record whether the song was in the playlist when loaded and whether it
 * is ticked now.
 */
package com.lorberen.musicplayer.playlist;

@SuppressWarnings("ALL")
public class SongAddition {
    private final String title;
    private final String artist;
    private final String album_id;
    private final String album;
    private final String size;
    private final String data;
    /**
     * Both flags start equal for a loaded song. A song whose flags differ has a pending change,
     * which gets written to the database on save.
     */
    private boolean isPlaylistOriginal, isPlaylistCurrent;
    /**
     * Parameter order puts album before album_id, and the current flag before the original flag,
     * unlike the field order, so callers must match it.
     */
    SongAddition(String title, String artist, String album, String album_id,
                 String size,String data, boolean isPlaylistCurrent,boolean isPlaylistOriginal) {
        this.title = title;
        this.artist = artist;
        this.album_id = album_id;
        this.album = album;
        this.size = size;
        this.data = data;
        this.isPlaylistCurrent = isPlaylistCurrent;
        this.isPlaylistOriginal = isPlaylistOriginal;
    }
    public boolean isPlaylistOriginal() {
        return isPlaylistOriginal;
    }

    public boolean isPlaylistCurrent() {
        return isPlaylistCurrent;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum_id() {
        return album_id;
    }

    public String getAlbum() {
        return album;
    }

    public String getSize() {
        return size;
    }

    public String getData() {
        return data;
    }

    public void setPlaylistCurrent(boolean playlistCurrent) {
        isPlaylistCurrent = playlistCurrent;
    }

    public void setPlaylistOriginal(boolean playlistOriginal) {
        isPlaylistOriginal = playlistOriginal;
    }

}
