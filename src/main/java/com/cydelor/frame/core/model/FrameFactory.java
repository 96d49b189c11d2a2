package com.cydelor.frame.core.model;

import android.content.Context;

import com.cydelor.advanceditor.photoedit.frame.Frame;

/** Builds the colour frame of the frame editor for a colour of the colour bar. */
public class FrameFactory {
    public static Frame createColorFrame(Context context, int colorIndex) {
        return new Frame("color" + colorIndex, "color", "front");
    }
}
