/*
 * Callbacks for a row's card tap and action-icon tap, by adapter position.
 */
package com.lorberen.musicplayer.album;

public interface AlbumClickListener {
    void onAlbumClick(int position);
    void onAlbumActionClick(int position);
}
