package com.cydelor.beautyedit.makeup;

import android.graphics.Bitmap;
import com.cydelor.beautyedit.bean.FaceInfo;
import com.cydelor.advanceditor.editbase.engine.FacialOutlineMakeupEngine;
import android.graphics.RectF;
import com.cydelor.advanceditor.editbase.engine.RtFacialOutlineMakeupEngine;

public class MakeupEngine {
    public Object imageHeight;
    public Object imageWidth;
    public Object detectFaces(int a) { return null; }
    public RectF getCropRect(boolean a) { return null; }
    public boolean isReady() { return false; }
    public void destroy() { }
    public void reset() { }
    public void setBitmap(Bitmap a, Class b) { }
    public void setBitmap(Bitmap a, Class<FacialOutlineMakeupEngine> b) { }
    public void setBitmap(Bitmap a, Class<RtFacialOutlineMakeupEngine> b) { }
    public void setFaceInfo(FaceInfo a) { }
}
