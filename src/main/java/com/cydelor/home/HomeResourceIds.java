package com.cydelor.home;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * View ids that the home screens look up in their layouts.
 */
public final class HomeResourceIds {
    public static final int item_icon = R.id.item_icon;
    public static final int iv_icon = R.id.iv_icon;
    public static final int tv_history = R.id.tv_history;
    public static final int tv_line_detail = R.id.tv_line_detail;
    public static final int tv_suggest = R.id.tv_suggest;
    public static final int tv_title = R.id.tv_title;
    public static final int vp_covers = R.id.vp_covers;
    public static final int lav_gift_big_box = R.id.lav_gift_big_box;
    public static final int btn_skip = R.id.btn_skip;
    public static final int btn_unlock = R.id.btn_unlock;
    public static final int layout_content = R.id.layout_content;
    public static final int btn_primary = R.id.btn_primary;
    public static final int layout_secondary = R.id.layout_secondary;

    private HomeResourceIds() {
    }
}
