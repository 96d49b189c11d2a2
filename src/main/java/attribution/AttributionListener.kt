package attribution

import model.AttributionInfo

/** Told each time the SDK's attribution changes. */
interface AttributionListener {
    fun onAttributionUpdated(attributionInfo: AttributionInfo?)
}
