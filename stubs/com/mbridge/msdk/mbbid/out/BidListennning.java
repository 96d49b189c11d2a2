// Stand-in for the Mintegral ad SDK: hears a bid's answer.
package com.mbridge.msdk.mbbid.out;

public interface BidListennning {
    void onFailed(String error);
    void onSuccessed(BidResponsed response);
}
