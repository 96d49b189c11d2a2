package com.cydelor.ai

import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

/**
 * Starts a task (through [start], on the context given to it) whose IO worker is held where the
 * compressor asks that context for its cache dir, runs [end] on the test thread meanwhile, lets
 * the worker go on and, once it has left the task's code, answers what it threw (null if nothing).
 */
fun endWhileCompressing(app: Context, start: (Context) -> Unit, end: () -> Unit): Throwable? {
    val compressing = CountDownLatch(1)
    val goOn = CountDownLatch(1)
    val worker = AtomicReference<Thread>()
    val context = object : ContextWrapper(app) {
        override fun getCacheDir(): File {
            if (Looper.myLooper() == null && worker.compareAndSet(null, Thread.currentThread())) {
                compressing.countDown()
                goOn.await()
            }
            return super.getCacheDir()
        }
    }
    val crash = AtomicReference<Throwable>()
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> crash.set(e) }
    try {
        start(context)
        compressing.await()
        end()
        goOn.countDown()
        // Waits until the worker has left the task's code (its pool parks it).
        val thread = worker.get()
        while (thread.state == Thread.State.RUNNABLE || thread.stackTrace.any { it.className.startsWith("com.cydelor.ai.") }) {
            Thread.sleep(5)
        }
        return crash.get()
    } finally {
        Thread.setDefaultUncaughtExceptionHandler(previous)
    }
}
