/*
 * Drives one shared video player for a vertical ViewPager2 of templates. A transparent touch mask
 * turns finger movement into fake drags on the pager, and turns short touches into play/pause
 * taps. While pages scroll, the video container and loading animation are moved to follow the
 * page. When the pager settles on a different page, the old playback is stopped, currentIndex is
 * updated and the new template is played. bindView must run first, because the lateinit views and
 * the pager come from it; after a player error, the next play tap rebuilds the controller from the
 * saved position.
 */
package com.cydelor.home.detail

import android.app.Application
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.AndroidViewModel
import androidx.viewpager2.widget.ViewPager2
import toast.ToastUtils
import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ui.PlayerView
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.NetworkUtils
import com.cydelor.common.utils.ScreenUtils
import com.cydelor.home.HomeResourceStrings
import kotlin.math.abs
import player.PlayerEventListener
import playcontrol.PlayerController

class VerticalPlayerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * startPlay returns early while this is null or when currentIndex falls outside its range, and
     * stopPlay then skips the UI update.
     */
    var templates: List<TemplateItem>? = null

    /**
     * Index of the template the player is bound to; it changes only when the pager goes idle on a
     * page different from it.
     */
    var currentIndex = 0

    private lateinit var touchMask: View

    private lateinit var lottieVideoLoading: LottieAnimationView

    private lateinit var videoContainer: ConstraintLayout

    /**
     * While true, a settled page change does not start playback; attachPlayer, resumePlay and
     * createPlayer reset it to false.
     */
    private var isPreparing = false

    private lateinit var videoView: PlayerView

    private lateinit var uiView: DetailPlayerUi

    /**
     * Set by a tap that pauses; it keeps startPlay from restarting and resumePlay from resuming
     * until a play tap or a page change clears it.
     */
    private var pausedByUser = false
    /**
     * Set when the player reports an error; the next play tap then rebuilds the controller instead
     * of resuming, and a page change discards it.
     */
    private var replayPending = false

    /**
     * Captured together with playWhenReady at the last error and passed to the next controller
     * that createPlayer builds.
     */
    private var playPosition = 0L

    /**
     * Each flag swallows one click on the touch mask and is cleared by that click; ignoreClick is
     * checked first.
     */
    private var ignoreClick = false
    private var ignoreClickOnce = false

    /**
     * Movement summed since ACTION_DOWN, used on ACTION_UP to tell a tap from a swipe; lastRawX
     * and lastRawY hold the previous screen position for each per-event delta.
     */
    private var dragTotalX = 0f
    private var dragTotalY = 0f
    private var lastRawX = 0f
    private var lastRawY = 0f

    private lateinit var viewPager2: ViewPager2

    //滑动方向偏移量
    private var touchSlop = 0

    private var playWhenReady = true

    private var player: PlayerController = createPlayer()

    /**
     * Page the pager has selected or settled on, -1 until the first settled onPageScrolled or
     * onPageSelected; the idle state compares it with currentIndex to decide whether to switch
     * playback.
     */
    var pendingPageIndex = -1

    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {

        //记录开始拖动时的页面下标
        private var lastScrollPosition: Int = -1

        override fun onPageScrollStateChanged(state: Int) {
            when (state) {
                // Records the start page only once per gesture, so repeated DRAGGING states during
                // one swipe keep the first value.
                ViewPager2.SCROLL_STATE_DRAGGING -> {
                    if (lastScrollPosition == -1) {
                        lastScrollPosition = pendingPageIndex
                    }
                }

                ViewPager2.SCROLL_STATE_IDLE -> {
                    if (currentIndex != pendingPageIndex) {
                        //滑动页面，切换 个例
                        replayPending = false
                        // Stopping before currentIndex changes makes the UI play-state reset hit
                        // the page being left; transforms are then cleared so the container sits
                        // centered on the new page.
                        stopPlay()
                        currentIndex = pendingPageIndex
                        resetViewTransforms()
                        pausedByUser = false
                        Logger2.debug("startPlay","onPageScrollStateChanged")
                        if (!isPreparing) startPlayWithRestart(true)
                    } else {
                        resetViewTransforms()
                    }
                    // Cleared so the next drag records a fresh start page.
                    lastScrollPosition = -1
                }
            }
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
            // A zero offset means a page is fully settled; the first such call seeds
            // pendingPageIndex so the initial page is known before any selection event.
            if (positionOffset == 0f && positionOffsetPixels == 0) {
                if (pendingPageIndex == -1)
                    pendingPageIndex = position
                return
            }
            uiView.onPageScrolling()
            // position is the top visible page, so a value below the start page means the previous
            // page is being pulled down; more than one page away, the container is parked a full
            // screen below.
            if (position < lastScrollPosition) {
                val abs = abs(position - lastScrollPosition)
                if (abs > 1) {
                    videoContainer.translationY = (ScreenUtils.getScreenHeight().toFloat())
                    lottieVideoLoading.translationY = (ScreenUtils.getScreenHeight().toFloat())
                    return
                }
                //上拉
                val offset = positionOffsetPixels.toFloat()
                // offset / positionOffset is the page height, so this is how far the start page
                // has moved down: a 2000 px page with an 1800 px offset gives 200 px.
                val distanceInPx = (offset / positionOffset) - offset
                applyDragOffset(distanceInPx)
            } else {
                // A position past the start page means that page has scrolled out, so the
                // container is parked a full screen above. With no drag recorded (-1), any nonzero
                // scroll lands here too.
                val abs = abs(position - lastScrollPosition)
                if (abs >= 1) {
                    videoContainer.translationY = -(ScreenUtils.getScreenHeight().toFloat())
                    lottieVideoLoading.translationY = -(ScreenUtils.getScreenHeight().toFloat())
                    return
                }
                //下拉
                val distanceInPx = -positionOffsetPixels.toFloat()
                applyDragOffset(distanceInPx)
            }
        }

        override fun onPageSelected(position: Int) {
            if (pendingPageIndex == position) {
                return
            }
            pendingPageIndex = position
        }
    }

    /**
     * Clears isPreparing and starts the controller, then binds the view to the ExoPlayer its
     * holder exposes; a null holder leaves the view without a player.
     */
    private fun attachPlayer(restart: Boolean) {
        isPreparing = false
        player.start(restart)
        videoView.player = player.getPlayerHolder()?.getExoPlayer()
    }

    private fun detachPlayer() {
        player.stop()
        // The check lets stopPlay run before bindView has set the view.
        if (this::videoView.isInitialized) videoView.player = null
    }

    // 根据拖动距离移动视频区域和加载动画
    private fun applyDragOffset(distanceInPx: Float) {
        // With a 1000 px wide screen, previewH is 776. A 388 px drag gives progress 0.5, scale
        // 0.875 and shrinkOffset 48.5; with a center of 300, the translation is (388 + 291 - 300)
        // * 0.5 + 48.5 = 238.
        val previewH = ScreenUtils.getScreenWidth() * 0.776f
        val progress = distanceInPx / previewH
        val scale = 1f - (abs(progress) * 0.25f)

        val shrinkOffset = previewH * (1 - scale) / 2
        val anchorY = when {
            // The shrink term takes the sign of the drag, so it adds to the movement in either
            // direction.
            distanceInPx > 0 -> shrinkOffset
            else -> -shrinkOffset
        }
        val center = DetailVerticalAct.getPreviewOffset()
        val finalTranslationY = (previewH / 2 + 0.75f * previewH / 2 - center) * progress + anchorY

        videoContainer.translationY = finalTranslationY
        lottieVideoLoading.translationY = finalTranslationY
    }

    private fun resetViewTransforms() {
        videoContainer.apply {
            translationY = 0f
            scaleX = 1f
            scaleY = 1f
            alpha = 1f
        }
        lottieVideoLoading.apply {
            translationY = 0f
        }
    }

    fun startPlayWithRestart(restart: Boolean) {
        // Passes false for the replay argument.
        startPlay(autoRestart = restart, false)
    }

    /**
     * 播放数据中第position个播放器
     * @param autoRestart 是否从头播放
     */
    fun startPlay(autoRestart: Boolean, replay: Boolean) {
        Logger2.debug(
            "ViewModelDetailPlayerVertical",
            "startPlay -- restart : $autoRestart"
        )
        // An index of -1 or past the end of templates, or null templates, means there is nothing
        // to play.
        if (currentIndex == -1 || templates == null || currentIndex >= templates?.size!!) {
            return
        }
        val item: TemplateItem? = templates?.get(currentIndex)
        videoContainer.visibility = View.VISIBLE
        item?.let {
            if (!it.videoPreviewUrl.isNullOrEmpty()) {
                uiView.bindTemplate(it)
                player.setCacheKey(DetailVerticalAct.getCacheKey(item))
                player.setVideoSource(DetailVerticalAct.getVideoUrl(it, true))
                // A restart is requested only when the user has not paused.
                attachPlayer(autoRestart && !pausedByUser)
            } else {
                // Templates without a preview URL show the no-preview state and leave the player
                // untouched.
                uiView.showNoPreview()
            }
        }
    }

    /**
     * 停止播放
     */
    fun stopPlay() {
        Logger2.debug("ViewModelDetailPlayerVertical", "stopPlay")
        // Detaching comes before the index check, so the player stops even when templates or
        // currentIndex are invalid.
        detachPlayer()
        if (currentIndex == -1 || templates == null || currentIndex >= templates?.size!!) {
            return
        }
        uiView.updatePlayState(false, currentIndex)
    }

    fun bindView(ui: DetailPlayerUi) {
        uiView = ui
        videoContainer = uiView.getVideoContainer()
        lottieVideoLoading = uiView.getLottieVideoLoading()
        touchMask = uiView.getTouchMask()
        touchSlop = ViewConfiguration.get(touchMask.context).scaledTouchSlop
        touchMask.setOnClickListener {
            if (ignoreClick) {
                ignoreClick = false
                return@setOnClickListener
            }
            if (ignoreClickOnce) {
                ignoreClickOnce = false
                return@setOnClickListener
            }
            // Taps while loading are ignored, so a half-prepared player is not paused or resumed.
            if (player.isLoading()) return@setOnClickListener
            if (player.isPlaying()) {
                //播放 ， 暂停
                pausedByUser = true
                pausePlay()
            } else {
                //暂停 ， 播放
                if (!NetworkUtils.isNetworkAvailable(AppContextHolder.getAppContext())) {
                    // The toast only warns; the play attempt below still goes ahead without a
                    // network.
                    ToastUtils.showToast(
                        AppContextHolder.getAppContext(), AppContextHolder.getAppContext()
                            .getString(HomeResourceStrings.noNetworkTip)
                    )
                }
                pausedByUser = false
                // After an error, the current controller is stopped and replaced by one seeded
                // with the saved position and playWhenReady, then started without restart.
                if (replayPending) {
                    replayPending = false
                    stopPlay()
                    player = createPlayer()
                    startPlayWithRestart(false)
                } else {
                    resumePlay()
                }
            }
        }
        // Returning true for every event makes the mask consume the whole gesture; a click comes
        // only from performClick on ACTION_UP.
        touchMask.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    lastRawX = event.rawX; lastRawY = event.rawY
                    dragTotalX = 0f; dragTotalY = 0f
                    viewPager2.beginFakeDrag()
                }

                MotionEvent.ACTION_MOVE -> {
                    val diffX = event.rawX - lastRawX
                    val diffY = event.rawY - lastRawY

                    dragTotalX += diffX
                    dragTotalY += diffY

                    lastRawX = event.rawX
                    lastRawY = event.rawY

                    try {
                        // Only the vertical delta moves the pager; an IndexOutOfBoundsException
                        // from the fake drag is logged and the gesture continues.
                        viewPager2.fakeDragBy(diffY)
                    } catch (e: IndexOutOfBoundsException) {
                        e.printStackTrace()
                        Logger2.debug(
                            "ViewModelDetailPlayerVertical",
                            "zj::errorMsg:" + e.message
                        )
                    }
                }

                MotionEvent.ACTION_UP -> {
                    viewPager2.endFakeDrag()

                    // With a slop of 24, a 10 px horizontal and 15 px vertical drift counts as a
                    // tap, while a 30 px vertical move is a swipe and produces no click.
                    val isSwipe = (dragTotalX > touchSlop || dragTotalX < -touchSlop) ||
                            (dragTotalY > touchSlop || dragTotalY < -touchSlop)

                    if (!isSwipe) {
                        v.performClick()
                    }
                }

                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> {
                    viewPager2.endFakeDrag()
                }
            }
            true
        }

        // viewPager2 is assigned last; the listeners above read it only when events arrive, after
        // bindView has returned.
        videoView = uiView.getVideoView()
        viewPager2 = uiView.getViewPager()
        viewPager2.registerOnPageChangeCallback(pageChangeListener)
    }

    fun pausePlay() {
        Logger2.debug("ViewModelDetailPlayerVertical", "pausePlay")
        player.pause()
    }

    /**
     * 解除页面滑动回调监听
     */
    fun unregisterPageCallback() {
        // The check lets this run before bindView has set the pager.
        if (this@VerticalPlayerViewModel::viewPager2.isInitialized) {
            viewPager2.unregisterOnPageChangeCallback(pageChangeListener)
        }
    }

    /**
     * Builds a controller seeded with the saved position and playWhenReady; its listener reports
     * play state back to the UI.
     */
    fun createPlayer(): PlayerController {
        isPreparing = false
        val player = PlayerController(playPosition, playWhenReady)
        val listener = object : PlayerEventListener {
            override fun onRenderedFirstFrame() {
                super.onRenderedFirstFrame()
                uiView.updatePlayState(true, currentIndex)
                templates?.let {
                    // The first-frame hook runs only when there is more than one template.
                    if (it.size > 1) uiView.onFirstFrameRendered()
                }
            }

            override fun onPrepared() {
                super.onPrepared()
                uiView.updatePlayState(true, currentIndex)
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                super.onPlayerError(error)
                replayPending = true
                // Reads from the field, so the position and play state come from the controller
                // currently in use, for the rebuild on the next play tap.
                playPosition = this@VerticalPlayerViewModel.player.getCurrentPosition()
                playWhenReady = this@VerticalPlayerViewModel.player.getPlayWhenReady()
            }
        }
        player.setPlayerListener(listener, true)
        return player
    }

    fun resumePlay() {
        Logger2.debug("ViewModelDetailPlayerVertical", "resumePlay")
        // A user pause takes precedence, so a resume call leaves the player paused.
        if (!pausedByUser) {
            player.resume()
        }
        isPreparing = false
    }

    fun registerPageCallback() {
        // Needs bindView to have set viewPager2; pairs with unregisterPageCallback.
        viewPager2.registerOnPageChangeCallback(pageChangeListener)
    }
}
