/*
 * Copies dimension resource ids from the app's R class into constants, so base code names them
 * through this class.
 */
package com.cydelor.base;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Dimensions of the base views.
 */
public final class BaseDimens {
    /**
     * Each value is a resource id, not a size; resolve it through Resources before use.
     */
    public static final int dp_14 = R.dimen.dp_14;
    public static final int more_popup_height = R.dimen.more_popup_height;
    public static final int more_popup_margin_horizontal = R.dimen.more_popup_margin_horizontal;
    public static final int more_popup_margin_top = R.dimen.more_popup_margin_top;
    public static final int report_dialog_height = R.dimen.report_dialog_height;
    /**
     * Points to video_thumb_size despite its camel-case name.
     */
    public static final int videoThumbSize = R.dimen.video_thumb_size;

    /**
     * Only constants, so it is never built.
     */
    private BaseDimens() {
    }
}
