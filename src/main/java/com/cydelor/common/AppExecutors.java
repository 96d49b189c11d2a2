/*
 * Holds one process-wide single-thread executor, so tasks passed to execute run one at a time, in
 * the order they were submitted.
 */
package com.cydelor.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The background executor of the legacy home screen. */
public class AppExecutors {
    private static final AppExecutors INSTANCE = new AppExecutors();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static AppExecutors getInstance() { return INSTANCE; }

    public void execute(Runnable task) { executor.execute(task); }
}
