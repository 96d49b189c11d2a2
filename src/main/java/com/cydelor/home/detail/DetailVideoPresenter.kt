package com.cydelor.home.detail

import android.app.Application
import com.cydelor.store.extension.model.TemplateItem

/**
 * Plays the previews of a [DetailVideoPage] through a [VerticalPlayerViewModel]: one video over
 * the current page, switched when the page changes.
 */
class DetailVideoPresenter(application: Application) {

    private val model = VerticalPlayerViewModel(application)
    private var forceReplay = false
    private var page: DetailVideoPage? = null

    fun bindPage(page: DetailVideoPage) {
        this.page = page
        model.bindView(object : DetailPlayerUi {
            override fun bindTemplate(item: TemplateItem) = page.onBindVideo(item)
            override fun getLottieVideoLoading() = page.getLoadingView()
            override fun getTouchMask() = page.getTouchMaskView()
            override fun getVideoContainer() = page.getVideoContainer()
            override fun getVideoView() = page.getPlayerView()
            override fun getViewPager() = page.getViewPager()
            override fun onFirstFrameRendered() = page.hideLoadingView()
            override fun onPageScrolling() = page.onTouchDispatched()
            override fun showNoPreview() = page.hideLoadingView()
            override fun updatePlayState(playing: Boolean, index: Int) {
                page.onLoadingChanged(playing, index)
                if (playing) page.onPlayStart()
            }
        })
    }

    fun setTemplateList(list: List<TemplateItem>?) {
        model.templates = list
    }

    fun setCurrentIndex(index: Int) {
        model.currentIndex = index
    }

    /** The page the pager rests on, so the first settle does not count as a page change. */
    fun preloadIndex(index: Int) {
        model.pendingPageIndex = index
    }

    /** Whether the next [startPlay] starts the video from the beginning. */
    fun setForceReplay(replay: Boolean) {
        forceReplay = replay
    }

    fun startPlay() = model.startPlayWithRestart(forceReplay)

    fun pausePlay() = model.pausePlay()

    fun stopPlay() = model.stopPlay()

    fun resetPlayer() {
        model.stopPlay()
    }

    fun release() {
        model.stopPlay()
        model.unregisterPageCallback()
    }
}
