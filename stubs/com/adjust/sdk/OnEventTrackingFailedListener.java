// Stand-in for the Adjust SDK's OnEventTrackingFailedListener (com.adjust.sdk, not served).
package com.adjust.sdk;

public interface OnEventTrackingFailedListener {
    void onFinishedEventTrackingFailed(AdjustEventFailure eventFailureResponseData);
}
