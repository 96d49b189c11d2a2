package com.cydelor.fxeditor;

import android.util.Log;

/** What the editor module reports to the app: it logs the mode changes. */
public class EditorSdkCallback {
    public void onModeChanged(int mode) {
        Log.d("EditorSdk", "mode " + mode);
    }
}
