package com.melnetor.gles;

import android.graphics.Bitmap;

/** Stand-in for the ShaderUtil class of an outside engine/SDK that is not served: only the members this app calls. */
public class ShaderUtil {
    public static void compressBitmapToJpeg(Bitmap a, String b) { }
}
