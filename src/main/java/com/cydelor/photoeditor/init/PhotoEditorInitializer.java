package com.cydelor.photoeditor.init;

import android.app.Application;

import com.cydelor.common.utils.AppContextHolder;

/** Sets up the photo editor module when the legacy application starts: the holder that code without a context reads. */
public class PhotoEditorInitializer {
    public static void init(Application app) {
        AppContextHolder.init(app);
    }
}
