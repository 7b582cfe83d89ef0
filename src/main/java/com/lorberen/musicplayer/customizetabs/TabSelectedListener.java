/*
 * Receives a tab row's new checked state together with its adapter position.
 */
package com.lorberen.musicplayer.customizetabs;

interface TabSelectedListener {
    void checkBoxOnCheckedChangeListener(boolean isChecked, int position);
}
