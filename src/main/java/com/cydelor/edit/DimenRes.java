/*
 * Holds dimension resource ids for the edit screens as static final ints taken from R.dimen. These
 * are ids, not sizes, so callers have to resolve them through the Resources (for example with
 * getDimensionPixelSize) before using them as pixels.
 */
package com.cydelor.edit;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Dimensions of the edit screens.
 */
public final class DimenRes {
    /**
     * multi_image_height and single_image_height are separate resources, so the two image layouts
     * can be sized independently.
     */
    public static final int multi_image_height = R.dimen.ai_hug_multi_image_height;
    public static final int single_image_height = R.dimen.ai_hug_single_image_height;
    public static final int bottom_space_height = R.dimen.ai_hug_bottom_space_height;
    public static final int space_reserved_height = R.dimen.ai_hug_space_reserved_height;
    public static final int list_item_spacing = R.dimen.ai_hug_list_item_spacing;
    public static final int list_edge_spacing = R.dimen.ai_hug_list_edge_spacing;
    public static final int example_edge_spacing = R.dimen.ai_hug_example_edge_spacing;
    public static final int overlay_move_drawable_size = R.dimen.ai_overlay_move_drawable_size;

    public static final int waveItemWidth = R.dimen.edit_wave_item_width;
    public static final int cursorWidth = R.dimen.edit_cursor_width;
    public static final int toast_bottom_offset = R.dimen.toast_bottom_offset;
    public static final int photoListEdgeMargin = R.dimen.edit_photo_list_edge_margin;
    public static final int photoListItemMargin = R.dimen.edit_photo_list_item_margin;
    private DimenRes() {
    }
}
