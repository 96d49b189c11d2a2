/*
 * Collects the drawable resource ids of the edit screens as static final ints from R.drawable,
 * under the names the screen code uses. The private constructor keeps the class from being
 * instantiated.
 */
package com.cydelor.edit;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Drawables of the edit screens.
 */
public final class DrawableRes {
    public static final int ic_hug_pro = R.drawable.ai_hug_pro;
    /**
     * The ratio icons are split between this group and the one after the constructor. Together
     * they cover 4:3, 16:9, 9:16, 3:4, 2:3, 4:5 and 1:1.
     */
    public static final int ic_ratio_4_3 = R.drawable.ai_ratio_4_3;
    public static final int ic_ratio_16_9 = R.drawable.ai_ratio_16_9;
    public static final int tab_indicator = R.drawable.ai_tab_indicator;
    // the cloud music screen and the filter list (part 11b)
    public static final int filterNoneSelected = R.drawable.edit_filter_none_selected;
    public static final int filterNoneNormal = R.drawable.edit_filter_none_normal;
    public static final int filterGroupExpandedBg = R.drawable.edit_filter_group_expanded;
    public static final int downloadingIndicator = R.drawable.edit_music_downloading;
    public static final int musicPlaying = R.drawable.edit_music_playing;
    public static final int musicIcon = R.drawable.edit_music_item_icon;
    public static final int music_category_all = R.drawable.edit_music_category_all;
    public static final int music_category_hot = R.drawable.edit_music_category_hot;
    public static final int music_category_placeholder = R.drawable.edit_music_category_placeholder;

    public static final int bgTimeLabelActive = R.drawable.edit_time_label_active;
    public static final int bgTimeLabelInactive = R.drawable.edit_time_label_inactive;
    public static final int icPlay = R.drawable.edit_ic_play;
    public static final int icPause = R.drawable.edit_ic_pause;
    public static final int back = R.drawable.edit_ic_back;
    public static final int ic_mode_photos = R.drawable.ic_mode_photos;
    public static final int ic_mode_text = R.drawable.ic_mode_text;
    /**
     * playIconOn reuses the pause drawable and playIconOff the play drawable, so they are aliases
     * of icPause and icPlay. Editing edit_ic_pause or edit_ic_play changes both names.
     */
    public static final int playIconOn = R.drawable.edit_ic_pause;
    public static final int playIconOff = R.drawable.edit_ic_play;
    private DrawableRes() {
    }    public static final int ic_ratio_9_16 = R.drawable.ai_ratio_9_16;
    public static final int ic_ratio_3_4 = R.drawable.ai_ratio_3_4;
    public static final int ic_ratio_2_3 = R.drawable.ai_ratio_2_3;
    public static final int ic_ratio_4_5 = R.drawable.ai_ratio_4_5;
    public static final int ic_ratio_1_1 = R.drawable.ai_ratio_1_1;
    /**
     * placeholder points at magic_placeholder, a different resource from the photo_placeholder
     * colour in ColorRes.
     */
    public static final int placeholder = R.drawable.magic_placeholder;

}
