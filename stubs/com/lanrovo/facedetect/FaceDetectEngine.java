// Stand-in for the native face detection engine (com.lanrovo.facedetect.FaceDetectEngine). It hands
// detection to the platform's face detector (android.media.FaceDetector) and gives each face found
// as four rect values (left, top, right, bottom) around its eyes' midpoint.
package com.lanrovo.facedetect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;

public class FaceDetectEngine {
    /** Detected faces: four rect values per face. */
    public static class Result {
        public float[] faceData = new float[0];
        public float[] faces = new float[0];
        public int faceCount;
        public int count;
    }

    private static final int MAX_FACES = 4;
    private static final FaceDetectEngine INSTANCE = new FaceDetectEngine();

    public static FaceDetectEngine getInstance() {
        return INSTANCE;
    }

    public static Result detect(Context context, Bitmap bitmap) {
        Result result = new Result();
        // The platform detector needs RGB_565 and an even width.
        int width = bitmap == null ? 0 : bitmap.getWidth() - bitmap.getWidth() % 2;
        if (width < 2 || bitmap.getHeight() < 2) return result;
        Bitmap source = Bitmap.createBitmap(bitmap, 0, 0, width, bitmap.getHeight()).copy(Bitmap.Config.RGB_565, false);
        FaceDetector.Face[] found = new FaceDetector.Face[MAX_FACES];
        int count = new FaceDetector(width, source.getHeight(), MAX_FACES).findFaces(source, found);
        source.recycle();
        float[] rects = new float[count * 4];
        PointF mid = new PointF();
        for (int i = 0; i < count; i++) {
            if (found[i] == null) continue;
            found[i].getMidPoint(mid);
            float d = found[i].eyesDistance();
            rects[i * 4] = mid.x - d;
            rects[i * 4 + 1] = mid.y - d;
            rects[i * 4 + 2] = mid.x + d;
            rects[i * 4 + 3] = mid.y + 1.5f * d;
        }
        result.faceData = rects;
        result.faces = rects;
        result.faceCount = count;
        result.count = count;
        return result;
    }
}
