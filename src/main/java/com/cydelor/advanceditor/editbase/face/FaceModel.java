package com.cydelor.advanceditor.editbase.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.cydelor.beautyedit.bean.FaceInfo;
import com.cydelor.mediabridgelib.MediaBridgeSDK;

import java.util.List;

/** The face found in the session picture, by the face detector or placed by hand. */
public class FaceModel {
    private Bitmap bitmap;
    private FaceInfo faceInfo;

    /** Takes the picture and looks for a face in it. */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        faceInfo = detect(bitmap);
    }

    protected FaceInfo detect(Bitmap bitmap) {
        List<Rect> faces = MediaBridgeSDK.detectFaces(bitmap);
        return faces.isEmpty() ? null : FaceInfo.fromFaceRect(faces.get(0));
    }

    public boolean hasBitmap() {
        return bitmap != null && !bitmap.isRecycled();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public FaceInfo getFaceInfo() {
        return faceInfo;
    }

    public void setFaceInfo(FaceInfo faceInfo) {
        this.faceInfo = faceInfo;
    }

    public void release() {
        bitmap = null;
        faceInfo = null;
    }
}
