package com.cydelor.advanceditor.photoedit.frame;

public class FrameGroup {
    public Frame getFrame() { return null; }
}
