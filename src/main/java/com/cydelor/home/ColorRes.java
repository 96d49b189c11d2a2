/*
 * Supplies int constants that the home package uses as color values. Some fields copy an entry of
 * the generated R.color class, so their values follow that class. The mbridge fields and the seven
 * colorRes fields hold fixed integer literals that do not follow R. The colorRes fields are blank
 * finals filled in by the static block at the end, so other code reads them at run time instead of
 * having them copied in at compile time.
 */
package com.cydelor.home;

import picture.editor.pictureeditor.pics.fx.R;

public final class ColorRes {
	/**
	 * Takes its value from R.color, so renaming or removing that resource makes this line fail to
	 * compile rather than fail at run time.
	 */
	public static final int gallery_item_foreground = R.color.gallery_item_foreground;

	/**
	 * colorRes0 through colorRes6 are blank finals, and Java requires each to be assigned exactly
	 * once, which the static block does. Because the value is not in the declaration, none of them
	 * is a compile-time constant, so none can serve as a switch case label.
	 */
	public static final int colorRes0;

	public static final int colorRes1;

	public static final int colorRes2;

	public static final int colorRes3;

	public static final int colorRes4;

	public static final int colorRes5;

	public static final int colorRes6;

	/**
	 * From here down to mbridge_white the literals rise by one per field in declaration order. As
	 * compile-time constants, their values are copied into any class that uses them, so such
	 * classes must be rebuilt to see a change.
	 */
	public static final int mbridge_black = 2131100994;

	public static final int mbridge_black_66 = 2131100995;

	public static final int mbridge_black_alpha_50 = 2131100996;

	public static final int mbridge_cm_feedback_dialog_chice_bg_pressed = 2131100997;

	public static final int mbridge_cm_feedback_rb_text_color_color_list = 2131100998;

	public static final int mbridge_color_999999 = 2131100999;

	public static final int mbridge_color_cc000000 = 2131101000;

	public static final int mbridge_common_white = 2131101001;

	public static final int mbridge_cpb_blue = 2131101002;

	public static final int mbridge_cpb_blue_dark = 2131101003;

	public static final int mbridge_cpb_green = 2131101004;

	public static final int mbridge_cpb_green_dark = 2131101005;

	public static final int mbridge_cpb_grey = 2131101006;

	public static final int mbridge_cpb_red = 2131101007;

	public static final int mbridge_cpb_red_dark = 2131101008;

	public static final int mbridge_cpb_white = 2131101009;

	public static final int mbridge_dd_grey = 2131101010;

	public static final int mbridge_ee_grey = 2131101011;

	public static final int mbridge_more_offer_list_bg = 2131101012;

	public static final int mbridge_purple_200 = 2131101013;

	public static final int mbridge_purple_500 = 2131101014;

	public static final int mbridge_purple_700 = 2131101015;

	public static final int mbridge_reward_black = 2131101016;

	public static final int mbridge_reward_cta_bg = 2131101017;

	public static final int mbridge_reward_desc_textcolor = 2131101018;

	public static final int mbridge_reward_endcard_hor_bg = 2131101019;

	public static final int mbridge_reward_endcard_land_bg = 2131101020;

	public static final int mbridge_reward_endcard_line_bg = 2131101021;

	public static final int mbridge_reward_endcard_vast_bg = 2131101022;

	public static final int mbridge_reward_kiloo_background = 2131101023;

	public static final int mbridge_reward_layer_text_bg = 2131101024;

	public static final int mbridge_reward_minicard_bg = 2131101025;

	public static final int mbridge_reward_six_black_transparent = 2131101026;

	public static final int mbridge_reward_six_black_transparent1 = 2131101027;

	public static final int mbridge_reward_six_black_transparent2 = 2131101028;

	public static final int mbridge_reward_title_textcolor = 2131101029;

	public static final int mbridge_reward_white = 2131101030;

	public static final int mbridge_splash_count_time_skip_text_color = 2131101031;

	public static final int mbridge_teal_200 = 2131101032;

	public static final int mbridge_teal_700 = 2131101033;

	public static final int mbridge_video_common_alertview_bg = 2131101034;

	public static final int mbridge_video_common_alertview_cancel_button_bg_default = 2131101035;

	public static final int mbridge_video_common_alertview_cancel_button_bg_pressed = 2131101036;

	public static final int mbridge_video_common_alertview_cancel_button_textcolor = 2131101037;

	public static final int mbridge_video_common_alertview_confirm_button_bg_default = 2131101038;

	public static final int mbridge_video_common_alertview_confirm_button_bg_pressed = 2131101039;

	public static final int mbridge_video_common_alertview_confirm_button_textcolor = 2131101040;

	public static final int mbridge_video_common_alertview_content_textcolor = 2131101041;

	public static final int mbridge_video_common_alertview_feedback_rb_bg = 2131101042;

	public static final int mbridge_video_common_alertview_title_textcolor = 2131101043;

	public static final int mbridge_white = 2131101044;

	public static final int privacyHighlightColor = R.color.home_privacy_highlight;

	/**
	 * Shares R.color.home_text_secondary rather than having a privacy entry of its own, so
	 * restyling that secondary text color also changes this field.
	 */
	public static final int privacyTextColor = R.color.home_text_secondary;

	/**
	 * gradientStart, gradientStartColor and pressedTextColor all resolve to R.color.home_accent,
	 * and gradientEnd and gradientEndColor both resolve to home_accent_end. Each group is
	 * interchangeable, and changing one R entry changes every field in its group.
	 */
	public static final int gradientStart = R.color.home_accent;

	public static final int gradientEnd = R.color.home_accent_end;

	public static final int gradientStartColor = R.color.home_accent;

	public static final int gradientEndColor = R.color.home_accent_end;

	public static final int pressedTextColor = R.color.home_accent;

	public static final int search_highlight = R.color.home_search_highlight;

	static {
		// Runs once during class initialization, before other code can read any colorRes field.
		// Leaving a field unassigned here would not compile.
		colorRes0 = 2131099967;
		colorRes1 = 2131100164;
		colorRes2 = 2131100325;
		colorRes3 = 2131100327;
		colorRes4 = 2131101170;
		colorRes5 = 2131101171;
		colorRes6 = 2131101292;
	}
}
