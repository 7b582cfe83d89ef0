/*
 * Shrinks a bitmap by a scale factor and blurs the smaller copy with the RenderScript intrinsic
 * Gaussian blur. It returns a new bitmap at the reduced size, and callers who want the full size
 * must scale it back up.
 */
package com.lorberen.musicplayer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurBuilderUtil {
    public static Bitmap blur(Context context, Bitmap image, float scaleFactor, float radius) {

        // Example: a 1000×600 image at scaleFactor 0.25 becomes 250×150, so the blur touches a
        // sixteenth of the pixels. A factor that rounds either side to 0 makes createScaledBitmap
        // throw.
        int scaleWidth = Math.round(image.getWidth() * scaleFactor);
        int scaleHeight = Math.round(image.getHeight() * scaleFactor);
        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, scaleWidth, scaleHeight, false);
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        intrinsicBlur.setRadius(radius);
        intrinsicBlur.setInput(tmpIn);
        intrinsicBlur.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        // Each call makes its own RenderScript context, so its native parts are freed here.
        tmpIn.destroy();
        tmpOut.destroy();
        intrinsicBlur.destroy();
        rs.destroy();

        return outputBitmap;
    }
}
