/*
 * Turns a length in whole seconds into an mm:ss string with each part padded to two digits;
 * lengths of a day or more show as 00:00.
 */
package com.lorberen.musicplayer.util;

/**
 * Utility class to calculate song duration.
 */
class SongDurationUtil {
    
    String calculateDuration(int duration){
        
        int min = duration / 60;
        // Same as duration % 60; for 125 seconds this gives min 2 and sec 5, so the result is
        // 02:05.
        int sec = duration - ((duration / 60) * 60);

        // 1440 minutes is 24 hours, so 86400 seconds or more gives 00:00.
        if (min >= 1440){
            min = 0;
            sec = 0;
        }
        String minutes = Integer.toString(min);
        String seconds = Integer.toString(sec);

        if (minutes.equals("0")) {
            minutes = "00";
        } else if (min < 10) {
            minutes = "0" + min;
        } else {
            minutes = String.valueOf(min);
        }

        if (seconds.equals("0")){
            seconds = "00";
        } else if (sec < 10){
            seconds = "0" + sec;
        } else {
            seconds = String.valueOf(sec);
        }
        return minutes + ":" + seconds;
    }
}
