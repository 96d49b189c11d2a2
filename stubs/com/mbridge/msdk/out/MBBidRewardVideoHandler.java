// Stand-in for the Mintegral ad SDK: a rewarded video loaded from a bid token (a placeholder
// shown over the activity the handler is given); it plays to its end before it can be closed.
package com.mbridge.msdk.out;

import android.app.Activity;
import android.content.Context;

public class MBBidRewardVideoHandler {
    private final Context context;
    private final String unitId;
    private RewardVideoListener listener;
    private boolean ready;

    public MBBidRewardVideoHandler(Context context, String placementId, String unitId) {
        this.context = context;
        this.unitId = unitId;
    }

    public void setRewardVideoListener(RewardVideoListener l) {
        listener = l;
    }

    public void loadFromBid(String token) {
        MBridgeSDKFactory.answer(() -> {
            ready = true;
            if (listener != null) listener.onVideoLoadSuccess(new MBridgeIds(unitId));
        }, error -> {
            if (listener != null) listener.onVideoLoadFail(new MBridgeIds(unitId), error);
        });
    }

    public void showFromBid() {
        MBridgeIds ids = new MBridgeIds(unitId);
        if (!ready || !(context instanceof Activity)) {
            if (listener != null) listener.onShowFail(ids, "not ready");
            return;
        }
        ready = false;
        MBridgeSDKFactory.showPlaceholder((Activity) context, "Rewarded ad", () -> {
            if (listener != null) listener.onAdClose(ids, new RewardInfo(true));
        });
        if (listener != null) {
            listener.onAdShow(ids);
            listener.onVideoComplete(ids);
        }
    }

    public void clearVideoCache() {
        ready = false;
    }
}
