package com.cydelor.home;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Layouts of the home screens.
 */
public final class LayoutRes {
    public static final int item_guide_style = R.layout.item_guide_style;
    public static final int item_style_footer = R.layout.item_style_footer;

    private LayoutRes() {
    }
}
