package com.cydelor.base;


import com.cydelor.common.utils.Logger2;

import analytics.Analytics;

/**
 * State of the current launch: cold or not, when it started, and whether the open ad was shown.
 * A cold launch (set by the Application before onCreate) creates it; the launch timings are
 * measured from its start.
 */
public class LaunchHelper {
    private static volatile LaunchHelper current;

    private final boolean coldLaunch;
    private long startTime;
    private boolean openAdShow;

    private LaunchHelper(boolean coldLaunch) {
        this.coldLaunch = coldLaunch;
        this.startTime = System.currentTimeMillis();
    }

    /** Starts a new launch record. */
    public static synchronized void setColdLaunch(boolean cold) {
        current = new LaunchHelper(cold);
    }

    public static void setLaunchStartTime(long time) {
        LaunchHelper helper = current;
        if (helper != null) {
            helper.startTime = time;
        }
    }

    /** The current launch, or null before one started. */
    public static LaunchHelper getInstance() {
        return current;
    }

    public static LaunchHelper current() {
        return current;
    }

    public boolean isColdLaunch() {
        return coldLaunch;
    }

    public boolean isOpenAdShow() {
        return openAdShow;
    }

    public boolean getOpenAdShow() {
        return openAdShow;
    }

    public void setOpenAdShow(boolean show) {
        openAdShow = show;
    }

    /** Logs and tracks the milliseconds from the launch start to now under [name]. */
    public long logTime(String name) {
        long cost = System.currentTimeMillis() - startTime;
        Logger2.info("LaunchHelper", name + " " + cost + "ms");
        Analytics.logEvent(name, "time", cost);
        return cost;
    }

}
