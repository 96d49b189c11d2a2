package utils

import android.content.Context
import com.anythink.nativead.api.ATNativeMaterial
import com.cydelor.common.utils.Logger2

/** Sizes and checks for drawing the ad networks' native ads. */
object DisplayUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /** Logs what a native ad's material lacks for self rendering (title, call to action, media). */
    @JvmStatic
    fun inspectMaterial(material: ATNativeMaterial) {
        val missing = listOfNotNull(
            "title".takeIf { material.title.isNullOrEmpty() },
            "callToAction".takeIf { material.callToActionText.isNullOrEmpty() },
            "media".takeIf { material.mainImageUrl.isNullOrEmpty() && material.imageUrlList.isNullOrEmpty() },
        )
        if (missing.isNotEmpty()) Logger2.warn("DisplayUtils", "native material without $missing")
    }
}
