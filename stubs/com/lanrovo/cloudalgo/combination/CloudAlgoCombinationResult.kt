// Stand-in for the cloud algorithm SDK's combination result (com.lanrovo.cloudalgo.combination):
// the effect picture, the subject's mask, whether it worked and its error.
package com.lanrovo.cloudalgo.combination

import android.graphics.Bitmap
import facefusion.FaceFusionResult2

class CloudAlgoCombinationResult(
    bitmap: Bitmap?,
    var maskBitmap: Bitmap?,
    success: Boolean,
    var error: String?
) : FaceFusionResult2(bitmap, success, null)
