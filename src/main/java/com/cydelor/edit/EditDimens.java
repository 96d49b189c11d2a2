package com.cydelor.edit;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Sizes of the AI photo help sheet.
 */
public final class EditDimens {
    public static final int exampleImageSize = R.dimen.ai_help_example_size;

    private EditDimens() {
    }
}
