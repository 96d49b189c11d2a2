package com.cydelor.advanceditor.editbase.stamp;

import android.graphics.Bitmap;

public class Stamp {
    public Bitmap createStamp() { return null; }
}
