// Stand-in for the Mintegral ad SDK: a won bid, its token and price.
package com.mbridge.msdk.mbbid.out;

import android.content.Context;

public class BidResponsed {
    private final String token;
    private final String price;

    public BidResponsed(String token, String price) {
        this.token = token;
        this.price = price;
    }

    public String getBidToken() {
        return token;
    }

    public String getPrice() {
        return price;
    }

    public void sendWinNotice(Context context) {}
}
