// Stand-in for the Mintegral ad SDK: hears whether the SDK started.
package com.mbridge.msdk.out;

public interface SDKInitStatusListener {
    void onInitSuccess();
    void onInitFail(String error);
}
