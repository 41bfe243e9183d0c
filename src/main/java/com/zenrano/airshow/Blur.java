/*
 * Returns a blurred copy of a bitmap using RenderScript's intrinsic Gaussian blur, leaving the
 * source bitmap unchanged.
 */
package com.zenrano.airshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class Blur {
    private static final String TAG = "Blur";

    public static Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
        // The blurred pixels go into this mutable copy, so the caller's bitmap is only read.
        Bitmap bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);

        final RenderScript rs = RenderScript.create(context);
        final Allocation input = Allocation.createFromBitmap(rs, sentBitmap, Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_SCRIPT);
        final Allocation output = Allocation.createTyped(rs, input.getType());
        // U8_4 means four 8-bit channels per pixel, which matches ARGB_8888 bitmaps.
        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // The intrinsic accepts radii greater than 0 and up to 25; other values make setRadius
        // throw.
        script.setRadius(radius /* e.g. 3.f */);
        script.setInput(input);
        script.forEach(output);
        output.copyTo(bitmap);
        // Each call makes its own RenderScript context; it and its objects are released here.
        script.destroy();
        output.destroy();
        input.destroy();
        rs.destroy();

        return bitmap;
    }


}
