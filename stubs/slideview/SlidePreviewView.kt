// Stand-in for the slide player SDK's preview view (slideview.SlidePreviewView): holds the preview
// controller and shows what it draws.
package slideview

import android.content.Context
import android.util.AttributeSet
import slide.SlideView
import slidecontrol.SlidePlayController
import slidelistener.SlidePlayerListener

class SlidePreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SlideView(context, attrs) {
    private var controller: SlidePlayController? = null
    internal var listener: SlidePlayerListener? = null
        private set
    private var pausedByView = false

    fun getController(): SlidePlayController {
        return controller ?: SlidePlayController(this).also { controller = it }
    }

    fun setOnPreviewListener(listener: SlidePlayerListener?) {
        this.listener = listener
    }

    fun loadRes(resPath: String, fileName: String, isLoadAudioSrc: Boolean) {
        getController().load(resPath, fileName, isLoadAudioSrc)
    }

    fun pausePreview() {
        val c = controller ?: return
        pausedByView = c.getStatus() == SlidePlayController.STATUS_PLAYING
        c.pause()
    }

    fun resumePreview() {
        if (pausedByView) controller?.resume()
        pausedByView = false
    }

    fun destroyPreview() {
        controller?.destroy()
        listener?.onSlideDestroy(this)
    }

    override fun release() {
        destroyPreview()
        controller = null
        super.release()
    }
}
