// Stand-in for the slide player SDK's watermark parameter (slideparam.WatermarkParam).
package slideparam

import android.graphics.Bitmap
import android.graphics.RectF

/** The watermark image; rect.left and rect.top place its top-left corner as fractions of the frame. */
class WatermarkParam {
    var bitmap: Bitmap? = null
    var rect: RectF = RectF()
}
