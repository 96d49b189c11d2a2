/*
 * Plays a muted, looping video on a TextureView inside a RecyclerView holder, with a cover image
 * on top until the first frame renders; subclasses supply the views and the log tag. play()
 * releases any earlier player and builds a fresh PlayerHolder for each new path, and its listener
 * hides the cover and handles errors. pause() and resume() switch playback and the cover through
 * the paused flag. release() drops the player and resets every flag. The fields path, player,
 * paused and retried are shared by these methods and the listener callbacks, so pause() and
 * resume() do nothing until play() has set a path and a player.
 */
package com.cydelor.home.main.recommend

import android.view.TextureView
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ExoPlaybackException
import com.cydelor.common.utils.Logger
import toast.ToastUtils
import com.cydelor.home.R
import player.PlayerEventListener
import player.PlayerHolder

abstract class PlayerViewHolder(val root: View) : RecyclerView.ViewHolder(root) {

    abstract val tag: String
    abstract val textureView: TextureView
    abstract val cover: ImageView
    /**
     * Null means no video is loaded; release() clears it, and so does a second player error.
     */
    private var path: String? = null
    private var player: PlayerHolder? = null
    private var paused = false // Set by pause(), checked by resume()
    private var retried = false // Set after the first retry on a player error
    val isPlaying: Boolean
        get() = player?.isPlaying() == true

    fun play(path: String?) {
        Logger.d(tag, "play called($path)! $paused , holder=$this")
        if (path.isNullOrEmpty()) return
        // is playing, return
        if (path == this.path && isPlaying) {
            Logger.d(tag, "Same path($path), is playing, return.")
            return
        }
        // The cover stays up while the new player loads, until onRenderedFirstFrame hides it.
        cover.visibility = View.VISIBLE
        retried = false
        paused = false
        this.path = path
        // The old player is released before it is replaced, so it does not keep running next to
        // the new one on the same texture.
        player?.release()
        player = PlayerHolder(root.context)
            .apply { setMuted(true) }
            .apply { setLooping(true) }
            .apply {
                addListener(object : PlayerEventListener {
                    override fun onRenderedFirstFrame() {
                        Logger.d(tag, "onRenderedFirstFrame, holder=${this@PlayerViewHolder}")
                        cover.visibility = View.INVISIBLE
                    }

                    override fun onPlaybackStateChanged(state: Int) {
                        super.onPlaybackStateChanged(state)
                        Logger.d(tag, "onPlaybackStateChanged,state:$state, holder=${this@PlayerViewHolder}")
                    }

                    override fun onPlayerError(error: ExoPlaybackException) {
                        Logger.d(tag, "onPlayerError,errorType:${error.type},errorMessage:${error.message}")
                        // The first error loads the same path once more. The second error drops
                        // the player and clears path, so a later play() with that path starts
                        // fresh, and pause() and resume() return early.
                        if (!retried) {
                            player?.setDataSource(path, true)
                            retried = true
                        } else {
                            //下载重试一次还是失败，则认为视频资源坏掉
                            player?.release()
                            player = null
                            this@PlayerViewHolder.path = null
                            ToastUtils.show(root.context, root.context.getString(R.string.video_load_failed))
                        }
                    }

                    override fun onVideoSizeChanged(
                        width: Int,
                        height: Int,
                        unappliedRotationDegrees: Int,
                        pixelWidthHeightRatio: Float
                    ) {
                    }
                })
            }
        player?.setTextureView(textureView)
        player?.setDataSource(path, true)
    }

    fun pause() {
        Logger.d(tag, "pause called! $paused , holder=$this")
        if (path.isNullOrEmpty()) return
        // paused is set only here, so resume() acts only after a pause that really stopped
        // playback.
        if (player == null || !isPlaying) return
        cover.visibility = View.VISIBLE
        player?.pause()
        paused = true
    }

    fun resume() {
        Logger.d(tag, "resume called! $paused , holder=$this")
        if (path.isNullOrEmpty()) return
        if (player == null || isPlaying) return
        // A player that is stopped for any other reason is not restarted here.
        if (paused) {
            player?.resume()
            cover.visibility = View.INVISIBLE
            paused = false
        }
    }

    /**
     * Every flag is reset, so the recycled holder can be bound to another item and start clean.
     */
    fun release() {
        Logger.d(tag, "release. holder=$this")
        path = null
        paused = false
        retried = false
        cover.visibility = View.VISIBLE
        player?.release()
        player = null
    }
}
