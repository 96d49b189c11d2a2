package com.lanbetec.preload

/** The template task screen hears its preload task: the progress shown, and the page being ready. */
interface PreloadProgressListener {
    fun onTaskProgress(progress: Int)

    fun onPageReady()
}
