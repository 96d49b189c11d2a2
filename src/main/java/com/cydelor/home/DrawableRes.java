/*
 * Supplies int constants that the home package uses as drawable values. Four fields near the top
 * and twelve near the bottom copy entries of the generated R.drawable class, and the long mbridge
 * run holds integer literals. drawableRes0 through drawableRes27 are blank finals set by the
 * static block at the end. The literal fields are compile-time constants that callers copy in,
 * while the drawableRes fields are read at run time once the class is initialized. The class has
 * no logic and no state beyond these values.
 */
package com.cydelor.home;

import picture.editor.pictureeditor.pics.fx.R;

public final class DrawableRes {
	/**
	 * These four keep the R.drawable name unchanged, so a search for either name finds the other.
	 * If a referenced resource is removed, this line no longer compiles.
	 */
	public static final int gallery_image_default = R.drawable.gallery_image_default;
	public static final int gallery_image_loding_cover = R.drawable.gallery_image_loding_cover;
	public static final int ic_damaged = R.drawable.ic_damaged;
	public static final int empty_portrait_icon = R.drawable.empty_portrait_icon;

	/**
	 * drawableRes0 through drawableRes27 are 28 blank finals, each of which must be assigned
	 * exactly once in the static block. For that reason none is a compile-time constant: none can
	 * be a switch case label or annotation value, and callers read the current value instead of a
	 * copied one.
	 */
	public static final int drawableRes0;

	public static final int drawableRes1;

	public static final int drawableRes2;

	public static final int drawableRes3;

	public static final int drawableRes4;

	public static final int drawableRes5;

	public static final int drawableRes6;

	public static final int drawableRes7;

	public static final int drawableRes8;

	public static final int drawableRes9;

	public static final int drawableRes10;

	public static final int drawableRes11;

	public static final int drawableRes12;

	public static final int drawableRes13;

	public static final int drawableRes14;

	public static final int drawableRes15;

	public static final int drawableRes16;

	public static final int drawableRes17;

	public static final int drawableRes18;

	public static final int drawableRes19;

	public static final int drawableRes20;

	public static final int drawableRes21;

	public static final int drawableRes22;

	public static final int drawableRes23;

	public static final int drawableRes24;

	public static final int drawableRes25;

	public static final int drawableRes26;

	public static final int drawableRes27;

	/**
	 * From mbridge_banner_close to mbridge_video_common_half_star, 122 fields, the literals rise
	 * by one per field in declaration order; for example, mbridge_banner_close ends in 474 and
	 * mbridge_bottom_media_control ends in 475.
	 */
	public static final int mbridge_banner_close = 2131232474;

	public static final int mbridge_bottom_media_control = 2131232475;

	public static final int mbridge_cm_alertview_bg = 2131232476;

	public static final int mbridge_cm_alertview_cancel_bg = 2131232477;

	public static final int mbridge_cm_alertview_cancel_bg_nor = 2131232478;

	public static final int mbridge_cm_alertview_cancel_bg_pressed = 2131232479;

	public static final int mbridge_cm_alertview_confirm_bg = 2131232480;

	public static final int mbridge_cm_alertview_confirm_bg_nor = 2131232481;

	public static final int mbridge_cm_alertview_confirm_bg_pressed = 2131232482;

	public static final int mbridge_cm_backward = 2131232483;

	public static final int mbridge_cm_backward_disabled = 2131232484;

	public static final int mbridge_cm_backward_nor = 2131232485;

	public static final int mbridge_cm_backward_selected = 2131232486;

	public static final int mbridge_cm_btn_shake = 2131232487;

	public static final int mbridge_cm_circle_50black = 2131232488;

	public static final int mbridge_cm_end_animation = 2131232489;

	public static final int mbridge_cm_exits = 2131232490;

	public static final int mbridge_cm_exits_nor = 2131232491;

	public static final int mbridge_cm_exits_selected = 2131232492;

	public static final int mbridge_cm_feedback_btn_bg = 2131232493;

	public static final int mbridge_cm_feedback_choice_btn_bg = 2131232494;

	public static final int mbridge_cm_feedback_choice_btn_bg_nor = 2131232495;

	public static final int mbridge_cm_feedback_choice_btn_bg_pressed = 2131232496;

	public static final int mbridge_cm_feedback_dialog_view_bg = 2131232497;

	public static final int mbridge_cm_feedback_dialog_view_btn_bg = 2131232498;

	public static final int mbridge_cm_forward = 2131232499;

	public static final int mbridge_cm_forward_disabled = 2131232500;

	public static final int mbridge_cm_forward_nor = 2131232501;

	public static final int mbridge_cm_forward_selected = 2131232502;

	public static final int mbridge_cm_head = 2131232503;

	public static final int mbridge_cm_highlight = 2131232504;

	public static final int mbridge_cm_progress = 2131232505;

	public static final int mbridge_cm_progress_drawable = 2131232506;

	public static final int mbridge_cm_progress_icon = 2131232507;

	public static final int mbridge_cm_refresh = 2131232508;

	public static final int mbridge_cm_refresh_nor = 2131232509;

	public static final int mbridge_cm_refresh_selected = 2131232510;

	public static final int mbridge_cm_tail = 2131232511;

	public static final int mbridge_download_message_dialog_star_sel = 2131232512;

	public static final int mbridge_download_message_dilaog_star_nor = 2131232513;

	public static final int mbridge_finger_media_control = 2131232514;

	public static final int mbridge_icon_click_circle = 2131232515;

	public static final int mbridge_icon_click_hand = 2131232516;

	public static final int mbridge_icon_play_bg = 2131232517;

	public static final int mbridge_native_advanced_close_icon = 2131232518;

	public static final int mbridge_order_layout_list_bg = 2131232519;

	public static final int mbridge_reward_activity_ad_end_land_des_rl_hot = 2131232520;

	public static final int mbridge_reward_close = 2131232521;

	public static final int mbridge_reward_close_ec = 2131232522;

	public static final int mbridge_reward_end_close_shape_oval = 2131232523;

	public static final int mbridge_reward_end_land_shape = 2131232524;

	public static final int mbridge_reward_end_pager_logo = 2131232525;

	public static final int mbridge_reward_end_shape_oval = 2131232526;

	public static final int mbridge_reward_flag_cn = 2131232527;

	public static final int mbridge_reward_flag_en = 2131232528;

	public static final int mbridge_reward_more_offer_default_bg = 2131232529;

	public static final int mbridge_reward_notice = 2131232530;

	public static final int mbridge_reward_popview_close = 2131232531;

	public static final int mbridge_reward_shape_choice = 2131232532;

	public static final int mbridge_reward_shape_choice_rl = 2131232533;

	public static final int mbridge_reward_shape_end_pager = 2131232534;

	public static final int mbridge_reward_shape_mf_selector = 2131232535;

	public static final int mbridge_reward_shape_mof_like_normal = 2131232536;

	public static final int mbridge_reward_shape_mof_like_pressed = 2131232537;

	public static final int mbridge_reward_shape_order = 2131232538;

	public static final int mbridge_reward_shape_order_history = 2131232539;

	public static final int mbridge_reward_shape_progress = 2131232540;

	public static final int mbridge_reward_shape_videoend_buttonbg = 2131232541;

	public static final int mbridge_reward_sound_close = 2131232542;

	public static final int mbridge_reward_sound_open = 2131232543;

	/**
	 * The two_title entries come in _land and _por pairs per language, and each member of a pair
	 * has its own value. The zh and zh_trad entries below have no such pair, so there is one field
	 * each.
	 */
	public static final int mbridge_reward_two_title_arabia_land = 2131232544;

	public static final int mbridge_reward_two_title_arabia_por = 2131232545;

	public static final int mbridge_reward_two_title_en_land = 2131232546;

	public static final int mbridge_reward_two_title_en_por = 2131232547;

	public static final int mbridge_reward_two_title_france_land = 2131232548;

	public static final int mbridge_reward_two_title_france_por = 2131232549;

	public static final int mbridge_reward_two_title_germany_land = 2131232550;

	public static final int mbridge_reward_two_title_germany_por = 2131232551;

	public static final int mbridge_reward_two_title_japan_land = 2131232552;

	public static final int mbridge_reward_two_title_japan_por = 2131232553;

	public static final int mbridge_reward_two_title_korea_land = 2131232554;

	public static final int mbridge_reward_two_title_korea_por = 2131232555;

	public static final int mbridge_reward_two_title_russian_land = 2131232556;

	public static final int mbridge_reward_two_title_russian_por = 2131232557;

	public static final int mbridge_reward_two_title_zh = 2131232558;

	public static final int mbridge_reward_two_title_zh_trad = 2131232559;

	public static final int mbridge_reward_user = 2131232560;

	public static final int mbridge_reward_vast_end_close = 2131232561;

	public static final int mbridge_reward_vast_end_ok = 2131232562;

	public static final int mbridge_reward_video_icon = 2131232563;

	public static final int mbridge_reward_video_progress_bg = 2131232564;

	public static final int mbridge_reward_video_progressbar_bg = 2131232565;

	public static final int mbridge_reward_video_time_count_num_bg = 2131232566;

	public static final int mbridge_shape_btn = 2131232567;

	public static final int mbridge_shape_corners_bg = 2131232568;

	public static final int mbridge_shape_line = 2131232569;

	public static final int mbridge_shape_splash_circle_14 = 2131232570;

	public static final int mbridge_shape_splash_corners_14 = 2131232571;

	public static final int mbridge_shape_splash_rightbottom_corners_10 = 2131232572;

	public static final int mbridge_slide_hand = 2131232573;

	public static final int mbridge_slide_rightarrow = 2131232574;

	public static final int mbridge_splash_ad_right_bottom_corner_en = 2131232575;

	public static final int mbridge_splash_ad_right_bottom_corner_zh = 2131232576;

	public static final int mbridge_splash_adchoice = 2131232577;

	public static final int mbridge_splash_btn_arrow_right = 2131232578;

	public static final int mbridge_splash_btn_circle = 2131232579;

	public static final int mbridge_splash_btn_finger = 2131232580;

	public static final int mbridge_splash_btn_go = 2131232581;

	public static final int mbridge_splash_btn_light = 2131232582;

	public static final int mbridge_splash_button_bg_gray = 2131232583;

	public static final int mbridge_splash_button_bg_gray_55 = 2131232584;

	public static final int mbridge_splash_button_bg_green = 2131232585;

	public static final int mbridge_splash_close_bg = 2131232586;

	public static final int mbridge_splash_m_circle = 2131232587;

	public static final int mbridge_splash_notice = 2131232588;

	public static final int mbridge_splash_pop_ad = 2131232589;

	public static final int mbridge_splash_pop_ad_en = 2131232590;

	public static final int mbridge_splash_popview_close = 2131232591;

	public static final int mbridge_splash_popview_default = 2131232592;

	public static final int mbridge_video_common_full_star = 2131232593;

	public static final int mbridge_video_common_full_while_star = 2131232594;

	public static final int mbridge_video_common_half_star = 2131232595;

	/**
	 * From here on, fields are renamed in camel case or with other words, so a field name does not
	 * always match the R.drawable name it copies.
	 */
	public static final int guide1Image = R.drawable.guide1_image;

	public static final int guide1ImageIn = R.drawable.guide1_image_in;

	public static final int guide2Image = R.drawable.guide2_image;

	public static final int guide2ImageIn = R.drawable.guide2_image_in;

	public static final int guideCoverDefault = R.drawable.guide_cover_default;

	public static final int guideCoverIn = R.drawable.guide_cover_in;

	/**
	 * ic_tag_hot and ic_tag_new copy home_ic_hot and home_ic_new. When tracing a resource, look up
	 * the R name on the right, not the field name.
	 */
	public static final int ic_tag_hot = R.drawable.home_ic_hot;

	public static final int ic_tag_new = R.drawable.home_ic_new;

	/**
	 * placeholder_dark maps to home_placeholder, which has no dark suffix, while placeholder_light
	 * maps to home_placeholder_light.
	 */
	public static final int placeholder_dark = R.drawable.home_placeholder;

	public static final int placeholder_light = R.drawable.home_placeholder_light;

	public static final int search_banner_default = R.drawable.search_banner_default;

	public static final int search_divider = R.drawable.search_divider;

	static {
		// Java runs this block once during class initialization, after the field initializers
		// above in textual order. Each drawableRes field gets one literal, and the literals ascend
		// with the index, from drawableRes0 at 2131231162 to drawableRes27 at 2131232865.
		drawableRes0 = 2131231162;
		drawableRes1 = 2131231492;
		drawableRes2 = 2131231493;
		drawableRes3 = 2131231494;
		drawableRes4 = 2131231495;
		drawableRes5 = 2131231496;
		drawableRes6 = 2131231497;
		// There are gaps between neighbouring literals, such as from drawableRes6 to drawableRes7,
		// so no drawableRes value can be derived from another by adding the index difference. Only
		// drawableRes1 to drawableRes6 form one consecutive run.
		drawableRes7 = 2131231656;
		drawableRes8 = 2131232138;
		drawableRes9 = 2131232139;
		drawableRes10 = 2131232140;
		drawableRes11 = 2131232214;
		drawableRes12 = 2131232242;
		drawableRes13 = 2131232243;
		drawableRes14 = 2131232364;
		drawableRes15 = 2131232365;
		drawableRes16 = 2131232425;
		drawableRes17 = 2131232435;
		drawableRes18 = 2131232671;
		drawableRes19 = 2131232798;
		drawableRes20 = 2131232800;
		drawableRes21 = 2131232856;
		drawableRes22 = 2131232857;
		drawableRes23 = 2131232858;
		drawableRes24 = 2131232859;
		drawableRes25 = 2131232860;
		drawableRes26 = 2131232862;
		drawableRes27 = 2131232865;
	}
}
