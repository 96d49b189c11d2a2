/*
 * Holds one Firebase Analytics instance that init creates from the config's application, setting
 * the user id when the firebase_config entry gives one. trackEvent and handleCommand both go
 * through that instance, so before init, or when the config has no application, they log nothing.
 */
package track.channel

import com.cydelor.moblie.universal_track.TrackLogger
import com.cydelor.moblie.universal_track.UniversalConfig
import com.cydelor.moblie.universal_track.bean.CommendData
import com.cydelor.moblie.universal_track.bean.EventData
import com.cydelor.moblie.universal_track.trackchannel.config.FireBaseTrackConfig
import com.google.firebase.analytics.FirebaseAnalytics
import track.core.ITrackChannel

/**
 * Logs each event to Firebase Analytics under its key; the "add_user_property" command sets each
 * string of its bundle as a user property.
 */
class FireBaseTrackChannel : ITrackChannel {
    private var analytics: FirebaseAnalytics? = null

    fun getName(): String = "FireBase"

    fun init(universalConfig: UniversalConfig) {
        val application = universalConfig.getApplication() ?: return
        analytics = FirebaseAnalytics.getInstance(application)
        // A missing entry, or one of another type, leaves the user id unset.
        val config = universalConfig.getTrackConfigMap()?.get("firebase_config") as? FireBaseTrackConfig
        config?.userId?.let { analytics?.setUserId(it) }
        TrackLogger.d("UniversalTracker", "FireBase: Channel init finish")
    }

    override fun trackEvent(eventData: EventData) {
        // An event without a key is dropped, not logged.
        val key = eventData.eventKey ?: return
        analytics?.logEvent(key, eventData.eventData)
        TrackLogger.d("UniversalTracker", "FireBaseTrackChannel receive event :$eventData")
    }

    override fun handleCommand(commendData: CommendData) {
        if ("add_user_property" != commendData.exeCommend) return
        val bundle = commendData.commendData ?: return
        for (key in bundle.keySet()) {
            // A value that is not a string is set as null.
            analytics?.setUserProperty(key, bundle.getString(key))
        }
    }
}
