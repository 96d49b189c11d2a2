package com.cydelor.home;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Dimension resources of the home screens' dialogs, banners and grids.
 */
public final class DialogResIds {
    public static final int bannerButtonCornerRadius = R.dimen.home_banner_button_radius;
    public static final int dialogRadius = R.dimen.home_dialog_radius;
    public static final int guide_style_first_row_spacing = R.dimen.guide_style_first_row_spacing;
    public static final int guide_style_row_spacing = R.dimen.guide_style_row_spacing;
    public static final int itemSpacingHorizontal = R.dimen.home_item_spacing_horizontal;
    public static final int itemSpacingVertical = R.dimen.home_item_spacing_vertical;

    private DialogResIds() {
    }
}
