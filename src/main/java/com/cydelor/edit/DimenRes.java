package com.cydelor.edit;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Dimensions of the edit screens.
 */
public final class DimenRes {
    public static final int overlay_move_drawable_size = R.dimen.ai_overlay_move_drawable_size;

    public static final int waveItemWidth = R.dimen.edit_wave_item_width;
    public static final int cursorWidth = R.dimen.edit_cursor_width;
    public static final int toast_bottom_offset = R.dimen.toast_bottom_offset;
    public static final int photoListEdgeMargin = R.dimen.edit_photo_list_edge_margin;
    public static final int photoListItemMargin = R.dimen.edit_photo_list_item_margin;
    private DimenRes() {
    }
}
