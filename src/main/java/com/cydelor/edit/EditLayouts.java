package com.cydelor.edit;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Layouts of the edit screens' hand-written bindings.
 */
public final class EditLayouts {
    public static final int edit_panel = R.layout.ai_video_hug_panel;

    private EditLayouts() {
    }
}
