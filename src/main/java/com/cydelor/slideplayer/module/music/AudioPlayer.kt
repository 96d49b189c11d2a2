/*
 * Keeps one process-wide MediaPlayer for previewing tracks, with path recording which file it
 * holds. A new path releases the old player and prepares the new one asynchronously, starting it
 * once prepared. onPause and onResume stop and restart only playback that was running.
 */
package com.cydelor.slideplayer.module.music

import android.content.Context
import android.media.MediaPlayer
import com.calnonex.component.base.component.music.IAudioPlayer

/**
 * Plays one audio file at a time for a listen before it is chosen; playing the same path again
 * pauses or resumes it.
 */
class AudioPlayer private constructor() : IAudioPlayer {
    private var player: MediaPlayer? = null
    private var path: String? = null
    private var pausedByHost = false

    override fun play(context: Context, path: String) {
        val current = player
        if (current != null && path == this.path) {
            if (current.isPlaying) current.pause() else current.start()
            return
        }
        // The previous player is released first. If setting the data source fails, player stays
        // null while path keeps the new value, so a repeat call with that path goes through a
        // fresh attempt.
        onDestroy()
        this.path = path
        MediaPlayer().apply {
            try {
                setDataSource(path)
                setOnPreparedListener { it.start() }
                prepareAsync()
                player = this
            } catch (e: Exception) {
                release()
                player = null
            }
        }
    }

    /** Whether a file is playing now. */
    fun isPlaying(): Boolean = runCatching { player?.isPlaying == true }.getOrDefault(false)

    fun currentPath(): String? = path

    override fun onDestroy() {
        player?.release()
        player = null
        path = null
    }

    override fun onResume() {
        if (pausedByHost) runCatching { player?.start() }
        pausedByHost = false
    }

    override fun onPause() {
        // pausedByHost records whether playback was running, so onResume restarts only a track the
        // host paused, not one the user had already paused.
        pausedByHost = isPlaying()
        if (pausedByHost) player?.pause()
    }

    companion object {
        private val player by lazy { AudioPlayer() }

        @JvmStatic
        fun getInstance(): AudioPlayer = player
    }
}
