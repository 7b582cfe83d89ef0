/*
 * Callback from AddToPlayListAdapter carrying the adapter position of a tapped playlist card.
 */
package com.lorberen.musicplayer.playlist;

interface PlayListAddListener {
    void onPlayListAdd(int position);
}
