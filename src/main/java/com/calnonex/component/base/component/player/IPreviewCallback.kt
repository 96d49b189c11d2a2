package com.calnonex.component.base.component.player

import slide.SlideView

/**
 * Events of a template preview; the play state ones must be handled, the others are optional.
 */
interface IPreviewCallback {
    fun onSlideLoadResReady()
    fun onSlidePlay()
    fun onSlideResume()
    fun onSlidePause()
    fun onSlideStop()
    fun onSlideReady() {}
    fun onSlidePlayProgress(progress: Long) {}
    fun glOnSlidePrepareRender(renderTime: Long) {}
    fun onSlideError(slideView: SlideView?, code: Int, msg: String?) {}
}
