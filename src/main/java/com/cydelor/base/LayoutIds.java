package com.cydelor.base;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Layouts of the base views.
 */
public final class LayoutIds {
    public static final int viewHomeBanner = R.layout.view_home_banner;

    public static final int dialog_lottie_loading = R.layout.dialog_lottie_loading;
    public static final int dialog_progress = R.layout.dialog_progress;

    private LayoutIds() {
    }
}
