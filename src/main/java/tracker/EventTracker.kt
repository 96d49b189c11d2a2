package tracker

import analytics.Analytics

/**
 * Events of the edit views, sent through the app's analytics.
 */
object EventTracker {
    @JvmStatic
    fun onEvent(name: String) = Analytics.onEvent(name)
}
