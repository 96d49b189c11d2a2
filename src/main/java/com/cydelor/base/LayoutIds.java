/*
 * Collects the layout ids the base views use, each constant copied from an R.layout value. Some
 * names keep the layout's own name and some shorten it: loadingDialogLayout stands for
 * base_dialog_loading.
 */
package com.cydelor.base;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Layouts of the base views.
 */
public final class LayoutIds {
    public static final int viewHomeBanner = R.layout.view_home_banner;

    public static final int dialog_lottie_loading = R.layout.dialog_lottie_loading;
    public static final int dialog_progress = R.layout.dialog_progress;
    public static final int loadingDialogLayout = R.layout.base_dialog_loading;
    public static final int confirmDialogLayout = R.layout.base_dialog_confirm;
    public static final int dialog_content_slide = R.layout.base_dialog_content_slide;
    public static final int faceFusionProgress = R.layout.face_fusion_progress;

    private LayoutIds() {
    }
}
