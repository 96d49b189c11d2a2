// Stand-in for the cloud algorithm SDK's "AI and segment" combination
// (com.lanrovo.cloudalgo.combination.CloudCombination). It cuts the subject out of the picture with
// the face segment stand-in's colour mask and hands back the picture with the subject's mask; the
// cloud style itself is not applied.
package com.lanrovo.cloudalgo.combination

import android.content.Context
import android.graphics.Bitmap
import com.cydelor.facesegment.FaceSegmentEngine
import org.json.JSONObject

object CloudCombination {
    @JvmStatic
    fun doFilter(maskColor: Int?, context: Context?, bitmap: Bitmap?, path: String?, params: JSONObject?): CloudAlgoCombinationResult {
        if (context == null || bitmap == null || bitmap.isRecycled) {
            return CloudAlgoCombinationResult(null, null, false, "input")
        }
        val mask = FaceSegmentEngine.foregroundMask(bitmap)
        return CloudAlgoCombinationResult(bitmap, mask, true, null)
    }
}
