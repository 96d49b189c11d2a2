// Stand-in for the slide player SDK's frame grab callback (slidelistener.FrameCallback).
package slidelistener

import android.graphics.Bitmap

fun interface FrameCallback {
    fun onSPFrameImage(time: Long, bitmap: Bitmap)
}
