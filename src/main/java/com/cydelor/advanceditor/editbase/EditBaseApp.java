package com.cydelor.advanceditor.editbase;

import android.content.Context;

/** The editor module's hold on the application context. */
public class EditBaseApp {
    private static final EditBaseApp INSTANCE = new EditBaseApp();
    public Context context;

    public static EditBaseApp getInstance() {
        return INSTANCE;
    }
}
