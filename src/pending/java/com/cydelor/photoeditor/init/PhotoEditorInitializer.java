package com.cydelor.photoeditor.init;

import com.cydelor.photoeditor.MainApplication;

public class PhotoEditorInitializer {
    public static void init(MainApplication a) { }
}
