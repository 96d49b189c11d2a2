package animator

import android.os.Handler
import android.os.Looper

/**
 * Simulated progress on the main thread: from [progressStart] the value grows by [progressEnd]
 * every [timeDuration] ms, and each new value goes to [progressListener]. The owner caps it.
 */
class ProgressAnimator private constructor(
    private val step: Float,
    private val timeDuration: Long,
    private var value: Float,
    private val progressListener: (Float) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            value += step
            progressListener(value)
            handler.postDelayed(this, timeDuration)
        }
    }

    var isStarted: Boolean = false
        private set

    fun start() {
        if (isStarted) return
        isStarted = true
        handler.postDelayed(tick, timeDuration)
    }

    fun cancel() {
        handler.removeCallbacks(tick)
        isStarted = false
    }

    companion object {
        fun create(
            progressEnd: Float,
            timeDuration: Long,
            progressStart: Float,
            progressListener: (Float) -> Unit,
        ): ProgressAnimator = ProgressAnimator(progressEnd, timeDuration, progressStart, progressListener)
    }
}
