package com.cydelor.advanceditor.photoedit.frame;

public class Frame {
    public Object getEnglishName() { return null; }
    public Object getName() { return null; }
    public Object getScaleType() { return null; }
}
