// Stand-in for the native face animation encoder (com.cydelor.faceanimtool.encoder.AnimateBlendEncoder),
// which renders the face into the driven video pieces. It renders nothing: on a worker thread it
// writes the first piece as the output video once every piece and the face picture are there.
package com.cydelor.faceanimtool.encoder

import android.content.Context
import java.io.File

class AnimateBlendEncoder(@Suppress("UNUSED_PARAMETER") context: Context) {
    var listener: AnimateBlendListener? = null
    private var config: AnimateBlendConfig? = null
    @Volatile private var stopped = false

    fun setWatermark(@Suppress("UNUSED_PARAMETER") param: WatermarkParam?) {}

    fun setConfig(config: AnimateBlendConfig) {
        this.config = config
    }

    fun start() {
        val job = config
        Thread {
            val pieces = job?.videos.orEmpty().map { File(it) }
            if (job == null || pieces.isEmpty() || pieces.any { !it.exists() } || !File(job.imagePath).exists()) {
                listener?.onError(-1, "invalid blend config")
                return@Thread
            }
            if (stopped) return@Thread
            pieces.first().copyTo(File(job.outputPath), overwrite = true)
            listener?.onProgressUpdate(1f, pieces.size, pieces.size)
            listener?.onSuccess()
        }.start()
    }

    fun stop() {
        stopped = true
    }

    fun release() {
        stopped = true
        listener = null
    }
}
