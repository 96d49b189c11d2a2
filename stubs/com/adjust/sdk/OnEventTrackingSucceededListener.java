// Stand-in for the Adjust SDK's OnEventTrackingSucceededListener (com.adjust.sdk, not served).
package com.adjust.sdk;

public interface OnEventTrackingSucceededListener {
    void onFinishedEventTrackingSucceeded(AdjustEventSuccess eventSuccessResponseData);
}
