// Stand-in for the Mintegral ad SDK: bids for a unit. The stand-in's answer is a token for its
// placeholder ad, at a price of 0.
package com.mbridge.msdk.mbbid.out;

import com.mbridge.msdk.out.MBridgeSDKFactory;

public class BidManager {
    private final String unitId;
    private BidListennning listener;

    public BidManager(BannerBidRequestParams params) {
        this.unitId = params.getUnitId();
    }

    public BidManager(String placementId, String unitId) {
        this.unitId = unitId;
    }

    public void setBidListener(BidListennning l) {
        listener = l;
    }

    public void bid() {
        MBridgeSDKFactory.answer(() -> {
            if (listener != null) listener.onSuccessed(new BidResponsed("token-" + unitId + "-" + System.nanoTime(), "0"));
        }, error -> {
            if (listener != null) listener.onFailed(error);
        });
    }
}
