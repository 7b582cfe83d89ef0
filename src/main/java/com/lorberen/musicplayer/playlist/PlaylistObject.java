/*
 * Immutable holder for one playlist's numeric id, name and song count, all fixed at construction
 * and read only through getters.
 */
package com.lorberen.musicplayer.playlist;

class PlaylistObject {
    private final String playlistName;
    private final int id;
    private final int songCount;

    PlaylistObject(int id, String playlistName, int songCount) {
        this.id = id;
        this.songCount = songCount;
        this.playlistName = playlistName;
    }

    public int getId() {
        return id;
    }
    public int getSongCount() {
        return songCount;
    }

    String getPlaylistName() {
        return playlistName;
    }

}
