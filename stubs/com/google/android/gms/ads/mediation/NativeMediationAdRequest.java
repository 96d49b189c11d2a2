// Stand-in for Google Mobile Ads (before 20): a mediation request for a native ad.
package com.google.android.gms.ads.mediation;

public interface NativeMediationAdRequest extends MediationAdRequest {
}
