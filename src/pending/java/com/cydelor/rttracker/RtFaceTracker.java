/*
 * Wraps a native face tracker, one native handle per process-wide instance. The handle is created
 * in the constructor with fixed settings taken from DetectUtils. Every public call checks the
 * handle first and returns -1 or does nothing when it is 0. release and reinit let callers free
 * and recreate the handle; after release, trackFaces returns -1 until reinit runs.
 */
package com.cydelor.rttracker;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.cydelor.mediabridgelib.detect.DetectUtils;

public class RtFaceTracker {

    /**
     * Input pixel formats; getValue gives the integer code (NV21 1, BGR 2, GRAY 3) that trackFaces
     * passes to native track.
     */
    public enum RTDataType {
        NV21(1), BGR(2), GRAY(3);
        private final int miValue;
        private RTDataType(int iValue) {
            miValue = iValue;
        }
        public int getValue() {
            return miValue;
        }
    }


    /**
     * 单例
     */
    private static RtFaceTracker instance = null;

    private long nativeHandle =  0;

    static {
        System.loadLibrary("RtFacialOutline");
        System.loadLibrary("RtTracker");
    }

    private RtFaceTracker(Context context) {
        initTracker(context);
    }

    /**
     * The context is used only on the first call, when the instance and its native handle are
     * created; later calls ignore it.
     */
    public static synchronized RtFaceTracker getInstance(Context context) {
        if (instance == null) {
            synchronized (RtFaceTracker.class) {
                if (instance == null) {
                    instance = new RtFaceTracker(context);
                }
            }
        }
        return instance;
    }

    private void initTracker(Context context) {
        // Passes 3 as maxTrackFaceCount, 24 as alignShapeOption and 3 as wssFacemaskWidth,
        // following the native signature's parameter names.
        nativeHandle = init(context, DetectUtils.mPrintTimeLog, 3, 24, 3, DetectUtils.USYS_FACE_DETECT, DetectUtils.mPrecisionLevel, DetectUtils.ENABLE_IRIS);
    }

    public void reinit(Context context) {
        // release runs first so the old handle is freed before init overwrites nativeHandle.
        release();
        initTracker(context);
    }

    /**
     * rtFace初始化
     */
    private native long init(Context context, boolean printLog, int maxTrackFaceCount, int alignShapeOption, int wssFacemaskWidth, boolean useSysFaceTrack, int mPrecisionLevel, boolean enableIris);

    /**
     * 重置
     * @return -1 if the tracker is not initialized
     */
    public int resetTracker() {
        if (nativeHandle != 0) {
            return reset(nativeHandle);
        }
        return -1;
    }

    public void setStabilityLevel(long bStabilityLevel) {
        if (nativeHandle != 0) {
            if (DetectUtils.mPrintTimeLog)
                Log.e("JNI_Tracker", "setStability " + bStabilityLevel);

            setStability(nativeHandle, bStabilityLevel);
        }
    }

    public void setTrackingMode(boolean lockFov) {
        // Unlike setStabilityLevel, this log line is written even when there is no handle.
        if (DetectUtils.mPrintTimeLog)
            Log.e("JNI_Tracker", "setTrackMode " + lockFov);

        if ( nativeHandle != 0) {
            setTrackMode(nativeHandle, lockFov);
        }
    }

    private native int reset(long handle);

    private native int setStability(long handle, long bStabilityLevel);

    private native int setTrackMode(long handle, boolean lockFov);
    /**
     * 面部人脸地址追踪
     * @param arrImgData  输入图像数据
     * @param imgWidth  输入图像宽度
     * @param imgHeight 输入图像高度
     * @param rtDataType 输入图像数据类型
     * @param intputFaceRects  输入待追踪人脸位置
     * @param NumIntputFaceRects  输入待追踪人脸个数
     */
    private native int track(long handle, byte[] arrImgData, int imgWidth, int imgHeight, int rtDataType, int numQuatCorner, Rect[] intputFaceRects, int NumIntputFaceRects, float[][] outputPoints1, float[][] outputPoints2, float[][] outputPoints3, float[][] outputPoints4, float[][] outputPoints5, boolean frontCamera,  float[][] outputEyeParts);

    /**
     * 释放资源
     */
    public void release() {
        // Does nothing without a handle. nativeHandle is cleared after unInit.
        if (nativeHandle != 0) {
            unInit(nativeHandle);
            nativeHandle = 0;
        }
    }

    /**
     * 反初始化
     */
    private native void unInit(long handle);

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // Goes through release, so a tracker that was already released is not passed to unInit
        // again.
        release();
    }

    public int trackFaces(byte[] arrImgData, int imgWidth, int imgHeight, RTDataType dataType, int numQuatCorner, Rect[] inputFaceRects, int inputFaceCount, float[][] outputPoints1, float[][] outputPoints2, float[][] outputPoints3, float[][] outputPoints4, float[][] outputPoints5, boolean frontCamera, float[][] outputEyeParts) {
        int rstCode = -1;
        // The caller's input and output arrays are handed to native track unchanged. Without a
        // handle, nothing is called and -1 is returned.
        if (0 != nativeHandle) {
            rstCode = track(nativeHandle, arrImgData, imgWidth, imgHeight, dataType.getValue(), numQuatCorner, inputFaceRects, inputFaceCount, outputPoints1, outputPoints2, outputPoints3, outputPoints4, outputPoints5, frontCamera, outputEyeParts);
        }
        return rstCode;
    }
}
