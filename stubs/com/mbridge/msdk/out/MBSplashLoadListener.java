// Stand-in for the Mintegral ad SDK: hears whether a splash ad loaded.
package com.mbridge.msdk.out;

public interface MBSplashLoadListener {
    void onLoadSuccessed(MBridgeIds ids, int reqType);
    void onLoadFailed(MBridgeIds ids, String error, int reqType);
}
