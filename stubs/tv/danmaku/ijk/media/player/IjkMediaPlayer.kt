// Stand-in for ijkplayer (tv.danmaku.ijk.media.player.IjkMediaPlayer): plays through the platform's
// MediaPlayer.
package tv.danmaku.ijk.media.player

import android.media.MediaPlayer

class IjkMediaPlayer : IMediaPlayer {
    private val player = MediaPlayer()

    val isPlaying: Boolean
        get() = runCatching { player.isPlaying }.getOrDefault(false)

    var isLooping: Boolean
        get() = player.isLooping
        set(value) { player.isLooping = value }

    fun setDataSource(path: String) = player.setDataSource(path)

    fun setOnPreparedListener(listener: IMediaPlayer.OnPreparedListener?) {
        player.setOnPreparedListener { listener?.onPrepared(this) }
    }

    fun prepareAsync() = player.prepareAsync()
    /**
     * Start, pause, stop and seekTo swallow every error here, unlike ijkplayer's own methods,
     * which declare IllegalStateException.
     */
    fun start() = runCatching { player.start() }.let { }
    fun pause() = runCatching { player.pause() }.let { }
    fun stop() = runCatching { player.stop() }.let { }
    fun reset() = player.reset()
    fun release() = player.release()
    fun seekTo(ms: Long) = runCatching { player.seekTo(ms.toInt()) }.let { }
    fun setVolume(left: Float, right: Float) = player.setVolume(left, right)
}
