// Stand-in for Google Mobile Ads: the SDK's own ad screen, known to the app by its class.
package com.google.android.gms.ads;

public class AdActivity extends android.app.Activity {
}
