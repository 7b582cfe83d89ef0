/*
 * Stores app settings in one private SharedPreferences file: boolean flags and int values, each
 * under its own key. Each setter writes one key and commits it with apply(). Each getter reads the
 * key back with a fixed default. No call order is needed, and a getter called before its setter
 * returns that default.
 */
package com.lorberen.musicplayer.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsUtil {
    /**
     * Every accessor uses this to open the preferences file.
     */
    private final Context context;
    /**
     * Each accessor reassigns this before using it, so it only holds the handle from the most
     * recent call.
     */
    private SharedPreferences prefs;
    /**
     * Name of the single preferences file that holds all the keys below.
     */
    private static final String STORAGE_SETTINGS = "com.lorberen.musicplayer.util.STORAGE_SETTINGS";
    private static final String ALBUM_STYLE = "com.lorberen.musicplayer.util.ALBUM_STYLE";
    private static final String ARTIST_STYLE = "com.lorberen.musicplayer.util.ARTIST_STYLE";
    private static final String GENRE_STYLE = "com.lorberen.musicplayer.util.GENRE_STYLE";
    private static final String RATINGS = "com.lorberen.musicplayer.util.RATINGS";
    private static final String ROTATE_STYLE = "com.lorberen.musicplayer.util.ROTATE_STYLE";
    private static final String APP_OPEN_COUNT = "com.lorberen.musicplayer.util.APP_OPEN_COUNT";
    private static final String HOME_TAB_ID = "com.lorberen.musicplayer.util.HOME_TAB_ID";
    private static final String APP_VERSION = "com.lorberen.musicplayer.util.APP_VERSION";

    /**
     * Does no I/O; the preferences file is opened again on each accessor call.
     */
    public SettingsUtil(Context context){
        this.context = context;
    }
    
    public void setAlbumGrid(boolean value){
        // apply() updates the in-memory copy at once and writes to disk in the background, so an
        // isAlbumGrid call right after this already sees the new value.
        prefs = context.getSharedPreferences(STORAGE_SETTINGS,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ALBUM_STYLE,value);
        editor.apply();
    }
    
    public boolean isAlbumGrid(){
        prefs = context.getSharedPreferences(STORAGE_SETTINGS, Context.MODE_PRIVATE);
        // Returns true when the key has never been written.
        return prefs.getBoolean(ALBUM_STYLE, true);
        
    }
    
    public void setArtistGrid(boolean value){
        prefs = context.getSharedPreferences(STORAGE_SETTINGS,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ARTIST_STYLE,value);
        editor.apply();
    }
    
    public boolean isArtistGrid(){
        prefs = context.getSharedPreferences(STORAGE_SETTINGS, Context.MODE_PRIVATE);
        // Unlike the album and genre flags, this one returns false when unset.
        return prefs.getBoolean(ARTIST_STYLE, false);
        
    }
    
    public void setGenreGrid(boolean value){
        prefs = context.getSharedPreferences(STORAGE_SETTINGS,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(GENRE_STYLE,value);
        editor.apply();
    }
    
    public boolean isGenreGrid(){
        prefs = context.getSharedPreferences(STORAGE_SETTINGS,Context.MODE_PRIVATE);
        return prefs.getBoolean(GENRE_STYLE, true);
        
    }
    
    public void setRotateDisk(boolean value){
        prefs = context.getSharedPreferences(STORAGE_SETTINGS,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ROTATE_STYLE,value);
        editor.apply();
    }
    
    public boolean isRotateDisk(){
        prefs = context.getSharedPreferences(STORAGE_SETTINGS,Context.MODE_PRIVATE);
        // Returns true when the key has never been written.
        return prefs.getBoolean(ROTATE_STYLE, true);
    }
    
    public void setRated(boolean value){
        prefs = context.getSharedPreferences(STORAGE_SETTINGS,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(RATINGS,value);
        editor.apply();
    }
    
    public boolean isRated(){
        prefs = context.getSharedPreferences(STORAGE_SETTINGS,Context.MODE_PRIVATE);
        // Returns false until setRated has stored a value.
        return prefs.getBoolean(RATINGS, false);
    }
    
    /**
     * Stores the count exactly as given; nothing in this class increments it.
     */
    public void setAppOpenCount(int count){
        prefs = context.getSharedPreferences(STORAGE_SETTINGS,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(APP_OPEN_COUNT,count);
        editor.apply();
    }
    
    public int getAppOpenCount(){
        prefs = context.getSharedPreferences(STORAGE_SETTINGS,Context.MODE_PRIVATE);
        // Returns 0 before the first setAppOpenCount call.
        return prefs.getInt(APP_OPEN_COUNT, 0);
    }
    
    public void setHomeTabId(int id){
        prefs = context.getSharedPreferences(STORAGE_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(HOME_TAB_ID,id);
        editor.apply();
    }
    
    public int getHomeTabId(){
        prefs = context.getSharedPreferences(STORAGE_SETTINGS,Context.MODE_PRIVATE);
        // Returns 2 when no tab id has been saved.
        return prefs.getInt(HOME_TAB_ID, 2);
    }
    
    public void setAppVersion(int value){
        prefs = context.getSharedPreferences(STORAGE_SETTINGS,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(APP_VERSION,value);
        editor.apply();
    }
    
    public int getAppVersion(){
        prefs = context.getSharedPreferences(STORAGE_SETTINGS,Context.MODE_PRIVATE);
        // Returns 9 when no value has been saved.
        return prefs.getInt(APP_VERSION, 9);
    }
}
