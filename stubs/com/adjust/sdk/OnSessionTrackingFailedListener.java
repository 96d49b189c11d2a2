// Stand-in for the Adjust SDK's OnSessionTrackingFailedListener (com.adjust.sdk, not served).
package com.adjust.sdk;

public interface OnSessionTrackingFailedListener {
    void onFinishedSessionTrackingFailed(AdjustSessionFailure failureResponseData);
}
