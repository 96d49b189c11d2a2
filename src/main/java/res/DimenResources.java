/*
 * Copies dimension resource ids from the app's R class into constants. The values are ids, not
 * sizes, so callers must resolve them through Resources, for example with getDimensionPixelSize,
 * before using them as pixels.
 */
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
    public static final int ltx_sample_space = R.dimen.ltx_sample_space;
    public static final int aigc_sample_max_height = R.dimen.aigc_sample_max_height;
    public static final int aigc_sample_space = R.dimen.aigc_sample_space;
    /**
     * From here on the field names differ from their resources, so gridSpacing points at
     * magic_grid_spacing and ITEM_GAP at magic_item_gap.
     */
    public static final int gridSpacing = R.dimen.magic_grid_spacing;
    public static final int PAGE_MARGIN = R.dimen.magic_page_margin;
    public static final int ITEM_GAP = R.dimen.magic_item_gap;
    public static final int itemSpacing = R.dimen.magic_item_spacing;
    public static final int proButtonMargin = R.dimen.magic_pro_button_margin;

    /**
     * Also an id, which resolves to aigc_guide_top_padding; read it through Resources before using
     * it as a padding.
     */
    public static final int guideTopPadding = R.dimen.aigc_guide_top_padding;
    private DimenResources() {
    }
}
