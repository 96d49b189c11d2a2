package com.cydelor.home.detail

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.ui.PlayerView
import com.cydelor.store.extension.model.TemplateItem
import immersion.ImmersionCallback

/**
 * The screen a [DetailVideoPresenter] plays template videos on: its pages, the video area over
 * them and the loading animation, and what it is told while playing.
 */
interface DetailVideoPage : ImmersionCallback {
    fun getVideoContainer(): ConstraintLayout
    fun getPlayerView(): PlayerView
    fun getLoadingView(): LottieAnimationView
    fun getTouchMaskView(): View
    fun getViewPager(): ViewPager2
    fun hideLoadingView()

    /** The video area is about to show [data]'s preview. */
    fun onBindVideo(data: TemplateItem)

    /** The video of the page at [position] started playing (true) or is loading (false). */
    fun onLoadingChanged(isComplete: Boolean, position: Int)
    fun onPlayStart()

    /** The pages are being dragged. */
    fun onTouchDispatched()
}
