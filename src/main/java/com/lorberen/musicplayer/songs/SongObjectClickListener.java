package com.lorberen.musicplayer.songs;

/**
 * Positions index the adapter's list. The first method is for the whole card (play the song), the
 * second for the action icon (open the song's action menu).
 */
public interface SongObjectClickListener {
    void songObjectClick(int position);
    void songActionClick(int position);
}
