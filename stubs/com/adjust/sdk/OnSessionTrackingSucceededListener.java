// Stand-in for the Adjust SDK's OnSessionTrackingSucceededListener (com.adjust.sdk, not served).
package com.adjust.sdk;

public interface OnSessionTrackingSucceededListener {
    void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData);
}
