package com.cydelor.home.detail

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.ui.PlayerView
import com.cydelor.store.extension.model.TemplateItem

/**
 * The views and callbacks that [VerticalPlayerViewModel] drives.
 */
interface DetailPlayerUi {
    fun bindTemplate(item: TemplateItem)
    fun getLottieVideoLoading(): LottieAnimationView
    fun getTouchMask(): View
    fun getVideoContainer(): ConstraintLayout
    fun getVideoView(): PlayerView
    fun getViewPager(): ViewPager2
    fun onFirstFrameRendered()
    fun onPageScrolling()
    fun showNoPreview()
    fun updatePlayState(playing: Boolean, index: Int)
}
