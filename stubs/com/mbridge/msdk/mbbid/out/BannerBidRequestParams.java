// Stand-in for the Mintegral ad SDK: a banner bid request of a size.
package com.mbridge.msdk.mbbid.out;

public class BannerBidRequestParams {
    private final String unitId;
    private final int width;
    private final int height;

    public BannerBidRequestParams(String placementId, String unitId, int width, int height) {
        this.unitId = unitId;
        this.width = width;
        this.height = height;
    }

    public String getUnitId() {
        return unitId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
