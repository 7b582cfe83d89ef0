/*
 * Callbacks from PlaylistAdapter, one for a card tap and one for the card's action icon, each
 * given the row's adapter position.
 */
package com.lorberen.musicplayer.playlist;

interface PlaylistClickListener {
    void PlaylistClick(int position);

    void PlaylistActionClick(int position);
}
