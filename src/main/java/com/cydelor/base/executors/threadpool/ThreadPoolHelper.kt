package com.cydelor.base.executors.threadpool

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Named single-thread pools that a screen opens for its work and shuts down when it closes. */
object ThreadPoolHelper {
    private val pools = HashMap<String, ExecutorService>()

    @JvmStatic
    @Synchronized
    fun get(name: String): ExecutorService = pools.getOrPut(name) { Executors.newSingleThreadExecutor() }

    /** Stops the pool [name] (running work may finish); a later get opens a new one. */
    @JvmStatic
    @Synchronized
    fun shutdown(name: String) {
        pools.remove(name)?.shutdown()
    }

    /** Stops the pool [name] and cancels the work still queued or running in it. */
    @JvmStatic
    @Synchronized
    fun cancelTask(name: String) {
        pools.remove(name)?.shutdownNow()
    }
}
