package com.cydelor.base.executors.threadpool

import java.util.concurrent.CopyOnWriteArrayList

/** Runs tasks on the ThreadPool and cancels the ones still pending by tag. */
object TaskExecutor {
    private val running = CopyOnWriteArrayList<ThreadTask<*>>()

    @JvmStatic
    fun execute(task: ThreadTask<*>) {
        running.removeAll { it.isCancelled || it.future?.isDone == true }
        running.add(task)
        ThreadPool.submit(task)
    }

    @JvmStatic
    fun cancel(tag: String) {
        running.filter { it.tag == tag }.forEach {
            it.cancel()
            running.remove(it)
        }
    }
}
