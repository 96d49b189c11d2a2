/*
 * Decodes encoded image bytes into an ARGB_8888 Bitmap through two native functions, reached
 * through a lazily created singleton whose constructor loads the native library. Decoding first
 * asks native code for the image size, then allocates a bitmap of that size and has native code
 * fill it.
 */
package com.cydelor.advanceditor.editbase.util;

import android.graphics.Bitmap;

public class WebPDecoder {
    private static WebPDecoder instance;

    private WebPDecoder() {
        System.loadLibrary("adedit_webp_evme");
    }

    
    /**
     * The instance is created on the first call, and the lock is taken only while the instance is
     * still null, so later calls return the stored instance directly.
     */
    public static WebPDecoder getInstance() {
        if (instance == null) {
            synchronized (WebPDecoder.class) {
                if (instance == null) {
                    instance = new WebPDecoder();
                }
            }
        }
        return instance;
    }
    

    // Reads the image size natively, then decodes into an ARGB_8888 bitmap.
    // Returns null when the reported size is not positive.
    private Bitmap decodeBitmap(byte[] encodedData, int outputWidth, int outputHeight) {
        int[] outputWidthArr = new int[] {outputWidth};
        int[] outputHeightArr = new int[] {outputHeight};
        webpGetInfo(encodedData, encodedData.length, outputWidthArr, outputHeightArr);

        // If the native size query leaves either size at 0 (the value decode passes in), no bitmap
        // is allocated and null is returned.
        if (outputWidthArr[0] > 0 && outputHeightArr[0] > 0) {
            Bitmap bitmap = Bitmap.createBitmap(outputWidthArr[0], outputHeightArr[0],
                    Bitmap.Config.ARGB_8888);
            decodeRGBAnative(bitmap, encodedData, encodedData.length, outputWidthArr,
                    outputHeightArr);
            return bitmap;
        }
        return null;
    }

    public Bitmap decode(byte[] webpData) {
        return decodeBitmap(webpData, 0, 0);
    }

    private native static int decodeRGBAnative(Bitmap bitmap, byte[] encodedData, long encodedSize,
            int[] outputWidth, int[] outputHeight);

    private native static int webpGetInfo(byte[] encodedData, long encodedSize, int[] width,
            int[] height);
}
