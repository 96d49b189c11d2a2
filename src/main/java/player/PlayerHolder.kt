package player

import android.content.Context
import android.view.SurfaceHolder
import android.view.TextureView
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.video.VideoSize

/**
 * One ExoPlayer behind the app's small player API: a data source, a texture to draw on,
 * mute/loop, pause/resume and events for [PlayerEventListener]s.
 */
class PlayerHolder(context: Context) {

    private val player: ExoPlayer = ExoPlayer.Builder(context.applicationContext).build()
    private val listeners = mutableListOf<PlayerEventListener>()

    init {
        player.addListener(object : Player.Listener {
            override fun onRenderedFirstFrame() = listeners.toList().forEach { it.onRenderedFirstFrame() }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) listeners.toList().forEach { it.onPrepared() }
                listeners.toList().forEach { it.onPlaybackStateChanged(playbackState) }
            }

            override fun onPlayerError(error: PlaybackException) {
                val exo = error as? ExoPlaybackException ?: ExoPlaybackException.createForUnexpected(RuntimeException(error))
                listeners.toList().forEach { it.onPlayerError(exo) }
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) = listeners.toList().forEach {
                it.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio)
            }
        })
    }

    fun getExoPlayer(): ExoPlayer = player

    fun getCurrentPosition(): Long = player.currentPosition

    fun seekTo(positionMs: Long) {
        player.seekTo(positionMs)
    }

    /** True while the video is loading or buffering. */
    fun isLoading(): Boolean = player.playbackState == Player.STATE_BUFFERING

    fun addListener(listener: PlayerEventListener) {
        listeners.add(listener)
    }

    fun setMuted(muted: Boolean) {
        player.volume = if (muted) 0f else 1f
    }

    fun setLooping(looping: Boolean) {
        player.repeatMode = if (looping) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    }

    fun setTextureView(view: TextureView?) {
        player.setVideoTextureView(view)
    }

    /** Loads [path] (a file path or URL) and, with [autoPlay], starts as soon as it is ready. */
    fun setDataSource(path: String?, autoPlay: Boolean) {
        if (path.isNullOrEmpty()) return
        player.setMediaItem(MediaItem.fromUri(path))
        player.playWhenReady = autoPlay
        player.prepare()
    }

    /** True from a start until a pause, also while the video is still loading. */
    fun isPlaying(): Boolean = player.playWhenReady

    fun pause() {
        player.pause()
    }

    fun resume() {
        player.play()
    }

    fun setMute(mute: Boolean) = setMuted(mute)

    fun setDisplay(holder: SurfaceHolder?) {
        player.setVideoSurfaceHolder(holder)
    }

    /** Loads [path]; a playing player goes on playing it, else it starts on [play]. */
    fun setVideoPath(path: String?) = setDataSource(path, player.playWhenReady)

    fun play() = resume()

    /** Makes [listener] the only one that hears the events. */
    fun setPlayerListener(listener: PlayerEventListener?) {
        listeners.clear()
        listener?.let { listeners.add(it) }
    }

    fun setPlayWhenReady(playWhenReady: Boolean) {
        player.playWhenReady = playWhenReady
    }

    /** Loads [path]; it starts when ready if setPlayWhenReady(true) was called. */
    fun setSource(path: String?) = setDataSource(path, player.playWhenReady)

    fun setVolume(volume: Float) {
        player.volume = volume
    }

    fun setEventListener(listener: PlayerEventListener?) = setPlayerListener(listener)

    /** Length of the loaded media in milliseconds, or C.TIME_UNSET while unknown. */
    fun getDuration(): Long = player.duration

    fun stop() {
        player.stop()
    }

    fun release() {
        listeners.clear()
        player.release()
    }
}
