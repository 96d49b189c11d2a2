package com.cydelor.edit;

import picture.editor.pictureeditor.pics.fx.R;

/** Dialog styles of the edit screens. */
public final class DialogStyleRes {
    public static final int loadingTheme = R.style.EditLoadingDialogTheme;

    private DialogStyleRes() {}
}
