package com.cydelor.advanceditor.photoedit.frame;

public class FrameAdapter {
    public Object getItemCount() { return null; }
}
