/*
 * Turns ad status codes into analytics event names built from the scene string and logs them
 * through Analytics. reportShow logs the show event on every call.
 */
package app.ads

import analytics.Analytics
import java.text.MessageFormat

class AdEvents {
    companion object {

        fun reportShow(currentScene: String) {
            Analytics.logEvent(
                MessageFormat.format("ad_{0}_show", currentScene)
            )
        }

        fun reportAdEvent(code: Int, currentScene: String) {
            // Only codes 2, 8, 9 and 10 log an event, and any other code is ignored. For scene
            // "home", code 8 logs "ad_home_no_fill".
            when (code) {
                2 -> Analytics.logEvent(
                    MessageFormat.format("ad_{0}_loading", currentScene)
                )

                8 -> Analytics.logEvent(
                    MessageFormat.format("ad_{0}_no_fill", currentScene)
                )

                9 -> Analytics.logEvent(
                    MessageFormat.format("ad_{0}_network_error", currentScene)
                )

                10 -> Analytics.logEvent(
                    MessageFormat.format("ad_{0}_other_error", currentScene)
                )
            }
        }

    }
}
