/*
 * Two playback states, playing or paused, with no stopped state.
 */
package com.lorberen.musicplayer.enums;

public enum PlaybackStatus {
    PLAYING,
    PAUSED
}
