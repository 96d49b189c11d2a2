package com.cydelor.edit;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Texts of the edit screens.
 */
public final class StringRes2 {
    public static final int musicLoadingTip = R.string.edit_music_loading_tip;
    public static final int musicLocalNewFileCount = R.string.edit_music_local_new_file_count;

    public static final int saveProgress = R.string.edit_save_progress;
    public static final int saveFailed = R.string.edit_save_failed;
    public static final int stringMaxItemsTip = R.string.edit_max_items_tip;
    public static final int clipFailedMessage = R.string.edit_clip_failed;
    private StringRes2() {
    }
}
