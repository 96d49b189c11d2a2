package startup

import android.content.Context
import analytics.Analytics
import com.cydelor.common.utils.Logger2

/** Start-up's counterpart when the user leaves the app from its first pages. */
object AfInitializer {
    /** Sends the events still held before the process may end. */
    @JvmStatic
    fun onAppExit(context: Context) {
        Logger2.info("AfInitializer", "app exit from ${context.packageName}")
        Analytics.flush()
    }
}
