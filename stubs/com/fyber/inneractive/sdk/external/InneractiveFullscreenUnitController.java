// Stand-in for Digital Turbine (Fyber Marketplace): shows a spot's full-screen ad (a placeholder
// over the activity); a rewarded spot grants its reward once shown.
package com.fyber.inneractive.sdk.external;

import android.app.Activity;

/**
 * addContentController ignores its controller, which the real SDK uses to play the ad's video;
 * impression, reward and the events listener's callbacks all fire within show() itself.
 */
public class InneractiveFullscreenUnitController extends InneractiveUnitController {
    private Object listener;
    private InneractiveFullScreenAdRewardedListener rewardedListener;

    public void addContentController(InneractiveFullscreenVideoContentController controller) {}

    public void setEventsListener(InneractiveFullscreenAdEventsListener l) {
        listener = l;
    }

    public void setRewardedListener(InneractiveFullScreenAdRewardedListener l) {
        rewardedListener = l;
    }

    public void show(Activity activity) {
        InneractiveFullscreenAdEventsListener events = (InneractiveFullscreenAdEventsListener) listener;
        if (spot == null || !spot.isReady()) {
            if (events != null) events.onAdEnteredErrorState(spot, new AdDisplayError("not ready"));
            return;
        }
        spot.consume();
        InneractiveAdManager.showPlaceholder(activity, rewardedListener != null ? "Rewarded ad" : "Interstitial ad", () -> {
            if (events != null) events.onAdDismissed(spot);
        });
        if (listener instanceof InneractiveAdViewEventsListenerWithImpressionData) {
            ((InneractiveAdViewEventsListenerWithImpressionData) listener).onAdImpression(spot, new ImpressionData(0));
        } else if (events != null) {
            events.onAdImpression(spot);
        }
        if (rewardedListener != null) rewardedListener.onAdRewarded(spot);
    }
}
