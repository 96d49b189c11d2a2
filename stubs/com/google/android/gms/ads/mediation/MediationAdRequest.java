// Stand-in for Google Mobile Ads (before 20): what a mediation request tells an adapter.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
