package com.cydelor.editor.crop;

import android.graphics.RectF;

public class CropImageView {
    public RectF getTransformRectF() { return null; }
    public void getParent() { }
    public void setAspectRatio(int a, int b) { }
    public void setFixedAspectRatio(boolean a) { }
    public void setGuidelines(int a) { }
    public void setVisibility(int a) { }
}
