/*
 * Holds two R.string ids: the gallery's all-files bucket name and the crop-too-small tip.
 */
package com.cydelor.edit;

import picture.editor.pictureeditor.pics.fx.R;

/** Texts of the gallery's data. */
public final class StringRes {
    public static final int all_files_bucket_name = R.string.all_files_bucket_name;
    public static final int cropTooSmallTip = R.string.ai_crop_too_small_tip;

    private StringRes() {
    }
}
