/*
 * Immutable value for one folder: display name, path and number of songs. The adapter shows the
 * name and count but not the path.
 */
package com.lorberen.musicplayer.folder;

class FolderObject {

    private final String nameFolder, pathFolder;
    private final int songCountFolder;

    FolderObject(String nameTitle, String pathFolder, int songCountFolder) {

        this.nameFolder = nameTitle;
        this.pathFolder = pathFolder;
        this.songCountFolder = songCountFolder;
    }

    String getFolderName() {
        return nameFolder;
    }

    String getFolderPath() {
        return pathFolder;
    }

    int getSongCountFolder() {
        return songCountFolder;
    }
}
