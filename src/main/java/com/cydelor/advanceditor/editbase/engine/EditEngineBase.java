/*
 * An EditEngine built with an explicit context; it adds nothing beyond that constructor.
 */
package com.cydelor.advanceditor.editbase.engine;

import android.content.Context;

import com.cydelor.advanceditor.editbase.EditorHost;

/** Base of the photo-edit engines. */
public class EditEngineBase extends EditEngine {
    public EditEngineBase(Context context, EditorHost host) {
        super(context, host);
    }
}
