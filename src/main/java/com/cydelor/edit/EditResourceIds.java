/*
 * Gives other code named integer ids as public static final fields; there are no methods and no
 * instance state, so callers only read fields by name and no call order matters. The first group,
 * through resourceIdLowerZ4, is written as plain integer literals, which Java treats as
 * compile-time constants and copies into each class that reads them when that class is compiled.
 * The second group takes each value from the same-named field of the imported R.id, so each one
 * equals its counterpart there, and every name on the right must exist in R.id for this file to
 * compile. The literal group keeps a strict numeric order that the comments below trace with
 * worked values.
 */
package com.cydelor.edit;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Final, so it cannot be subclassed; no constructor is written, so Java supplies a public
 * no-argument one, but an instance would carry nothing because every field is static.
 */
public final class EditResourceIds {

    /**
     * Starts a run of 143 literals, mbridge_animation_click_view through
     * mbridge_windwv_content_rl. Their names are in ASCII order and their values rise by exactly
     * one per line: 2131363559 minus 2131363417 is 142, one less than the count. Because the step
     * is fixed, a name's place in the run gives its value; mbridge_center_view is the eleventh
     * entry, so it is 2131363417 plus 10, which is 2131363427.
     */
    public static final int mbridge_animation_click_view = 2131363417;
    public static final int mbridge_bottom_finger_bg = 2131363418;
    public static final int mbridge_bottom_icon_iv = 2131363419;
    public static final int mbridge_bottom_item_rl = 2131363420;
    public static final int mbridge_bottom_iv = 2131363421;
    public static final int mbridge_bottom_play_bg = 2131363422;
    public static final int mbridge_bottom_ration = 2131363423;
    public static final int mbridge_bottom_title_tv = 2131363424;
    /**
     * mbridge_bt_container comes after every mbridge_bottom_ name because 't' sorts above 'o' in
     * the second letter, so it takes 2131363425, one above mbridge_bottom_title_tv at 2131363424.
     */
    public static final int mbridge_bt_container = 2131363425;
    public static final int mbridge_bt_container_root = 2131363426;
    public static final int mbridge_center_view = 2131363427;
    public static final int mbridge_choice_frl = 2131363428;
    public static final int mbridge_choice_one_countdown_tv = 2131363429;
    public static final int mbridge_cta_layout = 2131363430;
    public static final int mbridge_ec_layout_center = 2131363431;
    public static final int mbridge_ec_layout_top = 2131363432;
    public static final int mbridge_interstitial_pb = 2131363433;
    public static final int mbridge_iv_adbanner = 2131363434;
    public static final int mbridge_iv_adbanner_bg = 2131363435;
    public static final int mbridge_iv_appicon = 2131363436;
    public static final int mbridge_iv_close = 2131363437;
    public static final int mbridge_iv_flag = 2131363438;
    public static final int mbridge_iv_icon = 2131363439;
    public static final int mbridge_iv_iconbg = 2131363440;
    public static final int mbridge_iv_link = 2131363441;
    public static final int mbridge_iv_logo = 2131363442;
    public static final int mbridge_iv_vastclose = 2131363443;
    public static final int mbridge_iv_vastok = 2131363444;
    /**
     * The capital L inside bottomLayout never comes into the ordering, because 'a' in layout
     * already sorts below 'v' in the lv names that follow, so this entry keeps 2131363445 just
     * ahead of mbridge_lv_desc_tv at 2131363446.
     */
    public static final int mbridge_layout_bottomLayout = 2131363445;
    public static final int mbridge_lv_desc_tv = 2131363446;
    public static final int mbridge_lv_icon_iv = 2131363447;
    public static final int mbridge_lv_item_rl = 2131363448;
    public static final int mbridge_lv_iv = 2131363449;
    public static final int mbridge_lv_iv_bg = 2131363450;
    public static final int mbridge_lv_iv_burl = 2131363451;
    public static final int mbridge_lv_iv_cover = 2131363452;
    public static final int mbridge_lv_sv_starlevel = 2131363453;
    public static final int mbridge_lv_title_tv = 2131363454;
    public static final int mbridge_lv_tv_install = 2131363455;
    public static final int mbridge_more_offer_ll_item = 2131363456;
    public static final int mbridge_moreoffer_hls = 2131363457;
    public static final int mbridge_native_ec_controller = 2131363458;
    public static final int mbridge_native_ec_layer_layout = 2131363459;
    /**
     * mbridge_native_ec_layout follows mbridge_native_ec_layer_layout because 'e' in layer sorts
     * below 'o' in layout; their values, 2131363459 and 2131363460, keep the one-step rise of the
     * run.
     */
    public static final int mbridge_native_ec_layout = 2131363460;
    public static final int mbridge_native_endcard_feed_btn = 2131363461;
    public static final int mbridge_native_order_camp_controller = 2131363462;
    public static final int mbridge_native_order_camp_feed_btn = 2131363463;
    public static final int mbridge_order_view_h_lv = 2131363464;
    public static final int mbridge_order_view_iv_close = 2131363465;
    public static final int mbridge_order_view_lv = 2131363466;
    /**
     * The underscore in mbridge_order_view_ sorts below 'e', so the three order_view_ entries come
     * first with 2131363464 to 2131363466, and mbridge_order_viewed_tv follows with 2131363467.
     */
    public static final int mbridge_order_viewed_tv = 2131363467;
    public static final int mbridge_playercommon_ll_loading = 2131363468;
    public static final int mbridge_playercommon_ll_sur_container = 2131363469;
    public static final int mbridge_playercommon_rl_root = 2131363470;
    /**
     * mbridge_progressBar and mbridge_progressBar1 are two separate ids, 2131363471 and
     * 2131363472; the trailing digit is what places the second name directly after the first.
     */
    public static final int mbridge_progressBar = 2131363471;
    public static final int mbridge_progressBar1 = 2131363472;
    public static final int mbridge_reward_bottom_widget = 2131363473;
    public static final int mbridge_reward_choice_one_like_iv = 2131363474;
    public static final int mbridge_reward_click_tv = 2131363475;
    public static final int mbridge_reward_cta_layout = 2131363476;
    public static final int mbridge_reward_desc_tv = 2131363477;
    public static final int mbridge_reward_end_card_item_iv = 2131363478;
    public static final int mbridge_reward_end_card_item_title_tv = 2131363479;
    public static final int mbridge_reward_end_card_like_tv = 2131363480;
    public static final int mbridge_reward_end_card_more_offer_rl = 2131363481;
    public static final int mbridge_reward_end_card_offer_title_rl = 2131363482;
    public static final int mbridge_reward_icon_riv = 2131363483;
    public static final int mbridge_reward_logo_iv = 2131363484;
    public static final int mbridge_reward_popview = 2131363485;
    public static final int mbridge_reward_root_container = 2131363486;
    public static final int mbridge_reward_segment_progressbar = 2131363487;
    public static final int mbridge_reward_stars_mllv = 2131363488;
    public static final int mbridge_reward_title_tv = 2131363489;
    public static final int mbridge_rl_content = 2131363490;
    public static final int mbridge_rl_playing_close = 2131363491;
    public static final int mbridge_sound_switch = 2131363492;
    public static final int mbridge_splash_feedback = 2131363493;
    public static final int mbridge_splash_iv_foregroundimage = 2131363494;
    public static final int mbridge_splash_iv_icon = 2131363495;
    public static final int mbridge_splash_iv_image = 2131363496;
    public static final int mbridge_splash_iv_image_bg = 2131363497;
    public static final int mbridge_splash_iv_link = 2131363498;
    public static final int mbridge_splash_landscape_foreground = 2131363499;
    public static final int mbridge_splash_layout_appinfo = 2131363500;
    public static final int mbridge_splash_layout_foreground = 2131363501;
    public static final int mbridge_splash_topcontroller = 2131363502;
    public static final int mbridge_splash_tv_adcircle = 2131363503;
    public static final int mbridge_splash_tv_adrect = 2131363504;
    public static final int mbridge_splash_tv_appinfo = 2131363505;
    public static final int mbridge_splash_tv_click = 2131363506;
    public static final int mbridge_splash_tv_permission = 2131363507;
    public static final int mbridge_splash_tv_privacy = 2131363508;
    public static final int mbridge_splash_tv_skip = 2131363509;
    public static final int mbridge_splash_tv_title = 2131363510;
    public static final int mbridge_sv_starlevel = 2131363511;
    public static final int mbridge_tag_icon = 2131363512;
    public static final int mbridge_tag_title = 2131363513;
    public static final int mbridge_temp_container = 2131363514;
    /**
     * In ASCII 'V' (86) sorts below '_' (95), which is why mbridge_textView, 2131363515, comes
     * before mbridge_text_layout, 2131363516.
     */
    public static final int mbridge_textView = 2131363515;
    public static final int mbridge_text_layout = 2131363516;
    public static final int mbridge_title_layout = 2131363517;
    public static final int mbridge_top_control = 2131363518;
    public static final int mbridge_top_finger_bg = 2131363519;
    public static final int mbridge_top_icon_iv = 2131363520;
    public static final int mbridge_top_item_rl = 2131363521;
    public static final int mbridge_top_iv = 2131363522;
    public static final int mbridge_top_play_bg = 2131363523;
    public static final int mbridge_top_ration = 2131363524;
    public static final int mbridge_top_title_tv = 2131363525;
    public static final int mbridge_tv_appdesc = 2131363526;
    public static final int mbridge_tv_apptitle = 2131363527;
    public static final int mbridge_tv_count = 2131363528;
    public static final int mbridge_tv_cta = 2131363529;
    public static final int mbridge_tv_desc = 2131363530;
    public static final int mbridge_tv_install = 2131363531;
    public static final int mbridge_tv_number = 2131363532;
    public static final int mbridge_tv_number_layout = 2131363533;
    public static final int mbridge_tv_reward_status = 2131363534;
    public static final int mbridge_tv_title = 2131363535;
    public static final int mbridge_tv_vasttag = 2131363536;
    public static final int mbridge_tv_vasttitle = 2131363537;
    public static final int mbridge_vec_btn = 2131363538;
    public static final int mbridge_vec_iv_close = 2131363539;
    public static final int mbridge_vec_iv_icon = 2131363540;
    public static final int mbridge_vec_tv_desc = 2131363541;
    public static final int mbridge_vec_tv_title = 2131363542;
    public static final int mbridge_vfpv = 2131363543;
    public static final int mbridge_vfpv_fl = 2131363544;
    public static final int mbridge_video_common_alertview_cancel_button = 2131363545;
    public static final int mbridge_video_common_alertview_confirm_button = 2131363546;
    public static final int mbridge_video_common_alertview_contentview = 2131363547;
    public static final int mbridge_video_common_alertview_contentview_scrollview = 2131363548;
    public static final int mbridge_video_common_alertview_line = 2131363549;
    public static final int mbridge_video_common_alertview_titleview = 2131363550;
    public static final int mbridge_video_progress_bar = 2131363551;
    public static final int mbridge_video_templete_container = 2131363552;
    public static final int mbridge_video_templete_progressbar = 2131363553;
    public static final int mbridge_video_templete_videoview = 2131363554;
    public static final int mbridge_video_templete_webview_parent = 2131363555;
    /**
     * mbridge_videoview_bg follows every mbridge_video_ name because '_' (95) sorts below 'v'
     * (118), so it gets 2131363556 after the templete entries stop at 2131363555.
     */
    public static final int mbridge_videoview_bg = 2131363556;
    public static final int mbridge_viewgroup_ctaroot = 2131363557;
    public static final int mbridge_windwv_close = 2131363558;
    /**
     * Ends the one-step run at 2131363559. No other literal in this file lies between 2131363417
     * and 2131363559; the nearest are resourceIdUpperX1 at 2131363413 below and resourceIdUpperY1
     * at 2131363562 above. This leaves 2131363414 to 2131363416 and 2131363560 to 2131363561
     * unused by any literal here.
     */
    public static final int mbridge_windwv_content_rl = 2131363559;
    /**
     * Upper-case lettered literals begin here. Across both lettered groups, values rise strictly
     * when names are ordered by suffix tier (none, 0, 1, 2, 3, 4), then within a tier by
     * lower-case a to z, then upper-case A to Z. The source lists them letter by letter instead,
     * so reading down the file does not follow value order. resourceIdUpperA, 2131362599, is one
     * above resourceIdLowerZ at 2131362598, the last lower-case entry of the same tier.
     */
    public static final int resourceIdUpperA = 2131362599;
    /**
     * In tier 0, resourceIdUpperA0 at 2131363026 is one above resourceIdLowerZ0 at 2131363025. The
     * tier-0 upper-case run ends at resourceIdUpperZ0, 2131363119, below resourceIdLowerA1 at
     * 2131363132, where tier 1 begins.
     */
    public static final int resourceIdUpperA0 = 2131363026;
    public static final int resourceIdUpperA1 = 2131363196;
    public static final int resourceIdUpperA2 = 2131363638;
    /**
     * Tier 3 does not join with a step of one: resourceIdLowerZ3 is 2131363978 and
     * resourceIdUpperA3 is 2131363988, ten apart. Adjacent cases and tiers cannot be assumed to
     * hold adjacent numbers.
     */
    public static final int resourceIdUpperA3 = 2131363988;
    /**
     * Within one letter, values climb with the tier digit. For A they run 2131362599, 2131363026,
     * 2131363196, 2131363638, 2131363988 and 2131364286, from no suffix through 4.
     */
    public static final int resourceIdUpperA4 = 2131364286;
    public static final int resourceIdUpperB = 2131362600;
    public static final int resourceIdUpperB0 = 2131363027;
    public static final int resourceIdUpperB1 = 2131363197;
    public static final int resourceIdUpperB2 = 2131363639;
    public static final int resourceIdUpperB3 = 2131363992;
    public static final int resourceIdUpperB4 = 2131364290;
    public static final int resourceIdUpperC = 2131362601;
    public static final int resourceIdUpperC0 = 2131363028;
    public static final int resourceIdUpperC1 = 2131363198;
    public static final int resourceIdUpperC2 = 2131363640;
    public static final int resourceIdUpperC3 = 2131363993;
    public static final int resourceIdUpperC4 = 2131364292;
    /**
     * Steps between neighbouring letters of a tier vary: resourceIdUpperC is 2131362601 but
     * resourceIdUpperD is 2131362629, a jump of 28. Unlike the mbridge run, a letter's value
     * cannot be worked out from its neighbours.
     */
    public static final int resourceIdUpperD = 2131362629;
    public static final int resourceIdUpperD0 = 2131363029;
    public static final int resourceIdUpperD1 = 2131363199;
    public static final int resourceIdUpperD2 = 2131363641;
    public static final int resourceIdUpperD3 = 2131363994;
    public static final int resourceIdUpperD4 = 2131364294;
    public static final int resourceIdUpperE = 2131362638;
    public static final int resourceIdUpperE0 = 2131363039;
    public static final int resourceIdUpperE1 = 2131363205;
    public static final int resourceIdUpperE2 = 2131363643;
    public static final int resourceIdUpperE3 = 2131364001;
    public static final int resourceIdUpperE4 = 2131364302;
    public static final int resourceIdUpperF = 2131362657;
    public static final int resourceIdUpperF0 = 2131363040;
    public static final int resourceIdUpperF1 = 2131363206;
    public static final int resourceIdUpperF2 = 2131363644;
    public static final int resourceIdUpperF3 = 2131364041;
    public static final int resourceIdUpperF4 = 2131364304;
    public static final int resourceIdUpperG = 2131362663;
    public static final int resourceIdUpperG0 = 2131363044;
    public static final int resourceIdUpperG1 = 2131363212;
    public static final int resourceIdUpperG2 = 2131363645;
    public static final int resourceIdUpperG3 = 2131364063;
    public static final int resourceIdUpperG4 = 2131364319;
    public static final int resourceIdUpperH = 2131362664;
    public static final int resourceIdUpperH0 = 2131363054;
    public static final int resourceIdUpperH1 = 2131363236;
    public static final int resourceIdUpperH2 = 2131363646;
    public static final int resourceIdUpperH3 = 2131364067;
    public static final int resourceIdUpperH4 = 2131364327;
    public static final int resourceIdUpperI = 2131362667;
    public static final int resourceIdUpperI0 = 2131363057;
    public static final int resourceIdUpperI1 = 2131363278;
    public static final int resourceIdUpperI2 = 2131363647;
    public static final int resourceIdUpperI3 = 2131364070;
    public static final int resourceIdUpperI4 = 2131364340;
    public static final int resourceIdUpperJ = 2131362670;
    public static final int resourceIdUpperJ0 = 2131363061;
    public static final int resourceIdUpperJ1 = 2131363283;
    public static final int resourceIdUpperJ2 = 2131363649;
    public static final int resourceIdUpperJ3 = 2131364073;
    public static final int resourceIdUpperJ4 = 2131364365;
    public static final int resourceIdUpperK = 2131362671;
    public static final int resourceIdUpperK0 = 2131363063;
    public static final int resourceIdUpperK1 = 2131363287;
    public static final int resourceIdUpperK2 = 2131363664;
    public static final int resourceIdUpperK3 = 2131364076;
    public static final int resourceIdUpperK4 = 2131364367;
    public static final int resourceIdUpperL = 2131362687;
    public static final int resourceIdUpperL0 = 2131363064;
    public static final int resourceIdUpperL1 = 2131363303;
    public static final int resourceIdUpperL2 = 2131363690;
    public static final int resourceIdUpperL3 = 2131364078;
    public static final int resourceIdUpperL4 = 2131364369;
    public static final int resourceIdUpperM = 2131362688;
    public static final int resourceIdUpperM0 = 2131363065;
    public static final int resourceIdUpperM1 = 2131363337;
    public static final int resourceIdUpperM2 = 2131363725;
    public static final int resourceIdUpperM3 = 2131364084;
    public static final int resourceIdUpperM4 = 2131364370;
    public static final int resourceIdUpperN = 2131362716;
    public static final int resourceIdUpperN0 = 2131363066;
    public static final int resourceIdUpperN1 = 2131363342;
    public static final int resourceIdUpperN2 = 2131363737;
    public static final int resourceIdUpperN3 = 2131364085;
    public static final int resourceIdUpperN4 = 2131364374;
    public static final int resourceIdUpperO = 2131362721;
    public static final int resourceIdUpperO0 = 2131363067;
    public static final int resourceIdUpperO1 = 2131363343;
    public static final int resourceIdUpperO2 = 2131363745;
    public static final int resourceIdUpperO3 = 2131364091;
    public static final int resourceIdUpperO4 = 2131364382;
    public static final int resourceIdUpperP = 2131362741;
    public static final int resourceIdUpperP0 = 2131363068;
    public static final int resourceIdUpperP1 = 2131363351;
    public static final int resourceIdUpperP2 = 2131363746;
    public static final int resourceIdUpperP3 = 2131364092;
    public static final int resourceIdUpperP4 = 2131364384;
    /**
     * resourceIdUpperQ at 2131362802 is 61 above resourceIdUpperP at 2131362741, the widest step
     * among the suffixless upper-case letters.
     */
    public static final int resourceIdUpperQ = 2131362802;
    public static final int resourceIdUpperQ0 = 2131363072;
    public static final int resourceIdUpperQ1 = 2131363362;
    public static final int resourceIdUpperQ2 = 2131363749;
    public static final int resourceIdUpperQ3 = 2131364093;
    public static final int resourceIdUpperQ4 = 2131364385;
    public static final int resourceIdUpperR = 2131362803;
    public static final int resourceIdUpperR0 = 2131363083;
    public static final int resourceIdUpperR1 = 2131363363;
    public static final int resourceIdUpperR2 = 2131363750;
    public static final int resourceIdUpperR3 = 2131364149;
    public static final int resourceIdUpperR4 = 2131364393;
    public static final int resourceIdUpperS = 2131362805;
    public static final int resourceIdUpperS0 = 2131363093;
    public static final int resourceIdUpperS1 = 2131363366;
    public static final int resourceIdUpperS2 = 2131363751;
    public static final int resourceIdUpperS3 = 2131364153;
    public static final int resourceIdUpperS4 = 2131364398;
    public static final int resourceIdUpperT = 2131362818;
    public static final int resourceIdUpperT0 = 2131363094;
    public static final int resourceIdUpperT1 = 2131363368;
    public static final int resourceIdUpperT2 = 2131363763;
    public static final int resourceIdUpperT3 = 2131364154;
    public static final int resourceIdUpperT4 = 2131364399;
    public static final int resourceIdUpperU = 2131362833;
    public static final int resourceIdUpperU0 = 2131363095;
    public static final int resourceIdUpperU1 = 2131363369;
    public static final int resourceIdUpperU2 = 2131363772;
    public static final int resourceIdUpperU3 = 2131364157;
    public static final int resourceIdUpperU4 = 2131364409;
    public static final int resourceIdUpperV = 2131362836;
    public static final int resourceIdUpperV0 = 2131363098;
    public static final int resourceIdUpperV1 = 2131363386;
    public static final int resourceIdUpperV2 = 2131363776;
    public static final int resourceIdUpperV3 = 2131364158;
    public static final int resourceIdUpperV4 = 2131364413;
    public static final int resourceIdUpperW = 2131362837;
    public static final int resourceIdUpperW0 = 2131363099;
    public static final int resourceIdUpperW1 = 2131363387;
    public static final int resourceIdUpperW2 = 2131363792;
    public static final int resourceIdUpperW3 = 2131364159;
    public static final int resourceIdUpperW4 = 2131364421;
    public static final int resourceIdUpperX = 2131362838;
    public static final int resourceIdUpperX0 = 2131363100;
    /**
     * resourceIdUpperX1, 2131363413, is the last tier-1 value below the mbridge run, which starts
     * four higher at 2131363417.
     */
    public static final int resourceIdUpperX1 = 2131363413;
    public static final int resourceIdUpperX2 = 2131363793;
    public static final int resourceIdUpperX3 = 2131364172;
    public static final int resourceIdUpperX4 = 2131364446;
    public static final int resourceIdUpperY = 2131362839;
    public static final int resourceIdUpperY0 = 2131363110;
    /**
     * resourceIdUpperY1 jumps to 2131363562, past the whole mbridge run that ends at 2131363559.
     * Tier-1 order still holds because 2131363562 is above resourceIdUpperX1 at 2131363413 and
     * below resourceIdUpperZ1 at 2131363604.
     */
    public static final int resourceIdUpperY1 = 2131363562;
    public static final int resourceIdUpperY2 = 2131363795;
    public static final int resourceIdUpperY3 = 2131364175;
    public static final int resourceIdUpperY4 = 2131364447;
    public static final int resourceIdUpperZ = 2131362841;
    public static final int resourceIdUpperZ0 = 2131363119;
    public static final int resourceIdUpperZ1 = 2131363604;
    public static final int resourceIdUpperZ2 = 2131363798;
    /**
     * resourceIdUpperZ3, 2131364186, closes tier 3, four below resourceIdLowerA4 at 2131364190,
     * where tier 4 opens.
     */
    public static final int resourceIdUpperZ3 = 2131364186;
    /**
     * This is the highest literal in the file, 2131364448. With resourceIdLowerA at 2131361894 as
     * the lowest, the 455 literal fields span only 2554 numbers, and many values in that span are
     * used by no literal here.
     */
    public static final int resourceIdUpperZ4 = 2131364448;
    /**
     * Lower-case lettered literals begin here. resourceIdLowerA, 2131361894, is the smallest value
     * in the file, and the suffixless lower-case run ends at resourceIdLowerZ, 2131362598, one
     * below resourceIdUpperA.
     */
    public static final int resourceIdLowerA = 2131361894;
    /**
     * resourceIdLowerA0 is 2131362842, one above resourceIdUpperZ at 2131362841, so the suffixless
     * upper-case run and tier 0 meet with no gap.
     */
    public static final int resourceIdLowerA0 = 2131362842;
    public static final int resourceIdLowerA1 = 2131363132;
    /**
     * resourceIdLowerA2 at 2131363607 opens tier 2, three above resourceIdUpperZ1 at 2131363604,
     * which closes tier 1.
     */
    public static final int resourceIdLowerA2 = 2131363607;
    /**
     * resourceIdLowerA3 at 2131363799 is one above resourceIdUpperZ2 at 2131363798, the boundary
     * between tiers 2 and 3.
     */
    public static final int resourceIdLowerA3 = 2131363799;
    public static final int resourceIdLowerA4 = 2131364190;
    public static final int resourceIdLowerB = 2131361903;
    public static final int resourceIdLowerB0 = 2131362844;
    public static final int resourceIdLowerB1 = 2131363146;
    public static final int resourceIdLowerB2 = 2131363608;
    public static final int resourceIdLowerB3 = 2131363818;
    public static final int resourceIdLowerB4 = 2131364196;
    public static final int resourceIdLowerC = 2131361907;
    public static final int resourceIdLowerC0 = 2131362850;
    public static final int resourceIdLowerC1 = 2131363147;
    public static final int resourceIdLowerC2 = 2131363609;
    public static final int resourceIdLowerC3 = 2131363846;
    public static final int resourceIdLowerC4 = 2131364197;
    public static final int resourceIdLowerD = 2131361913;
    public static final int resourceIdLowerD0 = 2131362852;
    public static final int resourceIdLowerD1 = 2131363150;
    public static final int resourceIdLowerD2 = 2131363610;
    public static final int resourceIdLowerD3 = 2131363847;
    public static final int resourceIdLowerD4 = 2131364198;
    /**
     * resourceIdLowerE jumps to 2131362335 from resourceIdLowerD at 2131361913. At 422, this is
     * the largest step between neighbouring letters in any lettered run here.
     */
    public static final int resourceIdLowerE = 2131362335;
    public static final int resourceIdLowerE0 = 2131362853;
    public static final int resourceIdLowerE1 = 2131363156;
    public static final int resourceIdLowerE2 = 2131363611;
    public static final int resourceIdLowerE3 = 2131363855;
    public static final int resourceIdLowerE4 = 2131364199;
    public static final int resourceIdLowerF = 2131362372;
    public static final int resourceIdLowerF0 = 2131362854;
    public static final int resourceIdLowerF1 = 2131363158;
    public static final int resourceIdLowerF2 = 2131363613;
    public static final int resourceIdLowerF3 = 2131363861;
    public static final int resourceIdLowerF4 = 2131364203;
    public static final int resourceIdLowerG = 2131362387;
    public static final int resourceIdLowerG0 = 2131362858;
    public static final int resourceIdLowerG1 = 2131363163;
    public static final int resourceIdLowerG2 = 2131363614;
    public static final int resourceIdLowerG3 = 2131363877;
    public static final int resourceIdLowerG4 = 2131364204;
    public static final int resourceIdLowerH = 2131362390;
    public static final int resourceIdLowerH0 = 2131362872;
    public static final int resourceIdLowerH1 = 2131363164;
    public static final int resourceIdLowerH2 = 2131363615;
    public static final int resourceIdLowerH3 = 2131363878;
    public static final int resourceIdLowerH4 = 2131364205;
    public static final int resourceIdLowerI = 2131362395;
    public static final int resourceIdLowerI0 = 2131362881;
    public static final int resourceIdLowerI1 = 2131363166;
    public static final int resourceIdLowerI2 = 2131363616;
    public static final int resourceIdLowerI3 = 2131363881;
    public static final int resourceIdLowerI4 = 2131364207;
    public static final int resourceIdLowerJ = 2131362475;
    public static final int resourceIdLowerJ0 = 2131362899;
    public static final int resourceIdLowerJ1 = 2131363167;
    public static final int resourceIdLowerJ2 = 2131363617;
    public static final int resourceIdLowerJ3 = 2131363882;
    public static final int resourceIdLowerJ4 = 2131364209;
    public static final int resourceIdLowerK = 2131362479;
    public static final int resourceIdLowerK0 = 2131362909;
    public static final int resourceIdLowerK1 = 2131363171;
    public static final int resourceIdLowerK2 = 2131363618;
    public static final int resourceIdLowerK3 = 2131363889;
    public static final int resourceIdLowerK4 = 2131364211;
    public static final int resourceIdLowerL = 2131362489;
    /**
     * resourceIdLowerL0 at 2131362966 sits 57 above resourceIdLowerK0 at 2131362909, the widest
     * step inside the tier-0 lower-case run.
     */
    public static final int resourceIdLowerL0 = 2131362966;
    public static final int resourceIdLowerL1 = 2131363173;
    public static final int resourceIdLowerL2 = 2131363619;
    public static final int resourceIdLowerL3 = 2131363890;
    public static final int resourceIdLowerL4 = 2131364213;
    public static final int resourceIdLowerM = 2131362493;
    public static final int resourceIdLowerM0 = 2131362968;
    public static final int resourceIdLowerM1 = 2131363174;
    public static final int resourceIdLowerM2 = 2131363620;
    public static final int resourceIdLowerM3 = 2131363891;
    public static final int resourceIdLowerM4 = 2131364221;
    public static final int resourceIdLowerN = 2131362495;
    public static final int resourceIdLowerN0 = 2131362970;
    public static final int resourceIdLowerN1 = 2131363175;
    public static final int resourceIdLowerN2 = 2131363621;
    public static final int resourceIdLowerN3 = 2131363894;
    public static final int resourceIdLowerN4 = 2131364232;
    public static final int resourceIdLowerO = 2131362496;
    public static final int resourceIdLowerO0 = 2131362981;
    public static final int resourceIdLowerO1 = 2131363176;
    public static final int resourceIdLowerO2 = 2131363622;
    public static final int resourceIdLowerO3 = 2131363915;
    public static final int resourceIdLowerO4 = 2131364247;
    public static final int resourceIdLowerP = 2131362502;
    public static final int resourceIdLowerP0 = 2131362994;
    public static final int resourceIdLowerP1 = 2131363178;
    public static final int resourceIdLowerP2 = 2131363623;
    public static final int resourceIdLowerP3 = 2131363920;
    public static final int resourceIdLowerP4 = 2131364248;
    public static final int resourceIdLowerQ = 2131362510;
    public static final int resourceIdLowerQ0 = 2131362995;
    public static final int resourceIdLowerQ1 = 2131363180;
    public static final int resourceIdLowerQ2 = 2131363625;
    public static final int resourceIdLowerQ3 = 2131363927;
    public static final int resourceIdLowerQ4 = 2131364251;
    public static final int resourceIdLowerR = 2131362511;
    public static final int resourceIdLowerR0 = 2131363009;
    public static final int resourceIdLowerR1 = 2131363181;
    public static final int resourceIdLowerR2 = 2131363626;
    public static final int resourceIdLowerR3 = 2131363928;
    public static final int resourceIdLowerR4 = 2131364263;
    public static final int resourceIdLowerS = 2131362512;
    public static final int resourceIdLowerS0 = 2131363010;
    public static final int resourceIdLowerS1 = 2131363182;
    public static final int resourceIdLowerS2 = 2131363627;
    public static final int resourceIdLowerS3 = 2131363929;
    public static final int resourceIdLowerS4 = 2131364268;
    public static final int resourceIdLowerT = 2131362515;
    public static final int resourceIdLowerT0 = 2131363011;
    public static final int resourceIdLowerT1 = 2131363183;
    public static final int resourceIdLowerT2 = 2131363631;
    public static final int resourceIdLowerT3 = 2131363930;
    public static final int resourceIdLowerT4 = 2131364270;
    public static final int resourceIdLowerU = 2131362516;
    public static final int resourceIdLowerU0 = 2131363012;
    public static final int resourceIdLowerU1 = 2131363184;
    public static final int resourceIdLowerU2 = 2131363632;
    public static final int resourceIdLowerU3 = 2131363941;
    public static final int resourceIdLowerU4 = 2131364272;
    public static final int resourceIdLowerV = 2131362524;
    public static final int resourceIdLowerV0 = 2131363016;
    public static final int resourceIdLowerV1 = 2131363185;
    public static final int resourceIdLowerV2 = 2131363633;
    public static final int resourceIdLowerV3 = 2131363959;
    public static final int resourceIdLowerV4 = 2131364275;
    public static final int resourceIdLowerW = 2131362525;
    public static final int resourceIdLowerW0 = 2131363017;
    public static final int resourceIdLowerW1 = 2131363186;
    public static final int resourceIdLowerW2 = 2131363634;
    public static final int resourceIdLowerW3 = 2131363960;
    public static final int resourceIdLowerW4 = 2131364277;
    public static final int resourceIdLowerX = 2131362564;
    public static final int resourceIdLowerX0 = 2131363018;
    public static final int resourceIdLowerX1 = 2131363191;
    public static final int resourceIdLowerX2 = 2131363635;
    public static final int resourceIdLowerX3 = 2131363961;
    public static final int resourceIdLowerX4 = 2131364278;
    public static final int resourceIdLowerY = 2131362569;
    public static final int resourceIdLowerY0 = 2131363021;
    public static final int resourceIdLowerY1 = 2131363192;
    public static final int resourceIdLowerY2 = 2131363636;
    public static final int resourceIdLowerY3 = 2131363970;
    public static final int resourceIdLowerY4 = 2131364284;
    public static final int resourceIdLowerZ = 2131362598;
    public static final int resourceIdLowerZ0 = 2131363025;
    public static final int resourceIdLowerZ1 = 2131363195;
    public static final int resourceIdLowerZ2 = 2131363637;
    public static final int resourceIdLowerZ3 = 2131363978;
    /**
     * resourceIdLowerZ4, 2131364285, is one below resourceIdUpperA4 at 2131364286, so the tier-4
     * lower-case and upper-case runs meet with no gap. It is the last literal before the
     * R.id-backed block.
     */
    public static final int resourceIdLowerZ4 = 2131364285;

    // Ids of the views that the edit screens and their bindings look up.
    public static final int EDIT_UNLOCK_CONFIRM_CANCEL = R.id.EDIT_UNLOCK_CONFIRM_CANCEL;
    /**
     * This and its two neighbours are the only upper-case names in the block, and they lead it
     * because upper-case letters sort below lower-case in ASCII. The rest of the block follows
     * ASCII order of name as well.
     */
    public static final int EDIT_UNLOCK_CONFIRM_CLOSE = R.id.EDIT_UNLOCK_CONFIRM_CLOSE;
    public static final int EDIT_UNLOCK_CONFIRM_CONFIRM = R.id.EDIT_UNLOCK_CONFIRM_CONFIRM;
    /**
     * Each field repeats the name on its right exactly, so renaming or removing that field in R.id
     * stops this class from compiling rather than leaving a stale number. Unlike the literals
     * above, no value is written here; it is read from R.id.
     */
    public static final int actionButton = R.id.actionButton;
    public static final int action_row = R.id.action_row;
    public static final int ad_container = R.id.ad_container;
    public static final int audioDuration = R.id.audioDuration;
    public static final int audioName = R.id.audioName;
    public static final int backButton = R.id.backButton;
    public static final int bottomImage = R.id.bottomImage;
    public static final int btnClip = R.id.btnClip;
    public static final int btnConfirm = R.id.btnConfirm;
    public static final int btnCropPlay = R.id.btnCropPlay;
    public static final int cardContentLayout = R.id.cardContentLayout;
    public static final int cardDivider = R.id.cardDivider;
    public static final int cardInfoLayout = R.id.cardInfoLayout;
    /**
     * cardView sorts before card_background and card_sticker because 'V' (86) is below '_' (95).
     * The same rule places nameText before name_text and titleText before title_text further down.
     */
    public static final int cardView = R.id.cardView;
    public static final int card_background = R.id.card_background;
    public static final int card_sticker = R.id.card_sticker;
    public static final int category_content = R.id.category_content;
    public static final int category_icon = R.id.category_icon;
    public static final int circleProgress = R.id.circleProgress;
    public static final int closeImage = R.id.closeImage;
    public static final int confirmText = R.id.confirmText;
    public static final int control_group = R.id.control_group;
    public static final int copyImage = R.id.copyImage;
    public static final int count_card = R.id.count_card;
    public static final int count_text = R.id.count_text;
    public static final int coverLayout = R.id.coverLayout;
    public static final int detailText = R.id.detailText;
    public static final int divider = R.id.divider;
    public static final int dividerView = R.id.dividerView;
    public static final int duration_card = R.id.duration_card;
    public static final int duration_text = R.id.duration_text;
    public static final int effect_list = R.id.effect_list;
    public static final int emptyLayout = R.id.emptyLayout;
    public static final int emptyView = R.id.emptyView;
    public static final int filter_list = R.id.filter_list;
    public static final int fireText = R.id.fireText;
    public static final int frame_bottom = R.id.frame_bottom;
    public static final int frame_left = R.id.frame_left;
    public static final int frame_right = R.id.frame_right;
    public static final int frame_toolbar = R.id.frame_toolbar;
    /**
     * frame_top follows frame_toolbar because 'o' in "too" sorts below 'p' in "top".
     */
    public static final int frame_top = R.id.frame_top;
    public static final int groupViewPager = R.id.groupViewPager;
    public static final int header_layout = R.id.header_layout;
    public static final int heatIcon = R.id.heatIcon;
    public static final int heatItemLayout = R.id.heatItemLayout;
    public static final int heatSubtitle = R.id.heatSubtitle;
    public static final int heatTitle = R.id.heatTitle;
    public static final int hint_frame = R.id.hint_frame;
    public static final int hint_text = R.id.hint_text;
    public static final int icon_back = R.id.icon_back;
    public static final int icon_close = R.id.icon_close;
    public static final int icon_confirm = R.id.icon_confirm;
    public static final int icon_crop = R.id.icon_crop;
    public static final int icon_erase = R.id.icon_erase;
    public static final int icon_filter = R.id.icon_filter;
    public static final int icon_flip = R.id.icon_flip;
    public static final int icon_hide = R.id.icon_hide;
    public static final int icon_more = R.id.icon_more;
    public static final int icon_play = R.id.icon_play;
    public static final int icon_redo = R.id.icon_redo;
    public static final int icon_rotate = R.id.icon_rotate;
    public static final int icon_save = R.id.icon_save;
    public static final int icon_share = R.id.icon_share;
    public static final int icon_sticker = R.id.icon_sticker;
    public static final int icon_text = R.id.icon_text;
    public static final int icon_undo = R.id.icon_undo;
    public static final int importButton = R.id.importButton;
    public static final int indicator_text = R.id.indicator_text;
    public static final int inputEditText = R.id.inputEditText;
    public static final int inputImage = R.id.inputImage;
    public static final int itemBackground = R.id.itemBackground;
    public static final int itemContentLayout = R.id.itemContentLayout;
    public static final int itemIcon = R.id.itemIcon;
    public static final int itemImage = R.id.itemImage;
    public static final int itemLinearLayout = R.id.itemLinearLayout;
    public static final int itemText = R.id.itemText;
    public static final int ivCursor = R.id.ivCursor;
    public static final int ivPlay = R.id.ivPlay;
    /**
     * ivCursor and ivPlay come before iv_cover, iv_none and iv_selected because capital letters
     * sort below the underscore.
     */
    public static final int iv_cover = R.id.iv_cover;
    public static final int iv_none = R.id.iv_none;
    public static final int iv_selected = R.id.iv_selected;
    public static final int label_layout = R.id.label_layout;
    public static final int label_text = R.id.label_text;
    public static final int layout_fg = R.id.layout_fg;
    public static final int loadingAnimation = R.id.loadingAnimation;
    public static final int musicAlphaView = R.id.musicAlphaView;
    public static final int musicHeaderLayout = R.id.musicHeaderLayout;
    public static final int musicPanelTitle = R.id.musicPanelTitle;
    public static final int musicViewPager = R.id.musicViewPager;
    /**
     * mvFilterRenderLayout follows the music names because 'u' sorts below 'v' in the second
     * letter.
     */
    public static final int mvFilterRenderLayout = R.id.mvFilterRenderLayout;
    public static final int nameText = R.id.nameText;
    public static final int name_card = R.id.name_card;
    /**
     * nameText, name_card and name_text are three distinct fields, each tied to its own R.id name.
     * nameText and name_text differ only by case and underscore, so the spelling a caller picks
     * decides which id it gets.
     */
    public static final int name_text = R.id.name_text;
    public static final int noConnectText = R.id.noConnectText;
    public static final int panelLayout = R.id.panelLayout;
    public static final int popularityImage = R.id.popularityImage;
    public static final int preview_container = R.id.preview_container;
    public static final int progressLayout = R.id.progressLayout;
    public static final int progressView = R.id.progressView;
    /**
     * progressLayout, progressView and progress_bar are separate ids, ordered with capitals first
     * and the underscore last.
     */
    public static final int progress_bar = R.id.progress_bar;
    public static final int purchaseDialog = R.id.purchaseDialog;
    public static final int recyclerView = R.id.recyclerView;
    public static final int redFireImage = R.id.redFireImage;
    public static final int resetImage = R.id.resetImage;
    public static final int saveImage = R.id.saveImage;
    public static final int spacer_bottom = R.id.spacer_bottom;
    public static final int status_text = R.id.status_text;
    public static final int subtitle_frame = R.id.subtitle_frame;
    public static final int subtitle_text = R.id.subtitle_text;
    public static final int tagHeatView = R.id.tagHeatView;
    public static final int thumbnail_image = R.id.thumbnail_image;
    public static final int timeText = R.id.timeText;
    public static final int titleText = R.id.titleText;
    /**
     * title_text and titleText on the line above are separate R.id names, so using one where the
     * other is meant yields a different id without any compile error.
     */
    public static final int title_text = R.id.title_text;
    public static final int tool_list = R.id.tool_list;
    /**
     * tool_list sorts before tools_row because '_' (95) is below 's' (115), and both come before
     * topImage because 'o' is below 'p' in the third letter.
     */
    public static final int tools_row = R.id.tools_row;
    public static final int topImage = R.id.topImage;
    public static final int tvClipTime = R.id.tvClipTime;
    /**
     * tvClipTime comes before tvClipTip because 'm' is below 'p', and both come before tv_name
     * because capitals sort below '_'.
     */
    public static final int tvClipTip = R.id.tvClipTip;
    public static final int tv_name = R.id.tv_name;
    public static final int unlockLottie = R.id.unlockLottie;
    public static final int value_card = R.id.value_card;
    public static final int value_text = R.id.value_text;
    public static final int viewCursorSpace = R.id.viewCursorSpace;
    public static final int viewLastPadding = R.id.viewLastPadding;
    public static final int viewStartSpace = R.id.viewStartSpace;
    public static final int vipBadgeLayout = R.id.vipBadgeLayout;
    public static final int vipIcon = R.id.vipIcon;
    public static final int vipImage = R.id.vipImage;
    public static final int vipTagLayout = R.id.vipTagLayout;
    public static final int vipTimeText = R.id.vipTimeText;
    /**
     * This is the last entry. waveRecyclerView follows the vip names because 'w' is above 'v',
     * which keeps the block in ASCII order to its end.
     */
    public static final int waveRecyclerView = R.id.waveRecyclerView;
}
