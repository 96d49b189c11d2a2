/*
 * Owns one PlayerHolder, created muted and looping by initPlayer and released in onCleared.
 * Prepared events post true to isVideoReady.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import player.PlayerEventListener
import player.PlayerHolder

/** The muted, looping video at the top of the subscribe pages; [isVideoReady] once it can play. */
class ConfigViewModel(application: Application) : AndroidViewModel(application) {
    var playerHolder: PlayerHolder? = null
        private set
    val isVideoReady = MutableLiveData(false)

    fun initPlayer() {
        // Repeated calls keep the existing player. After releasePlayer the field is null again, so
        // the next call creates a fresh one.
        if (playerHolder != null) return
        playerHolder = PlayerHolder(getApplication()).apply {
            setMuted(true)
            setLooping(true)
            addListener(object : PlayerEventListener {
                override fun onPrepared() {
                    // postValue rather than setValue, so the callback may arrive on any thread.
                    isVideoReady.postValue(true)
                }
            })
        }
    }

    fun loadVideo(url: String, autoPlay: Boolean) {
        // Does nothing until initPlayer has run.
        playerHolder?.setDataSource(url, autoPlay)
    }

    fun pausePlayer() {
        playerHolder?.pause()
    }

    fun resumePlayer() {
        playerHolder?.resume()
    }

    fun releasePlayer() {
        playerHolder?.release()
        playerHolder = null
    }

    override fun onCleared() {
        releasePlayer()
    }
}
