package com.cydelor.advanceditor.editbase.engine;

import android.graphics.Bitmap;

public class RtFacialOutlineMakeupEngine {
    public static void restorepng(Bitmap a) { }
}
