package playcontrol

import com.cydelor.common.utils.AppContextHolder
import player.PlayerEventListener
import player.PlayerHolder

/**
 * Plays one template video at a time for the preview: the source is set first, [start] builds
 * the player (from the beginning, or from [startPosition] when not restarting), and [stop]
 * releases it again.
 */
class PlayerController(private var startPosition: Long, private var playWhenReady: Boolean) {

    private var holder: PlayerHolder? = null
    private var listener: PlayerEventListener? = null
    private var cacheKey: String? = null
    private var source: String? = null

    /** [listener] gets the events of every player this controller builds. */
    fun setPlayerListener(listener: PlayerEventListener?, keep: Boolean) {
        this.listener = listener
        holder?.let { h -> listener?.let { h.addListener(it) } }
    }

    fun setCacheKey(key: String?) {
        cacheKey = key
    }

    fun setVideoSource(url: String?) {
        source = url
    }

    fun start(restart: Boolean) {
        val url = source ?: return
        stop()
        val h = PlayerHolder(AppContextHolder.getAppContext())
        h.setLooping(true)
        listener?.let { h.addListener(it) }
        h.setDataSource(url, playWhenReady || restart)
        if (!restart && startPosition > 0) h.seekTo(startPosition)
        holder = h
    }

    fun stop() {
        holder?.let {
            startPosition = it.getCurrentPosition()
            it.release()
        }
        holder = null
    }

    fun pause() {
        holder?.pause()
        playWhenReady = false
    }

    fun resume() {
        holder?.resume()
        playWhenReady = true
    }

    fun isPlaying(): Boolean = holder?.isPlaying() == true

    fun isLoading(): Boolean = holder?.isLoading() == true

    fun getPlayerHolder(): PlayerHolder? = holder

    fun getCurrentPosition(): Long = holder?.getCurrentPosition() ?: startPosition

    fun getPlayWhenReady(): Boolean = playWhenReady
}
