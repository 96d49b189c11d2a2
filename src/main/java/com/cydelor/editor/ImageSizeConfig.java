package com.cydelor.editor;

import com.cydelor.advanceditor.editbase.EditorConfig;

/** The longest side the effect editors decode pictures to. */
public class ImageSizeConfig {
    public static int getMaxImageSize() {
        return EditorConfig.getMaxImageSize();
    }
}
