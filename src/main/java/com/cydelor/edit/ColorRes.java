package com.cydelor.edit;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Colours of the edit screens.
 */
public final class ColorRes {
    public static final int progressSecondary = R.color.edit_progress_secondary;

    private ColorRes() {
    }
}
