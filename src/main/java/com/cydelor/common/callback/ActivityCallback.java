package com.cydelor.common.callback;

/** What a legacy screen offers the views it hosts. */
public interface ActivityCallback {
    /** Opens the partner story app. */
    void onUnfoldRequested();
}
