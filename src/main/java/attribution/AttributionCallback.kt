package attribution

import model.AttributionInfo

/** Answers one TrafficSourceSdk.fetchAttribution call. */
interface AttributionCallback {
    fun onComplete(data: AttributionInfo)
}
