package com.cydelor.edit;

import picture.editor.pictureeditor.pics.fx.R;

/** Animations of the edit screens. */
public final class EditAnimRes {
    // the cloud music screen (part 11b)
    public static final int category_selected = R.anim.edit_category_selected;
    public static final int category_unselected = R.anim.edit_category_unselected;
    public static final int closeEnterAnim = R.anim.slide_in_back;
    public static final int closeExitAnim = R.anim.slide_out_back;

    private EditAnimRes() {}
}
