// Stand-in for the Adjust SDK (com.adjust.sdk:adjust-android v4, not served), an attribution
// service. It keeps the config, the session state and the events it is given, and sends nothing.
// With nothing sent, no attribution comes back: only a test's own reportAttribution call hands
// one to the config's listener.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    private static AdjustConfig config;
    private static boolean resumed;
    private static final List<AdjustEvent> trackedEvents = new ArrayList<>();

    private Adjust() {
    }

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static synchronized void onResume() {
        resumed = true;
    }

    public static synchronized void onPause() {
        resumed = false;
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        trackedEvents.add(event);
    }

    /** The device's Adjust id: none until the service answers, and this stand-in asks nothing. */
    public static synchronized String getAdid() {
        return null;
    }

    public static synchronized List<AdjustEvent> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }

    /** For tests: delivers an attribution as the service would after a session. */
    public static void reportAttribution(AdjustAttribution attribution) {
        OnAttributionChangedListener listener;
        synchronized (Adjust.class) {
            listener = config == null ? null : config.onAttributionChangedListener;
        }
        if (listener != null) {
            listener.onAttributionChanged(attribution);
        }
    }
}
