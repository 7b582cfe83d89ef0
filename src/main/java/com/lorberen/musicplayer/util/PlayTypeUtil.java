/*
 * Stores the repeat mode and the shuffle flag in one private shared-preferences file, so both
 * survive restarts; each getter and setter looks the file up again instead of caching it.
 */
package com.lorberen.musicplayer.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PlayTypeUtil {
    private static final String PLAY_TYPE = "com.lorberen.musicplayer.util.PLAY_TYPE";
    private static final String TYPE_REPEAT = "com.lorberen.musicplayer.util.TYPE_REPEAT";
    private static final String TYPE_SHUFFLE = "com.lorberen.musicplayer.util.TYPE_SHUFFLE";
    private final Context context;
    private SharedPreferences preferences;
    public PlayTypeUtil(Context context){
        this.context = context;
    }

    // get and set repeat type
    public void setRepeatType(int type){
        preferences = context.getSharedPreferences(PLAY_TYPE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(TYPE_REPEAT,type);
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a getter called straight after sees the new value.
        editor.apply();
    }

    public int getRepeatType(){
        preferences = context.getSharedPreferences(PLAY_TYPE, Context.MODE_PRIVATE);
        // With no stored value the repeat type reads as 2.
        return preferences.getInt(TYPE_REPEAT, 2);
    }

    //get and set shuffle type
    public void setShuffle(boolean type){
        preferences = context.getSharedPreferences(PLAY_TYPE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(TYPE_SHUFFLE, type);
        editor.apply();
    }

    public Boolean getShuffle(){
        preferences = context.getSharedPreferences(PLAY_TYPE, Context.MODE_PRIVATE);
        // Shuffle reads as off until it has been set.
        return preferences.getBoolean(TYPE_SHUFFLE, false);
    }
}
