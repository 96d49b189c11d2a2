/*
 * Gives the edit screens short names for colour resource ids. Each field is a static final int
 * copied from R.color, and the private constructor keeps the class from being instantiated.
 */
package com.cydelor.edit;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Colours of the edit screens.
 */
public final class ColorRes {
    public static final int tab_text_selected = R.color.ai_tab_text_selected;
    public static final int tab_text_normal = R.color.ai_tab_text_normal;
    // the cloud music screen and the filter list (part 11b)
    public static final int filterCoverPlaceholder = R.color.edit_filter_cover_placeholder;
    public static final int musicNameSelected = R.color.edit_music_name_selected;
    public static final int musicNameNormal = R.color.edit_music_name_normal;
    public static final int progressSecondary = R.color.edit_progress_secondary;

    public static final int waveMask = R.color.edit_wave_mask;
    public static final int waveMaskMax = R.color.edit_wave_mask_max;
    public static final int waveLine = R.color.edit_wave_line;
    public static final int timeLabelActive = R.color.edit_time_label_active;
    public static final int timeLabelInactive = R.color.edit_time_label_inactive;
    public static final int photo_placeholder = R.color.photo_placeholder;
    /**
     * cropMaskBackground and crop_mask_color both point at ai_crop_mask, so changing that one
     * resource recolours both names.
     */
    public static final int cropMaskBackground = R.color.ai_crop_mask;
    public static final int crop_mask_color = R.color.ai_crop_mask;
    private ColorRes() {
    }
}
