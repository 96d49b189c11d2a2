/*
 * Drives a native makeup engine through a handle made from a bitmap, with its own set of native
 * methods. Faces are only detected here; onFaceChanged and attachFace pass nothing to the engine.
 * Callers pick levels with applyFeature or applyStyle, swap the frame with setImage, and render
 * with applyEffect. After release the handle is 0 and the asserting methods fail.
 */
package com.cydelor.beautyedit.makeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.beautyedit.bean.FaceInfo;
import com.cydelor.beautyedit.bean.FeatureInfo;
import com.cydelor.beautyedit.bean.StyleInfo;
import com.cydelor.mediabridgelib.util.CommonUtil;

public class RtFaceDecorator {
    private static final String TAG = "RtFaceDecorator";
    /**
     * 0 means no engine or released.
     */
    private long nativeHandle = 0;

    private Context context = null;

    /**
     * The bitmap is logged, then used to create the engine; its size is read into locals only.
     */
    public RtFaceDecorator(Bitmap bitmap) {
        Log.d(TAG, "Track done for " + bitmap);
        nativeHandle = init(bitmap);

        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        context = AppConfig.getInstance().appContext;
    }

    /**
     * Zeroes modes 0 to 12 so previous levels do not carry over.
     */
    public void resetLevels() {
        CommonUtil.Assert(nativeHandle != 0);

        // reset all features
        for (int mode = 0; mode < 13; mode++) {
            setLevel(nativeHandle, mode, 0);
        }
    }

    /**
     * Zeroing after unInit makes repeated calls, including from finalize, harmless.
     */
    public void release() {
        if (nativeHandle != 0) {
            unInit(nativeHandle);
            nativeHandle = 0;
        }
    }

    /**
     * Find face position
     *
     * @return A rectangle whose corners are at the location of face, return
     * null if no face found.
     */
    public Rect findFaceRect() {
        // Filled by detectFace; the logged count decides whether it is returned or null.
        Rect face = new Rect();
        int nFaces = detectFace(context, nativeHandle, face);
        Log.d(TAG, "Detect face done. count=" + nFaces);
        if (nFaces <= 0) {
            return null;
        }

        return face;
    }

    public void applyEffect(Bitmap bitmap) {
        CommonUtil.Assert(nativeHandle != 0);
        makeEffect(context, nativeHandle, bitmap);
    }

    /**
     * Only logs; no face data reaches the native engine.
     */
    public void onFaceChanged(FaceInfo faceInfo) {
        Log.d(TAG, "setFace. do nothing!");
    }

    /**
     * Static and empty, so calling it changes nothing.
     */
    public static void attachFace(Bitmap bitmap, FaceInfo faceInfo) {
        // No-op.
    }

    public void applyFeature(FeatureInfo featureInfo) {
        CommonUtil.Assert(nativeHandle != 0);

        // After the reset only this feature's mode remains non-zero.
        resetLevels();
        setLevel(nativeHandle, featureInfo.mode, featureInfo.intensity);
    }

    public void applyStyle(StyleInfo styleInfo) {
        CommonUtil.Assert(nativeHandle != 0);

        resetLevels();

        // Applied in list order, so a repeated mode keeps its last intensity.
        for (FeatureInfo item : styleInfo.mFeaturelist) {
            setLevel(nativeHandle, item.mode, item.intensity);
        }
    }

    public void setImage(Bitmap bitmap) {
        CommonUtil.Assert(nativeHandle != 0);
        // Logs whether the bitmap is recycled before handing it to the engine.
        Log.d(TAG, "Track done for " + bitmap + ", recycled=" + bitmap.isRecycled());
        updateImage(nativeHandle, bitmap);
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees the native instance if release was never called.
        release();
        super.finalize();
    }

    private static native long init(Bitmap bitmap);

    private static native void unInit(long handle);

    private static native int detectFace(Context ctx, long handle, Rect face);

    private static native void makeEffect(Context ctx, long handle, Bitmap bitmap);

    private static native void updateImage(long handle, Bitmap bitmap);

    private static native void setLevel(long handle, int mode, int intensity);
}
