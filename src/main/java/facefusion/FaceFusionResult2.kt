package facefusion

import android.graphics.Bitmap
import com.cydelor.ai.constants.CloudErrorCode

/**
 * Result of a segment or cloud algorithm run on a layer: the output bitmap (or null), whether it
 * succeeded, and the error code when it did not. Segment runs also hand back the cut-out bitmap and
 * its mask.
 */
open class FaceFusionResult2(
    var bitmap: Bitmap?,
    var success: Boolean,
    var errorCode: CloudErrorCode?
) {
    var resultBitmap: Bitmap? = null
    var resultMask: Bitmap? = null
    var validRect: android.graphics.Rect? = null
}
