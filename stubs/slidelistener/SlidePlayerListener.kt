// Stand-in for the slide player SDK's preview listener (slidelistener.SlidePlayerListener).
package slidelistener

import slideview.SlidePreviewView

/** Preview events; glOnSlidePrepareRender comes before each frame is drawn. */
interface SlidePlayerListener {
    fun onSlideLoadResReady(preview: SlidePreviewView)
    fun onSlideReady(preview: SlidePreviewView)
    fun onSlidePlay(preview: SlidePreviewView)
    fun onSlideResume(preview: SlidePreviewView)
    fun onSlidePause(preview: SlidePreviewView)
    fun onSlideStop(preview: SlidePreviewView)
    fun onSlidePlayProgress(preview: SlidePreviewView, position: Long)
    fun onSlideError(preview: SlidePreviewView, errorType: Int, msg: String?)
    fun glOnSlidePrepareRender(preview: SlidePreviewView, position: Long)
    fun onSlideDestroy(preview: SlidePreviewView)
}
