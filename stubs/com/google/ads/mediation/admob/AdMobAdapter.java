// Stand-in for Google Mobile Ads: the AdMob adapter class, named as the key of request extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
