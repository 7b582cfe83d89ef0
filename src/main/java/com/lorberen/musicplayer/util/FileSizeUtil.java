/*
 * Turns a byte-count string into a short label: 1572864 gives 1.50MB, 2048 gives 2KB, and anything
 * under 1024 bytes gives 0. A non-numeric string throws NumberFormatException.
 */
package com.lorberen.musicplayer.util;

import java.util.Locale;

class FileSizeUtil {
    String getFileSize(String mSizeString){
        String mSize;
        double mLSize = Double.parseDouble(mSizeString);
        mLSize = mLSize / 1024 / 1024;

        if (mLSize < 1) {
            mLSize *= 1024;
            if (mLSize < 1) {
                mSize = String.format(Locale.getDefault(), "0");
            } else {
                mSize = String.format(Locale.getDefault(), "%.0f", mLSize) + "KB";
            }
        } else {
            mSize = String.format(Locale.getDefault(), "%.2f", mLSize) + "MB";
        }
        return mSize;
    }
}
