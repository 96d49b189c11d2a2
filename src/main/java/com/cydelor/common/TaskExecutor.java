package com.cydelor.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs start-up work of the legacy application off the main thread. */
public class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    public static TaskExecutor getInstance() { return INSTANCE; }

    public void execute(Runnable task) { executor.execute(task); }
}
