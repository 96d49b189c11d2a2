package com.cydelor.base.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Writes the shared copy of a template video. Marking frames needs the video engine, which this
 * build has no working form of, so the copy carries the video as it is; the task still reports
 * progress, can be paused, resumed and cancelled, and removes a cancelled copy.
 */
class WaterMarkTask internal constructor(
    private val src: File,
    private val dst: File,
    private val onProgress: (Int) -> Unit,
    private val onComplete: (Boolean) -> Unit,
    private val onError: (Int, String) -> Unit,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var paused = false
    @Volatile private var cancelled = false
    private var job: Job? = null

    internal fun start() {
        job = scope.launch {
            try {
                dst.parentFile?.mkdirs()
                val total = src.length().coerceAtLeast(1)
                var done = 0L
                src.inputStream().use { input ->
                    dst.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (isActive && !cancelled) {
                            while (paused && !cancelled) delay(50)
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            val percent = (done * 100 / total).toInt()
                            withContext(Dispatchers.Main) { onProgress(percent) }
                        }
                    }
                }
                if (cancelled) dst.delete()
                withContext(Dispatchers.Main) { onComplete(cancelled) }
            } catch (e: Exception) {
                dst.delete()
                withContext(Dispatchers.Main) { onError(-1, e.toString()) }
            }
        }
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    fun cancel() {
        cancelled = true
        paused = false
    }

    internal fun shutdown() = scope.cancel()
}
