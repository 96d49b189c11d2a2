// Stand-in for Digital Turbine (Fyber Marketplace): hears an ad's events with what it earned.
package com.fyber.inneractive.sdk.external;

public interface InneractiveAdViewEventsListenerWithImpressionData extends InneractiveAdViewEventsListener {
    void onAdImpression(InneractiveAdSpot spot, ImpressionData data);
}
