package com.cydelor.advanceditor.photoedit.stamp;

import com.cydelor.advanceditor.photoedit.view.EditorViewStamp;
import com.cydelor.advanceditor.photoedit.edit.stamp.StampResourceProvider;

public interface StampAdapter {
    public interface StampItemClickListener {
    }
    public boolean getItemCount() { return false; }
    public void setOnStampClickListener(EditorViewStamp a) { }
    public void setResourceProvider(StampResourceProvider a) { }
}
