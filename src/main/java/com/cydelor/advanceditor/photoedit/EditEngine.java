package com.cydelor.advanceditor.photoedit;

import android.content.Context;

import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.engine.EditEngineBase;

/** Engine of the photo-edit views (crop, filter, blur, frame, body ...). */
public class EditEngine extends EditEngineBase {
    public EditEngine(Context context, EditorHost host) {
        super(context, host);
    }
}
