package com.cydelor.base;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * View ids and view-tag keys of the base views.
 */
public final class Ids {
    public static final int bannerContainer = R.id.banner_container;
    public static final int bannerImageUrl = R.id.banner_image_url;
    public static final int bannerRealPosition = R.id.banner_real_position;

    public static final int lottie_loading = R.id.lottie_loading;
    public static final int loading_container = R.id.loading_container;
    public static final int tv_progress = R.id.tv_progress;
    public static final int iv_cancel = R.id.iv_cancel;

    private Ids() {
    }
}
