package com.cydelor.advanceditor.photoedit.font;

import android.content.Context;

public class ColorSeekBar {
    public Object getColorAt(int a) { return null; }
    public Object indexAt(int a) { return null; }
    public Object thumbAt(Context a, int b) { return null; }
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener a) { }
}
