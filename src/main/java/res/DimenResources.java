package res;

import picture.editor.pictureeditor.pics.fx.R;

/** Dimensions of the gallery grids. */
public final class DimenResources {
    public static final int gallery_recent_item_width = R.dimen.gallery_recent_item_width;
    public static final int gallery_recent_item_margin = R.dimen.gallery_recent_item_margin;
    public static final int gallery_recent_item_corner = R.dimen.gallery_recent_item_corner;
    public static final int gallery_main_item_margin = R.dimen.gallery_main_item_margin;
    public static final int gallery_main_item_corner = R.dimen.gallery_main_item_corner;
    public static final int facewowo_main_item_margin = R.dimen.facewowo_main_item_margin;
    public static final int empty_tips_text_size = R.dimen.empty_tips_text_size;
    public static final int empty_tips_padding_bottom = R.dimen.empty_tips_padding_bottom;

    public static final int guideTopPadding = R.dimen.aigc_guide_top_padding;
    private DimenResources() {
    }
}
