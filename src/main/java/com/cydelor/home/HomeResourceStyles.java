package com.cydelor.home;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Styles of the home dialogs.
 */
public final class HomeResourceStyles {
    public static final int DialogTheme = R.style.HomeDialogTheme;

    private HomeResourceStyles() {
    }
}
