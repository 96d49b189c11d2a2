package com.cydelor.mediabridgelib.abstractor;

/** Stand-in for the media bridge SDK's detector set-up (not served): records the classes chosen. */
public class MediaBridgeFactory {
    private static Class<?> trackerFactory;
    private static Class<?> detectHelper;

    public static void initDetect(Class<?> factory, Class<?> helper) {
        trackerFactory = factory;
        detectHelper = helper;
    }

    public static Class<?> getTrackerFactory() {
        return trackerFactory;
    }
}
