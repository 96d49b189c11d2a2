// Stand-in for the slide player SDK's base view (slide.SlideView): a view that shows the frames the
// engine draws.
package slide

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.ImageView

open class SlideView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    private var frame: Bitmap? = null
    private val main = Handler(Looper.getMainLooper())

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    /** Shows a frame; the one shown before is recycled. A frame drawn off the main thread (the engine is loaded there too) is shown on it. */
    open fun showFrame(bitmap: Bitmap) {
        if (Looper.myLooper() != main.looper) {
            main.post { showFrame(bitmap) }
            return
        }
        val old = frame
        frame = bitmap
        setImageBitmap(bitmap)
        if (old != null && old !== bitmap) old.recycle()
    }

    /** The frame shown now. */
    fun currentFrame(): Bitmap? = frame

    /** A copy of the frame shown now, which the caller owns. */
    val bitmap: Bitmap?
        get() = frame?.takeIf { !it.isRecycled }?.let { it.copy(it.config ?: Bitmap.Config.ARGB_8888, false) }

    open fun release() {
        setImageDrawable(null)
        frame?.recycle()
        frame = null
    }
}
