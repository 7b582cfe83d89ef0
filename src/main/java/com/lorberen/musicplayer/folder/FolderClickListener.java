/*
 * Callbacks for a tap on a folder card or on its action icon.
 */
package com.lorberen.musicplayer.folder;

interface FolderClickListener {
    void onFolderClick(int position);

    void onFolderActionClick(int position);
}
