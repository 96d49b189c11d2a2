package com.cydelor.home;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Layouts of the home screens.
 */
public final class LayoutRes {
    public static final int item_guide_style = R.layout.item_guide_style;
    public static final int item_search_16_9 = R.layout.item_search_16_9;
    public static final int item_search_1_1 = R.layout.item_search_1_1;
    public static final int item_search_9_16 = R.layout.item_search_9_16;
    public static final int item_search_banner = R.layout.item_search_banner;
    public static final int item_search_history = R.layout.item_search_history;
    public static final int item_search_matching = R.layout.item_search_matching;
    public static final int item_style_footer = R.layout.item_style_footer;
    public static final int dialog_gift_box = R.layout.dialog_gift_box;
    public static final int dialog_promo = R.layout.dialog_promo;

    private LayoutRes() {
    }
}
