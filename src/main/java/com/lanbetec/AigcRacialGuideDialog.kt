/*
 * Shows a full-screen dialog that loops a muted, bundled video behind a loading animation, with a
 * close button and a guide button. The guide button logs an analytics event before dismissing.
 * Each onStart builds a fresh PlayerHolder and registers a surface callback. Playback begins only
 * once the SurfaceView's surface exists, and onStop releases the player. Shared flags tie the
 * callbacks together: showing gates the single error retry, retried caps it per start, attached
 * starts the loading animation once, and resumeAfterPause tells onResume whether to restart the
 * animation that onPause halted.
 */
package com.lanbetec

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import toast.ToastUtils
import com.google.android.exoplayer2.ExoPlaybackException
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.ScreenUtils
import com.cydelor.common.utils.WindowUtils
import analytics.Analytics
import res.DimenResources
import com.cydelor.edit.StringRes2
import res.ThemeResources
import player.PlayerEventListener
import player.PlayerHolder
import xe.AigcRacialGuideBinding

/**
 * Dialog supplies the no-argument onCreate/onStart/onStop, hence the super<Dialog> calls; the
 * LifecycleOwner overloads come from the observer side and act only while the dialog is showing.
 */
class AigcRacialGuideDialog : Dialog, DefaultLifecycleObserver {

    companion object {
        private const val TAG = "AigcRacialGuideDialog"
    }

    /**
     * Set after the one reload attempt following an error; onStop clears it so the next start may
     * retry again.
     */
    private var retried = false
    /**
     * Set by show, cleared by dismiss and releasePlayer; a playback error retries only while this
     * is true.
     */
    private var showing = false
    /**
     * Cleared in onStop so the next onAttachedToWindow shows and restarts the loading animation.
     */
    private var attached = false
    /**
     * Read in onStart; INVISIBLE rather than GONE keeps the guide button's layout space.
     */
    private var buttonVisible = false
    private val videoUrl = "asset:///aigc/ai_racial_guide.mp4"
    /**
     * Set only when onPause actually paused a running animation; onResume consumes and clears it.
     */
    private var resumeAfterPause = false

    /**
     * Inflated during property initialisation, before the constructor body calls setContentView
     * with its root.
     */
    private val binding: AigcRacialGuideBinding = AigcRacialGuideBinding.inflate(layoutInflater)
    private var player: PlayerHolder? = null

    /**
     * Created once and reused by every player that initPlayer builds.
     */
    private val playerListener = ExoEventListener()
    private val surfaceCallback = SurfaceCallbackImpl()

    constructor(context: Context) : this(context, 0)

    constructor(context: Context, themeResId: Int) : super(context, ThemeResources.AdDialog) {
        buttonVisible = true

        setContentView(binding.root)

        WindowUtils.setFullScreen(window)
        setCancelable(true)
        window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#CC000000")))
    }

    /**
     * Nulling player turns later player?. calls into no-ops, so a release from both onStop and
     * onDestroy releases only once.
     */
    private fun releasePlayer() {
        Logger2.debug(TAG, "destroy.")
        showing = false
        player?.release()
        binding.loadingView.cancelAnimation()
        player = null
    }

    /**
     * A null player counts as not playing.
     */
    private fun isPlayerPlaying() = player?.isPlaying() == true

    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun onGuideClick(view: View) {
        Analytics.logEvent("activity_AI_guide_click")
        dismiss()
    }

    /**
     * Nothing plays here; surfaceCreated attaches the display and starts playback.
     */
    private fun initPlayer() {
        val playerHolder = PlayerHolder(context).apply {
            setLooping(true)
            setMute(true)
        }
        player = playerHolder
        playerHolder.setVideoPath(videoUrl)
        playerHolder.setPlayerListener(playerListener)
        binding.surfaceView.holder.addCallback(surfaceCallback)
    }

    private inner class SurfaceCallbackImpl : SurfaceHolder.Callback {
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            Logger2.debug(TAG, "Video surface surfaceChanged! $width x $height")
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
            Logger2.debug(TAG, "Video surface created!")
            player?.setDisplay(holder)
            player?.play()
        }

        /**
         * Only logs; the player itself is released in onStop.
         */
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            Logger2.debug(TAG, "Video surface surfaceDestroyed!")
        }
    }

    //All exoplayer player events callback in this class
    private inner class ExoEventListener : PlayerEventListener {
        /**
         * The first error while showing reloads the same path once. A second error, or any error
         * after dismiss, shows a toast through the application context instead.
         */
        override fun onPlayerError(error: ExoPlaybackException) {
            Logger2.debug(TAG,"onPlayerError," +
                "errorType:${error.type}," +
                "errorMessage:${error.message}")
            if (!retried && showing) {
                player?.setVideoPath(videoUrl)
                retried = true
            } else {
                ToastUtils.showToast(AppContextHolder.getAppContext(), StringRes2.videoPlayError)
            }
        }

        /**
         * Hides the loader once real video is on screen.
         */
        override fun onRenderedFirstFrame() {
            binding.loadingView.visibility = View.GONE
            if (binding.loadingView.isAnimating()) {
                binding.loadingView.cancelAnimation()
            }
        }

        override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
            // Multiplying by 1.0f forces float division: 1080 by 1920 gives 0.5625, not 0.
            val ratio = 1.0f * width / height
            Logger2.debug(TAG, "Video size changed. ratio=$ratio, w=$width, h=$height")
            binding.aspectRatioLayout.setAspectRatio(ratio)
        }
    }

    /****************** life cycle of dialog start ******************/
    override fun show() {
        // Set before super.show so the state is recorded even if show throws, which is swallowed.
        showing = true
        try {
            super.show()
        } catch (ignore: Exception) {
        }
    }

    /**
     * The isShowing check skips super.dismiss for a dialog that is not shown.
     */
    override fun dismiss() {
        showing = false
        try {
            if (isShowing) {
                super.dismiss()
            }
        } catch (ignore: Exception) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super<Dialog>.onCreate(savedInstanceState)
        val sHeight = ScreenUtils.getScreenHeight()
        val sWidth = ScreenUtils.getScreenWidth()
        // Example: 2400 by 1080 gives about 2.22, above the threshold, so top padding is added;
        // 1920 by 1080 gives about 1.78, so no padding.
        val ratio = sHeight.toFloat() / sWidth
        if (ratio > 1.8888888f) {
            binding.root.setPadding(0, context.resources.getDimensionPixelOffset(DimenResources.guideTopPadding), 0,0)
        }

        binding.closeButton.setOnClickListener { onCloseClick(it) }
        binding.guideButton.setOnClickListener { onGuideClick(it) }
        binding.contentLayout.isClickable = false
    }

    override fun onStart() {
        super<Dialog>.onStart()
        Logger2.debug(TAG, "onStart.")
        WindowUtils.hideSystemUI(window)
        // Paired with onStop: every start creates a new player.
        binding.guideButton.visibility = if (buttonVisible) View.VISIBLE else View.INVISIBLE
        initPlayer()
    }

    override fun onStop() {
        super<Dialog>.onStop()
        Logger2.debug(TAG, "onStop.")
        // Reset here so the next start gets a fresh retry and a restarted loading animation.
        retried = false
        attached = false
        // Careful: Release player when Stop! Not dismiss.
        releasePlayer()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        Logger2.debug(TAG, "onResume. $resumeAfterPause , $attached")
        // Does nothing while the dialog is hidden.
        if (!isShowing) return

        if (player?.isPlaying() == false) {
            player?.play()
        }

        // Resumes only an animation that onPause paused, and only after the window attach started
        // it.
        if (resumeAfterPause && attached) {
            binding.loadingView.resumeAnimation()
        }
        resumeAfterPause = false
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        // Records resumeAfterPause only when the animation was running, so onResume does not
        // restart a finished loader.
        if (!isShowing) return
        val playing = isPlayerPlaying()
        Logger2.debug(TAG, "onPause. playing=$playing")
        if (playing) {
            player?.pause()
        }
        if (binding.loadingView.isAnimating()) {
            resumeAfterPause = true
            binding.loadingView.pauseAnimation()
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        releasePlayer()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Logger2.debug(TAG, "onAttachedToWindow. $attached")
        // The guard keeps a repeated attach from restarting the animation until onStop clears
        // attached.
        if (!attached) {
            attached = true

            binding.loadingView.visibility = View.VISIBLE
            binding.loadingView.playAnimation()
        }
    }
}
