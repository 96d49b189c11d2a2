/*
 * Wraps a native hair segmentation library behind a process-wide instance. Each detectHairMask
 * call runs the native tracker on a frame and copies back a mask and a four-float hair rectangle.
 * The native handle is created lazily on the first detection and freed in finalize. The mask array
 * and hairRect are reused across calls, so callers read them before the next frame and use
 * getMaskWidth2 and getMaskHeight2 for the valid size.
 */
package com.cydelor.rttracker;

import android.content.Context;
import android.graphics.Rect;

import com.cydelor.common.utils.DebugAssert;

public class HairTracker {

    private static volatile HairTracker instance = null;

    private long nativeHandle = 0;
    /**
     * Stays -1 until set; at native init, any value other than 0 turns deflicker on.
     */
    private int deflickerMode = -1;


    private byte[] maskBuffer = null;
    private int maskWidth = 0;
    private int maskHeight = 0;
    private float[] hairRect = new float[4];
    private Rect lastRect;

    static {
        System.loadLibrary("HairTracker");
    }

    public static synchronized HairTracker getInstance() {
        if (instance == null) {
            synchronized (HairTracker.class) {
                if (instance == null) {
                    instance = new HairTracker();
                }
            }
        }
        return instance;
    }

    public float[] getHairRect2() {
        return hairRect;
    }

    /**
     * Before the first detection, only the mode is stored. Values other than 0 or 1 hit
     * DebugAssert and leave the native setting unchanged, though the stored value still selects
     * the rotated tracking path.
     */
    public void setDeflickerMode(int mode) {
        this.deflickerMode = mode;
        if(nativeHandle == 0) return;

        if (mode == 0) {
            setDeflicker(nativeHandle, false);
        } else if (mode == 1){
            setDeflicker(nativeHandle, true);
        } else {
            DebugAssert.assertTrue(false);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (0 != nativeHandle) {
            uninit(nativeHandle);
        }
    }

    public byte[] detectHairMask(Context context, byte[] data, int width, int height, boolean front, int degree, Rect rect){
        if (nativeHandle == 0) {
            nativeHandle = init(context);
            setDeflicker(nativeHandle, this.deflickerMode != 0);
        }

        // Once a mask exists, a null rect clears the previous result instead of tracking; before
        // that, a null rect goes to the native tracker.
        if(rect == null && maskBuffer != null) {
            return clearResult();
        }

        lastRect = rect;

        // Mode 0 tracks with no rotation. Otherwise the frame degree is passed, with orientation
        // 270 for the front camera and 90 for the back.
        if (deflickerMode == 0){
            track(nativeHandle, data, width, height, rect,0, 0, false);
        } else {
            track(nativeHandle, data, width, height, rect,degree, front ? 270 : 90, front);
        }

        maskWidth = getMaskWidth(nativeHandle);
        maskHeight = getMaskHeight(nativeHandle);
        getHairRect(nativeHandle, this.hairRect);

        int len = maskWidth * maskHeight;
        // The buffer only grows, so it can be longer than width times height. After a 256x256
        // mask, a 128x128 mask fills only the first 16384 bytes.
        if (this.maskBuffer == null || this.maskBuffer.length < len){
            this.maskBuffer = new byte[len];
        }
        getFaceMask(nativeHandle, this.maskBuffer);
        return this.maskBuffer;
    }

    private byte[] clearResult (){

        // Zeroes only the bytes the last mask used and returns the same buffer.
        int len = maskWidth * maskHeight;
        for (int i = 0; i < len; i++) {
            maskBuffer[i] = 0;
        }

        for (int i = 0; i < hairRect.length; i++) {
            hairRect[i] = 0;
        }
        return maskBuffer;
    }

    public int getMaskWidth2() {
        return maskWidth;
    }

    public int getMaskHeight2() {
        return maskHeight;
    }



    private static native long init(Context context);

    private static native void uninit(long handle);

    private static native void track(long handle, byte[] data, int width, int height, Rect rect, int degree, int orient, boolean front);

    private static native int getMaskWidth(long handle);

    private static native int getMaskHeight(long handle);

    private static native void getFaceMask(long handle, byte[] mask);

    private static native void getHairRect(long handle, float[] rect);

    private static native void setDeflicker(long handle, boolean mode);

}
