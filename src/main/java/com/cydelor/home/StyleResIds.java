package com.cydelor.home;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Style of the home confirm dialogs.
 */
public final class StyleResIds {
    public static final int dialogTheme = R.style.HomeDialogTheme;

    private StyleResIds() {
    }
}
