// Stand-in for the Mintegral ad SDK: an interstitial loaded from a bid token (a placeholder shown
// over the front activity, which the handler is given at creation).
package com.mbridge.msdk.newinterstitial.out;

import android.app.Activity;
import android.content.Context;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.mbridge.msdk.out.RewardInfo;

/**
 * The bid token is ignored and a placeholder is shown over the constructor's context, which must
 * be an Activity; the Mintegral SDK instead loads the ad the token names.
 */
public class MBBidNewInterstitialHandler {
    private final Context context;
    private final String unitId;
    private NewInterstitialListener listener;
    private boolean ready;

    public MBBidNewInterstitialHandler(Context context, String placementId, String unitId) {
        this.context = context;
        this.unitId = unitId;
    }

    public void setInterstitialVideoListener(NewInterstitialListener l) {
        listener = l;
    }

    public void loadFromBid(String token) {
        MBridgeSDKFactory.answer(() -> {
            ready = true;
            if (listener != null) listener.onResourceLoadSuccess(new MBridgeIds(unitId));
        }, error -> {
            if (listener != null) listener.onResourceLoadFail(new MBridgeIds(unitId), error);
        });
    }

    public void showFromBid() {
        MBridgeIds ids = new MBridgeIds(unitId);
        if (!ready || !(context instanceof Activity)) {
            if (listener != null) listener.onShowFail(ids, "not ready");
            return;
        }
        ready = false;
        MBridgeSDKFactory.showPlaceholder((Activity) context, "Interstitial ad", () -> {
            if (listener != null) listener.onAdClose(ids, new RewardInfo(true));
        });
        if (listener != null) listener.onAdShow(ids);
    }

    public void clearVideoCache() {
        ready = false;
    }
}
