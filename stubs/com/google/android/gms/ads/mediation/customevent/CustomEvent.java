// Stand-in for Google Mobile Ads (before 20): a custom event adapter's life cycle.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEvent {
    void onDestroy();

    void onPause();

    void onResume();
}
