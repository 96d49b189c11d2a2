// Stand-in for the native face detection engine (com.lanrovo.facedetect.FaceDetectEngine). It finds
// no faces: detect answers an empty result, which the trackers take as "no face".
package com.lanrovo.facedetect;

import android.content.Context;
import android.graphics.Bitmap;

public class FaceDetectEngine {
    /** Detected faces: four rect values per face. */
    public static class Result {
        public float[] faceData = new float[0];
        public float[] faces = new float[0];
        public int faceCount;
        public int count;
    }

    private static final FaceDetectEngine INSTANCE = new FaceDetectEngine();

    public static FaceDetectEngine getInstance() {
        return INSTANCE;
    }

    public static Result detect(Context context, Bitmap bitmap) {
        return new Result();
    }
}
