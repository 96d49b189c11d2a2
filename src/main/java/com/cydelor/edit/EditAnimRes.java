package com.cydelor.edit;

import picture.editor.pictureeditor.pics.fx.R;

/** Animations of the edit screens. */
public final class EditAnimRes {
    public static final int closeEnterAnim = R.anim.slide_in_back;
    public static final int closeExitAnim = R.anim.slide_out_back;

    private EditAnimRes() {}
}
