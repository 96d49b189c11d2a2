package com.cydelor.advanceditor.photoedit.blur;

public class BlurMaskViewNew {
    public interface OnTouchUpListener {
    }
    public boolean isBlurEnabled() { return false; }
    public void setBitmapSize(int a, int b) { }
    public void setVisibility(int a) { }
}
