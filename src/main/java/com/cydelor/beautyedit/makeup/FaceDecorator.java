/*
 * Wraps one native makeup engine instance, identified by a long handle that the constructor
 * creates from a source bitmap. Callers locate the face with findFaceRect or supply it with
 * updateFace, choose intensities with applyFeature or applyStyle, and then render into a bitmap
 * with applyEffect. Handle, image size and application context are shared state passed to the
 * native calls. After release the handle is 0, so each asserting method fails until a new instance
 * is made.
 */
package com.cydelor.beautyedit.makeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.advanceditor.editbase.util.EditCache;
import com.cydelor.beautyedit.bean.FaceInfo;
import com.cydelor.beautyedit.bean.FeatureInfo;
import com.cydelor.beautyedit.bean.StyleInfo;

public class FaceDecorator {
    /**
     * 0 means no engine or already released; every public method except release asserts it is
     * non-zero.
     */
    private long nativeHandle = 0;

    /**
     * Captured in the constructor and used by updateFace to clamp the face rectangle to 0..width-1
     * and 0..height-1.
     */
    private int imageWidth = 0, imageHeight = 0;
    private Context context = null;

    /**
     * Sets intensity 0 for modes 0 through 12, so levels left over from an earlier feature or
     * style do not carry into the next one.
     */
    public void resetLevels() {
        EditCache.assertTrue(nativeHandle != 0);

        // reset all features
        for (int mode = 0; mode < 13; mode++) {
            setLevel(nativeHandle, mode, 0);
        }
    }


    /**
     * Zeroing the handle after uninit makes a second call, including the one from finalize, do
     * nothing instead of freeing twice.
     */
    public void release() {
        if (nativeHandle != 0) {
            uninit(nativeHandle);
            nativeHandle = 0;
        }
    }

    private static native long init(Bitmap bitmap);

    private static native void uninit(long handle);

    /**
     * Writes the detected rectangle into face and returns a count; findFaceRect treats zero or
     * less as no face.
     */
    private static native int detectFace(Context ctx, long handle, Rect face);

    private static native void makeEffect(Context ctx, long handle, Bitmap bitmap);

    /**
     * landmarks may be null, which updateFace passes whenever it rejects the eye and mouth points.
     */
    private static native void setFace(Context ctx, long handle, Rect face, int[] landmarks);

    private static native void updateImage(long handle, Bitmap bitmap);

    private static native void setLevel(long handle, int mode, int intensity);

    static {
        // Runs once when the class is initialised, so both libraries are loaded before any native
        // method here is called.
        System.loadLibrary("makeupengine2");
        System.loadLibrary("FacialOutline");
    }

    /**
     * Creates a native decorator instance for the given image.
     *
     * @param bitmap the source image bitmap.
     */
    public FaceDecorator(Bitmap bitmap) {
        nativeHandle = init(bitmap);
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();

        // This context is handed to the detection, effect and setFace native calls.
        context = AppConfig.getInstance().appContext;
    }

    /**
     * Find face position
     *
     * @return A rectangle whose corners are at the location of face, return
     * null if no face found.
     */
    public Rect findFaceRect() {
        EditCache.assertTrue(nativeHandle != 0);
        EditCache.assertTrue(null != context);

        // Filled in by detectFace; its contents are meaningless when the count is not positive.
        Rect face = new Rect();
        int nFaces = detectFace(context, nativeHandle, face);
        if (nFaces <= 0) {
            return null;
        }

        return face;
    }

    public void applyEffect(Bitmap bitmap) {
        EditCache.assertTrue(nativeHandle != 0);
        makeEffect(context, nativeHandle, bitmap);
    }

    public void updateFace(FaceInfo faceInfo) {
        EditCache.assertTrue(nativeHandle != 0);

        final Rect eye1Rect = faceInfo.eye1;
        final Rect eye2Rect = faceInfo.eye2;
        final Rect mouseRect = faceInfo.mouth;
        final Rect face = faceInfo.face;

        // Minimum spacing in pixels between landmarks and minimum face size.
        final int RATIO = 10;
        // Layout is eye1 x, eye1 y, eye2 x, eye2 y, mouth x, mouth y.
        int[] landmarks = new int[]{eye1Rect.centerX(), eye1Rect.centerY(),
                eye2Rect.centerX(), eye2Rect.centerY(), mouseRect.centerX(),
                mouseRect.centerY()};
        // Landmarks are dropped unless eye2 is at least 10 right of eye1 and the mouth at least 10
        // below both eyes; eye x centres 100 and 105 differ by 5, so setFace gets null.
        if (landmarks[2] - landmarks[0] < RATIO || landmarks[5] - landmarks[1] < RATIO
                || landmarks[5] - landmarks[3] < RATIO)
            landmarks = null;

        // A face narrower than 10 is widened by 10 on each side, so left 50 and right 55 become 40
        // and 65, and the landmarks are dropped.
        if (face.width() < RATIO) {
            face.left = face.left - 10;
            face.right = face.right + 10;
            landmarks = null;
        }

        if (face.height() < RATIO) {
            face.top = face.top - 10;
            face.bottom = face.bottom + 10;
            landmarks = null;
        }

        // Clamping comes after widening, so a face at left 5 widened to -5 ends at 0. These writes
        // change faceInfo.face itself.
        face.left = Math.max(face.left, 0);
        face.right = Math.min(face.right, imageWidth - 1);
        face.top = Math.max(face.top, 0);
        face.bottom = Math.min(face.bottom, imageHeight - 1);

        setFace(context, nativeHandle, face, landmarks);
    }

    public void setImage(Bitmap bitmap) {
        EditCache.assertTrue(nativeHandle != 0);
        updateImage(nativeHandle, bitmap);
    }

    public void applyFeature(FeatureInfo featureInfo) {
        EditCache.assertTrue(nativeHandle != 0);

        // Resetting first leaves only this feature's mode non-zero among modes 0 to 12.
        resetLevels();

        setLevel(nativeHandle, featureInfo.mode, featureInfo.intensity);
    }

    public void applyStyle(StyleInfo styleInfo) {
        EditCache.assertTrue(nativeHandle != 0);

        resetLevels();

        // Levels are set in list order after the reset, so a mode listed twice keeps its later
        // intensity.
        for (FeatureInfo item : styleInfo.mFeaturelist) {
            setLevel(nativeHandle, item.mode, item.intensity);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees the native instance if the caller never called release.
        release();
        super.finalize();
    }
}
