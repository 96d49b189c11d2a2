package com.cydelor.advanceditor.editbase.resource.callback.download;

import java.util.List;

/** Hears, on the UI thread, whether a stamp category's pictures could be loaded. */
public interface StampLoadCallback {
    void onSuccess(List<String> stamps);

    void onFailure();
}
