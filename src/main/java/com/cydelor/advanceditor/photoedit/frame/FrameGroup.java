package com.cydelor.advanceditor.photoedit.frame;

/** One entry of the frame list, with the frame it applies. */
public class FrameGroup {
    private final Frame frame;
    private final int color;

    public FrameGroup(Frame frame, int color) {
        this.frame = frame;
        this.color = color;
    }

    public Frame getFrame() {
        return frame;
    }

    /** The colour the list shows for this entry. */
    public int getColor() {
        return color;
    }
}
