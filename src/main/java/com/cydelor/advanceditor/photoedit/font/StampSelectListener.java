package com.cydelor.advanceditor.photoedit.font;

import com.cydelor.advanceditor.photoedit.stamp.model.StampResource;

/** Hears a tap on the text placed over the picture. */
public interface StampSelectListener {
    void onStampSelected(StampResource resource);
}
