package com.cydelor.base.executors.threadpool

import java.util.concurrent.Executors

/** The app's pool for background tasks, one thread per processor. */
object ThreadPool {
    private val executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors().coerceAtLeast(2))

    @JvmStatic
    fun submit(task: ThreadTask<*>) {
        task.future = executor.submit { task.execute() }
    }

    @JvmStatic
    fun cancel(tasks: List<ThreadTask<*>>) {
        tasks.forEach { it.cancel() }
    }
}
