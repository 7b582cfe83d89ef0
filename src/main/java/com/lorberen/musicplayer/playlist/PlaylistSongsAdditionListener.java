/*
 * Callback a song row uses to report its checkbox state and adapter position.
 */
package com.lorberen.musicplayer.playlist;

interface PlaylistSongsAdditionListener {
    void checkBoxOnCheckedChangeListener(boolean isPlaylistCurrent, int position);
}
