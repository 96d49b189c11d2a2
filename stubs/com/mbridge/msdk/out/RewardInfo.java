// Stand-in for the Mintegral ad SDK: whether a rewarded ad was watched to its end.
package com.mbridge.msdk.out;

public class RewardInfo {
    private final boolean complete;

    public RewardInfo(boolean complete) {
        this.complete = complete;
    }

    public boolean isCompleteView() {
        return complete;
    }
}
