package com.cydelor.common.photoeditor;

import android.content.Context;

import com.cydelor.advanceditor.editbase.AppConfig;

/** Prepares the photo editor's folders and configuration. */
public class PhotoEditorUtil {
    public static void init(Context context) {
        AppConfig.getInstance().init(context);
        PhotoPathHelper.getTemplateDir(context);
    }
}
