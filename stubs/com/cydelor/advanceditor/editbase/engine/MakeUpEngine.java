package com.cydelor.advanceditor.editbase.engine;

import android.graphics.Bitmap;
import android.content.Context;
import com.cydelor.beautyedit.bean.FaceInfo;

public class MakeUpEngine {
    public Object isAvailable() { return null; }
    public int detectFace(Context a, int[] b, int c) { return 0; }
    public void applyLastLut(Bitmap a, Bitmap b) { }
    public void drawFaceEle(Bitmap a, FaceEle b) { }
    public void drawLastFaceEle(Bitmap a, FaceEle b, Bitmap c) { }
    public void getDstBmp(Bitmap a) { }
    public void getOriBmp(Bitmap a) { }
    public void init(Context a, Bitmap b, boolean c) { }
    public void release() { }
    public void setFace(Context a, FaceInfo b) { }
    public void setFaceCount(Context a, int b) { }
    public void setFirstLut(Context a, Bitmap b) { }
    public void setLastLut(Bitmap a) { }
}
