// Stand-in for the native face and hair tracker (com.cydelor.rttracker.FaceTracker). Without
// detected faces it tracks none; it finds no hair.
package com.cydelor.rttracker;

import android.content.Context;

public class FaceTracker {
    protected int maxFaceCount = 1;
    protected boolean enabled;
    protected int faceCount;

    public FaceTracker(Context context) {
    }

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
