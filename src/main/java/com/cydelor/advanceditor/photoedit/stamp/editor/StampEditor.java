package com.cydelor.advanceditor.photoedit.stamp.editor;

import android.graphics.Bitmap;
import com.cydelor.advanceditor.photoedit.stamp.model.StampResource;

public class StampEditor {
    public Object addStamp(Bitmap a) { return null; }
    public Object addTimeStamp(StampResource a) { return null; }
    public Object getEditData() { return null; }
    public Object getEditInfo() { return null; }
    public Object getPreviewSize() { return null; }
    public Object getResult() { return null; }
    public Object getStampCount() { return null; }
    public boolean hasSelection() { return false; }
    public int indexOf(StampResource a) { return 0; }
    public void clearSelection() { }
    public void setControlsVisible(boolean a) { }
    public void showOriginal(boolean a) { }
}
