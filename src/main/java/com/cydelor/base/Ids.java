/*
 * Collects the view ids and view-tag keys the base views use, each constant copied from the
 * matching R.id value. The base code then names them through this package, and the private
 * constructor blocks instances.
 */
package com.cydelor.base;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * View ids and view-tag keys of the base views.
 */
public final class Ids {
    public static final int bannerContainer = R.id.banner_container;
    public static final int bannerImageUrl = R.id.banner_image_url;
    public static final int bannerRealPosition = R.id.banner_real_position;

    /**
     * Snake-case names keep the id's own name, while camelCase ones rename it: loadingView stands
     * for loading_view.
     */
    public static final int lottie_loading = R.id.lottie_loading;
    public static final int loading_container = R.id.loading_container;
    public static final int tv_progress = R.id.tv_progress;
    public static final int iv_cancel = R.id.iv_cancel;
    public static final int loadingView = R.id.loading_view;
    public static final int confirmButton = R.id.confirm_button;
    public static final int cancelButton = R.id.cancel_button;
    public static final int titleText = R.id.title_text;
    public static final int subtitleText = R.id.subtitle_text;
    public static final int cl_content_root_view = R.id.cl_content_root_view;
    public static final int tv_close = R.id.tv_close;

    private Ids() {
    }
}
