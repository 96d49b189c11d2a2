// Stand-in for the native face and hair tracker (com.cydelor.rttracker.FaceTracker). Without
// detected faces it tracks none; it finds no hair. On a still picture it reports the media bridge
// detector's face rectangles and no landmarks.
package com.cydelor.rttracker;

import android.content.Context;

public class FaceTracker {
    protected int maxFaceCount = 1;
    protected boolean enabled;
    protected int faceCount;

    private float[] rects = new float[0];

    public FaceTracker(Context context) {
    }

    public FaceTracker(Context context, boolean picture) {
    }

    public void setVideoMode(boolean video) {}
    public void setRotation(int rotation) {}
    public void setDetectLevel(int level) {}
    public void setPrecisionType(com.cydelor.mediabridgelib.detect.PrecisionType type) {}
    public void setSmoothEnabled(boolean enabled) {}

    /** Tracks the faces of a still picture with the media bridge face detector. */
    public void detect(android.graphics.Bitmap bitmap) {
        java.util.List<android.graphics.Rect> faces = com.cydelor.mediabridgelib.MediaBridgeSDK.detectFaces(bitmap);
        faceCount = Math.min(faces.size(), maxFaceCount);
        rects = new float[faceCount * 4];
        for (int i = 0; i < faceCount; i++) {
            android.graphics.Rect r = faces.get(i);
            rects[i * 4] = r.left;
            rects[i * 4 + 1] = r.top;
            rects[i * 4 + 2] = r.right;
            rects[i * 4 + 3] = r.bottom;
        }
    }

    public int getFaceCount() { return faceCount; }
    public float[] getRects() { return rects; }
    public float[] getMarks() { return new float[0]; }
    public float[] getEulers() { return new float[faceCount * 3]; }
    public float[] getVisibles() { return new float[0]; }
    public float[] getExtraMarks() { return new float[0]; }
    public int getExtraMarkCount() { return 0; }
    public float[] getExtraVisibles() { return new float[0]; }
    public float[] getTransforms() { return new float[0]; }
    public float[] getExpressions() { return new float[0]; }

    public void setMode(int mode) {}
    public void setDetectMode(int mode) {}
    public void setFormat(int format) {}
    public void setLevel(int level) {}
    public void setMaxFaceCount(int count) { maxFaceCount = count; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setTrackEnabled(boolean enabled) { this.enabled = enabled; }

    public void setFaceDetectResult(float[] faces, int count) { faceCount = Math.min(count, maxFaceCount); }
    public void setDetectResult(float[] faces, int count) { setFaceDetectResult(faces, count); }
    public void setFaceInfo(float[] faces, int count) { setFaceDetectResult(faces, count); }

    public RTResultFace trackFace(Object source) {
        RTResultFace result = new RTResultFace();
        if (source instanceof SourceImage) { result.width = ((SourceImage) source).width; result.height = ((SourceImage) source).height; }
        if (source instanceof RTSource) { result.width = ((RTSource) source).width; result.height = ((RTSource) source).height; }
        if (source instanceof RtSource) { result.width = ((RtSource) source).width; result.height = ((RtSource) source).height; }
        return result;
    }

    public RtResultHair trackHair(Object source) {
        return null;
    }

    public void destroy() {}
    public void release() {}
}
