/*
 * Gathers R.string ids for edit, music, filter, save, gallery permission and crop messages as
 * static final ints, under the names callers use. The private constructor prevents instances.
 */
package com.cydelor.edit;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Texts of the edit screens.
 */
public final class StringRes2 {
    /**
     * str_network_error (ai_network_error), network_error (common_network_error) and
     * networkUnavailable (network_unavailable) point at three distinct resources. Each network
     * message has to be edited separately.
     */
    public static final int str_network_error = R.string.ai_network_error;
    public static final int str_hug_image_failed = R.string.ai_hug_image_failed;
    public static final int str_hug_max_limited_des = R.string.ai_hug_max_limited_des;
    public static final int edit_dialog_ok = R.string.ai_dialog_ok;
    public static final int str_hug_get_pro = R.string.ai_hug_get_pro;
    public static final int str_hug_single_title = R.string.ai_hug_single_title;
    public static final int str_hug_single_tip = R.string.ai_hug_single_tip;
    public static final int str_hug_multi_tip = R.string.ai_hug_multi_tip;
    /**
     * ve_template_fail1 points at ai_template_ad_failed; because the field and resource names
     * differ, search by resource name when tracing where this text appears.
     */
    public static final int ve_template_fail1 = R.string.ai_template_ad_failed;
    public static final int ad_empty = R.string.ai_ad_empty;
    public static final int expand_failed = R.string.ai_expand_failed;
    public static final int image_load_failed = R.string.ai_image_load_failed;
    public static final int expand_300_tip = R.string.ai_expand_300_tip;
    // the cloud music screen and the filter list (part 11b)
    public static final int networkUnavailable = R.string.network_unavailable;
    public static final int network_error = R.string.common_network_error;
    public static final int load_failed = R.string.edit_filter_load_failed;
    public static final int invalidMusicFile = R.string.edit_music_invalid_file;
    public static final int downloadFailed = R.string.edit_music_download_failed;
    public static final int musicLoadingTip = R.string.edit_music_loading_tip;
    public static final int musicLocalNewFileCount = R.string.edit_music_local_new_file_count;

    /**
     * saveProgress here is a string id, while LayoutRes has a field of the same name that is a
     * layout id. The class prefix decides which one a caller gets.
     */
    public static final int saveProgress = R.string.edit_save_progress;
    public static final int saveFailed = R.string.edit_save_failed;
    public static final int APP_NAME = R.string.app_name;
    public static final int FOLDER_TITLE = R.string.gallery_folder_title;
    public static final int CAMERA_REQUEST_TIP = R.string.gallery_camera_request_tip;
    public static final int STORAGE_REQUEST_TIP = R.string.gallery_storage_request_tip;
    public static final int CAMERA_PERMISSION_SETTING_TIP = R.string.gallery_camera_setting_tip;
    public static final int STORAGE_PERMISSION_SETTING_TIP = R.string.gallery_storage_setting_tip;
    /**
     * CAMERA_SETTING_BUTTON and STORAGE_SETTING_BUTTON both resolve to gallery_go_setting, so the
     * two permission prompts share one button label.
     */
    public static final int CAMERA_SETTING_BUTTON = R.string.gallery_go_setting;
    public static final int STORAGE_SETTING_BUTTON = R.string.gallery_go_setting;
    public static final int captureFileMissing = R.string.gallery_capture_file_missing;
    public static final int clipFailed = R.string.gallery_clip_failed;
    public static final int empty_portrait_tips = R.string.empty_portrait_tips;
    public static final int video_unavailable = R.string.video_unavailable;
    public static final int image_unavailable = R.string.image_unavailable;
    public static final int videoPlayError = R.string.aigc_video_play_error;
    public static final int noFaceFound = R.string.gallery_no_face;
    /**
     * stringMaxItemsTip and clipFailedMessage are edit_ resources, separate from the gallery_
     * clipFailed text above.
     */
    public static final int stringMaxItemsTip = R.string.edit_max_items_tip;
    public static final int clipFailedMessage = R.string.edit_clip_failed;
    /**
     * cropTitle and crop_failed_tip come from different resource families (edit_ and ai_), so the
     * crop texts live in two places.
     */
    public static final int cropTitle = R.string.edit_crop_title_p11;
    public static final int mode_photos = R.string.mode_photos;
    public static final int mode_text = R.string.mode_text;
    private StringRes2() {
    }    public static final int proButtonText = R.string.magic_pro_button_text;
    public static final int crop_failed_tip = R.string.ai_crop_failed_tip;

}
