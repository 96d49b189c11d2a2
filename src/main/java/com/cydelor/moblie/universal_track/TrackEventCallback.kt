/*
 * Listener handed a track name and its event data, either possibly null.
 */
package com.cydelor.moblie.universal_track

import com.cydelor.moblie.universal_track.bean.EventData

interface TrackEventCallback {
    fun onEvent(track: String?, eventData: EventData?)
}
