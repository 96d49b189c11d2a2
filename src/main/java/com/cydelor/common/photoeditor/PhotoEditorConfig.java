package com.cydelor.common.photoeditor;

import com.cydelor.advanceditor.editbase.AppConfig;

/** The photo editor's view of the purchase state. */
public class PhotoEditorConfig {
    private static final PhotoEditorConfig INSTANCE = new PhotoEditorConfig();

    public static PhotoEditorConfig getInstance() {
        return INSTANCE;
    }

    public boolean isVip() {
        return AppConfig.getInstance().isVip();
    }
}
