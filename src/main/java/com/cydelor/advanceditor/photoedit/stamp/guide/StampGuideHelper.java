package com.cydelor.advanceditor.photoedit.stamp.guide;

public class StampGuideHelper {
    public void hide() { }
    public void show() { }
}
