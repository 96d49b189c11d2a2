package com.cydelor.base;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Layouts of the base views.
 */
public final class LayoutIds {
    public static final int viewHomeBanner = R.layout.view_home_banner;

    private LayoutIds() {
    }
}
