/*
 * Shortens a title by cutting at the first '-', then at the first '[', then turning underscores
 * into spaces, so My_Song - Live [HD] becomes "My Song " with a trailing space.
 */
package com.lorberen.musicplayer.util;

public class FormatSongTitleUtil {
    public String formatSongTitle(String songTitle) { // formatting song title to remove some characters
        int index = songTitle.indexOf("-");
        if (index != -1) {
            songTitle = songTitle.substring(0, index);
        }
        index = songTitle.indexOf("[");
        if (index != -1) {
            songTitle = songTitle.substring(0, index);
        }
        if (songTitle.contains("_")) {
            songTitle = songTitle.replace("_", " ");
        }
        return songTitle;
    }
}
