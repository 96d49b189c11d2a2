// Stand-in for the slide player SDK's base view (slide.SlideView): a view that shows the frames the
// engine draws.
package slide

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.ImageView

open class SlideView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    private var frame: Bitmap? = null

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    /** Shows a frame; the one shown before is recycled. */
    open fun showFrame(bitmap: Bitmap) {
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
