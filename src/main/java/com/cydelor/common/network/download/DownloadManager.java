/*
 * Tracks running download urls in shared sets so cancelAll can flag them all, with every method
 * locking on the class. A url is flagged only if it was running at cancelAll, and starting it
 * again clears the flag.
 */
package com.cydelor.common.network.download;

import java.util.HashSet;
import java.util.Set;

/** Keeps the downloads running, so they can all be cancelled. */
public class DownloadManager {
    private static final Set<String> running = new HashSet<>();
    private static final Set<String> cancelled = new HashSet<>();

    public static synchronized void start(String url) {
        running.add(url);
        cancelled.remove(url);
    }

    public static synchronized void finish(String url) {
        running.remove(url);
    }

    public static synchronized boolean isCancelled(String url) {
        return cancelled.contains(url);
    }

    public static synchronized void cancelAll() {
        cancelled.addAll(running);
        running.clear();
    }
}
