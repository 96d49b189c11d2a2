// Stand-in for the TopOn ad SDK: which network served an ad, and its ecpm.
package com.anythink.core.api;

import java.util.HashMap;
import java.util.Map;

public class ATAdInfo {
    private final double ecpm;
    private final String placementId;

    public ATAdInfo(double ecpm, String placementId) {
        this.ecpm = ecpm;
        this.placementId = placementId;
    }

    public double getEcpm() {
        return ecpm;
    }

    /** 66: TopOn's own exchange, which the stand-in stands for. */
    public int getNetworkFirmId() {
        return 66;
    }

    public String getNetworkPlacementId() {
        return placementId;
    }

    public Map<String, Object> getExtInfoMap() {
        return new HashMap<>();
    }

    @Override
    public String toString() {
        return "ATAdInfo(" + ecpm + ", " + placementId + ")";
    }
}
