// Stand-in for Google Mobile Ads: one adapter's start-up state.
package com.google.android.gms.ads.initialization;

public class AdapterStatus {
    public enum State { NOT_READY, READY }

    public State getInitializationState() {
        return State.READY;
    }

    public int getLatency() {
        return 0;
    }
}
