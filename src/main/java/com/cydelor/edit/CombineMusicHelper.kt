/*
 * Connects an editing screen to a music panel: it hosts the panel in the bottom container, opens
 * the local, cloud and clip screens under fixed request codes, and turns their results into
 * BeatMusicItem values handed back to the panel. The panel reports back through the callback,
 * which updates the cover image, the wave view and the path LiveData, and tells the listener when
 * the selected path changes. The helper observes the activity lifecycle from construction and
 * forwards resume, pause and destroy to the panel. init() seeds the path state from the background
 * music config, and setDuration sets the length a chosen track must exceed.
 */
package com.cydelor.edit

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.bumptech.glide.Glide
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.RouterHelper
import com.cydelor.base.util.isActivityDestroyed
import com.cydelor.base.util.navigateWithSlide
import com.cydelor.base.util.navigateWithTransition
import com.cydelor.common.utils.Logger
import com.cydelor.edit.music.bean.BeatAudioInfo
import com.cydelor.edit.music.bean.BeatMusicItem
import com.cydelor.edit.view.MusicPanel
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.music.IAudioInfo
import com.calnonex.component.base.component.music.IMusicConfig
import com.calnonex.component.base.component.static_edit.IMelleZaComponent
import edit.binding.EditBinding
import musicpanel.MusicPanelView
import musicpanel.MusicViewCallback
import route.RouteBuilder

class CombineMusicHelper(private val context: BaseEditActivity, private val binding: EditBinding) :
    LifecycleEventObserver {

    interface MusicListener {

        fun onPanelVisibilityChanged(visibility: Boolean)

        fun onEnterEditPage(requestCode: Int, hasValid: Boolean)

        fun onMusicChanged()

        fun onJumpPrepare(builder: RouteBuilder, requestCode: Int)

        fun onJump(requestCode: Int)
    }


    /**
     * Construction throws a NullPointerException if the factory has no melleZa component.
     */
    private val component: IMelleZaComponent =
        ComponentFactory.instance.melleZaComponent!!
    /**
     * File path from the background music config; it replaces the "Default" marker in updateMusic.
     */
    private var bgMusicPath: String? = null
    /**
     * Length a chosen track must be longer than; set through setDuration and zero until then.
     */
    private var musicDuration = 0L
    private var listener: MusicListener? = null
    /**
     * Mirrors the panel's last reported visibility; pauseMusic and resumeMusic do nothing while it
     * is true.
     */
    private var visible = false
    private var rotateAnimator: ObjectAnimator? = null

    /**
     * Raw path last set by init or updateMusic, used to detect changes and checked against "None"
     * by resumeMusic.
     */
    private var currentPath: String? = null
    /**
     * Starts as "None" until init or updateMusic assigns a path.
     */
    private val pathLiveData = MutableLiveData<String?>("None")

    private val callback = object : MusicViewCallback {
        override fun onVisibilityChanged(visible: Boolean) {
            Logger.log(TAG, "MusicView visible $visible")
            // The cover's parent view is hidden while the panel is shown and shown again when the
            // panel hides.
            this@CombineMusicHelper.visible = visible
            (binding.musicCover.parent as View).visibility =
                if (visible) View.INVISIBLE else View.VISIBLE
            listener?.onPanelVisibilityChanged(visible)
        }

        override fun onCancel() {
        }

        override fun openLocalMusic() {
            listener?.onJump(561)
            RouterHelper.getInstance()
                .build("/edit/combinelocalmusic")
                .navigateWithTransition(context, 561)
        }

        override fun openCloudMusic() {
            listener?.onJump(578)
            RouterHelper.getInstance()
                .build("/edit/combinecloudmusic")
                .navigateWithTransition(context, 578)
        }

        // The check is strict: with musicDuration 15000 a 15000 item fails and a 15001 item
        // passes.
        override fun isMusicLongEnough(musicItem: BeatMusicItem): Boolean {
            if (musicItem.getDuration() > musicDuration) {
                return true
            }
            return false
        }

        override fun clipMusic(musicItem: BeatMusicItem) {
            listener?.onJump(582)
            val builder = RouterHelper.getInstance()
                .build("/edit/combineclip")
                .withSerializable("audioInfo", musicItem)
            listener?.onJumpPrepare(builder, 582)
            builder.navigateWithSlide(context, 582)
        }

        // View updates are skipped once the activity is destroyed, but the LiveData and listener
        // updates below still run.
        override fun updateMusic(icon: String, path: String) {
            Logger.log(TAG, "updateMusic icon=$icon , path=$path")
            if (!context.isActivityDestroyed) {
                // "None" clears the selection: placeholder cover, animator ended, wave paused,
                // reset to zero and hidden.
                if ("None" == path) {
                    binding.musicCover.setImageResource(R.drawable.fake_music_cover)
                    rotateAnimator?.end()
                    binding.musicWave.pauseAnimation()
                    binding.musicWave.progress = 0F
                    binding.musicWave.visibility = View.INVISIBLE
                } else {
                    Glide.with(context).load("file:///android_asset/$icon")
                        .into(binding.musicCover)
                }
            }

            // Observers get the background path in place of "Default": with bgMusicPath "/a.mp3",
            // updateMusic(icon, "Default") posts "/a.mp3". The change check below still compares
            // the raw "Default" value.
            pathLiveData.value = if (MUSIC_DEFAULT_VALUE == path) bgMusicPath else path
            if (currentPath != path) {
                currentPath = path
                listener?.onMusicChanged()
            }
        }
    }

    init {
        context.lifecycle.addObserver(this)
    }

    private val panel: MusicPanelView = MusicPanel(context).apply {
        setCallback(callback)
    }

    /**
     * Does nothing when there is no config or its file path is null; otherwise it sets up the
     * panel and makes that path the current one without calling onMusicChanged.
     */
    fun init() {
        val bgMusicConfig: IMusicConfig? = component.getBgMusicConfig()
        bgMusicConfig?.filePath?.let { filePath ->
            panel.setUp(bgMusicConfig)
            pathLiveData.value = filePath
            bgMusicPath = filePath
            currentPath = filePath
            binding.musicCover.setImageResource(R.drawable.fake_music_cover_album)
        }
    }

    fun getListener(): MusicListener? {
        return listener
    }

    val musicPath: MutableLiveData<String?>
        get() = pathLiveData

    fun isPanelShowing() = visible

    /**
     * Returns false for codes not opened by the music panel, so the caller can handle them
     * elsewhere; for music codes it always notifies the listener and the panel, even when the
     * result was cancelled and musicItem stays null.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (!isMusicRequest(requestCode)) {
            return false
        }

        var hasValid = false
        var musicItem: BeatMusicItem? = null

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Codes 561 and 580 return a Parcelable IAudioInfo; an item is built only when its
                // path is non-empty, and hasValid reflects the duration check.
                561, 580 -> {
                    val audioInfo: IAudioInfo? =
                        data?.getParcelableExtra("audioInfo")
                    if (audioInfo != null && !audioInfo.path.isNullOrEmpty()) {
                        musicItem = BeatMusicItem().also {
                            it.name = audioInfo.name
                            it.path = audioInfo.path
                            it.setDuration(audioInfo.duration)
                            it.filePath = audioInfo.path
                        }
                        Log.d("Local", "Music duration ${audioInfo.duration}. $musicDuration")
                        if (musicItem != null) {
                            hasValid = callback.isMusicLongEnough(musicItem)
                        }
                    }

                }
                // The cloud screen returns a Serializable BeatAudioInfo, copied into a
                // BeatMusicItem the same way.
                578 -> {
                    val audioInfo: BeatAudioInfo? =
                        data?.getSerializableExtra("audioInfo") as BeatAudioInfo?
                    if (audioInfo != null && !audioInfo.path.isNullOrEmpty()) {
                        musicItem = BeatMusicItem().also {
                            it.name = audioInfo.name
                            it.path = audioInfo.path
                            it.setDuration(audioInfo.duration)
                            it.filePath = audioInfo.path
                        }
                        Log.d("Cloud", "Music duration ${audioInfo.duration}. $musicDuration")
                        if (musicItem != null) {
                            hasValid = callback.isMusicLongEnough(musicItem)
                        }
                    }

                }
                // The clip screen returns a finished BeatMusicItem, so no length check runs and
                // hasValid stays false.
                582 -> {
                    musicItem =
                        data?.getSerializableExtra("audioInfo") as BeatMusicItem?
                }
            }
        }
        listener?.onEnterEditPage(requestCode, hasValid)
        panel.handleActivityResult(requestCode, resultCode, musicItem)
        return true
    }

    // Request codes of the screens opened from the music panel
    private fun isMusicRequest(requestCode: Int): Boolean {
        return requestCode == 561 ||
            requestCode == 578 ||
            requestCode == 580 ||
            requestCode == 582
    }

    /**
     * Back is consumed only when the panel handles it, for example by closing itself.
     */
    fun onBackPressed(): Boolean {
        if (panel.onBackPressed()) {
            return true
        }
        return false
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                panel.onResume()
            }
            Lifecycle.Event.ON_PAUSE -> {
                panel.onPause()
            }
            Lifecycle.Event.ON_DESTROY -> {
                // The rotation animator is cancelled on destroy so it stops running against the
                // cover view.
                panel.onDestroy()
                rotateAnimator?.cancel()
            }
            else -> {
            }
        }
    }

    /**
     * Stops the cover rotation and wave when the screen pauses playback, unless the panel is open.
     */
    fun pauseMusic() {
        Logger.log(TAG, "Music onSlidePause visible=$visible")
        if (visible) {
            return
        }
        rotateAnimator?.end()
        binding.musicWave.pauseAnimation()
    }

    fun resumeMusic() {
        Logger.log(TAG, "Music onSlideResume visible=$visible")
        if (visible) {
            return
        }
        // Animation runs only once a track is selected; the animator is created on first use and
        // reused afterwards.
        if ("None" != currentPath) {
            if (rotateAnimator == null) {
                // One full turn every 5 seconds at constant speed, restarting forever.
                rotateAnimator =
                    ObjectAnimator.ofFloat(binding.musicCover, "rotation", 0f, 360f).apply {
                        repeatMode = ObjectAnimator.RESTART
                        repeatCount = ObjectAnimator.INFINITE
                        duration = 5_000L
                        interpolator = LinearInterpolator()
                    }
            }
            rotateAnimator?.start()

            binding.musicWave.visibility = View.VISIBLE
            binding.musicWave.playAnimation()
        }
    }

    fun setListener(listener: MusicListener?) {
        this.listener = listener
    }

    fun setDuration(duration: Long) {
        musicDuration = duration
    }

    fun showPanel() {
        Logger.log(TAG, "Show music view.")
        val container = binding.bottomContainer
        // The panel is added only while the container is empty, so repeated calls reuse the same
        // attached view.
        if (container.childCount == 0) {
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            container.addView(panel as View, params)
        }
        panel.show()
    }

    companion object {
        private const val TAG = "CombineMusicHelper"

        /**
         * Path value the panel uses to mean the background music from the config.
         */
        private const val MUSIC_DEFAULT_VALUE = "Default"
    }

}
