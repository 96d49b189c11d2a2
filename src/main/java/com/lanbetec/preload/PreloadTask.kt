package com.lanbetec.preload

/**
 * The preparation a template task screen runs for its template's category: it starts with the
 * screen, and once its result is ready the next page opens (for a screen with a timed wait, when
 * both the result and the wait are over).
 */
interface PreloadTask {
    fun startPreload()

    /** Runs when the screen's ad has loaded or failed to load. */
    fun getAdCallback(): Runnable?

    /** Opens the page that shows the result; null until there is one. */
    fun getNextPageRunnable(): Runnable?

    fun isPreloadFinished(): Boolean

    fun isResultReady(): Boolean

    fun setCountdownFinished(finished: Boolean)
}
