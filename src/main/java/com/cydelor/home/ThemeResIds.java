package com.cydelor.home;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Theme of the template recommendation dialog.
 */
public final class ThemeResIds {
    public static final int dialogTheme = R.style.HomeDialogTheme;

    private ThemeResIds() {
    }
}
