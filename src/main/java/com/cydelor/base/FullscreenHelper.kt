package com.cydelor.base

import android.content.res.Configuration
import android.util.TypedValue
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.ProcessUtils

/** Facts about the display and the process that the screens fit their layout to. */
object FullscreenHelper {
    private val context get() = AppContextHolder.getContext()

    /** A status bar taller than the classic 24dp means a cutout (notch) at the top. */
    @JvmStatic
    fun isNotchScreen(): Boolean {
        val res = context.resources
        val id = res.getIdentifier("status_bar_height", "dimen", "android")
        if (id <= 0) return false
        val classic = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, res.displayMetrics)
        return res.getDimensionPixelSize(id) > classic
    }

    /** A tall display (18:9 or longer). */
    @JvmStatic
    fun isFullScreenDevice(): Boolean {
        val dm = context.resources.displayMetrics
        val long = maxOf(dm.widthPixels, dm.heightPixels).toFloat()
        val short = minOf(dm.widthPixels, dm.heightPixels).toFloat()
        return short > 0 && long / short >= 2f
    }

    /** The system's dark (night) theme is on. */
    @JvmStatic
    fun isDarkTheme(): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    @JvmStatic fun isDeepTheme(): Boolean = isDarkTheme()
    @JvmStatic fun useDarkPlaceholder(): Boolean = isDarkTheme()
    @JvmStatic fun isDeepStatusBar(): Boolean = isFullScreenDevice()
    @JvmStatic fun isImmersive(): Boolean = isNotchScreen()
    @JvmStatic fun isLowProfile(): Boolean = isFullScreenDevice()
    @JvmStatic fun isDeepStatus(): Boolean = isDarkTheme()
    @JvmStatic fun isDeepStatusEnabled(): Boolean = isDarkTheme()

    /** Whether the screens run full screen (drawn under the status bar): on tall displays. */
    @JvmStatic fun isEnabled(): Boolean = isFullScreenDevice()

    /** The A/B test group the server put this install in (AppConfigCache.abTestGroup). */
    @JvmStatic fun isVariantA(): Boolean = isVariant("A")
    @JvmStatic fun isVariantB(): Boolean = isVariant("B")
    @JvmStatic fun isVariantC(): Boolean = isVariant("C")
    @JvmStatic fun isVariantD(): Boolean = isVariant("D")
    @JvmStatic fun isVariantE(): Boolean = isVariant("E")

    private fun isVariant(group: String): Boolean = AppConfigCache.abTestGroup.equals(group, ignoreCase = true)

    object ProcessStateHolder {
        /** The process that Google Play services' ad SDK runs the app's code in. */
        @JvmStatic
        fun isGMSProcess(): Boolean = ProcessUtils.getProcessName(AppContextHolder.getContext())?.endsWith(":gms") == true
    }
}
