package com.cydelor.moblie.universal_track.bean

import android.os.Bundle

/**
 * One event for the tracker: its key, its parameters, and its kind (dataType: 1 click, 2 page view,
 * 3 exposure, 4 custom).
 */
open class EventData {
    var eventKey: String? = null
    var eventData: Bundle? = null
    var dataType: Int = 0

    override fun toString(): String = "EventData(eventKey=$eventKey, dataType=$dataType, eventData=$eventData)"

    companion object {
        /** The event of the given kind; an unknown kind is a custom event. */
        @JvmStatic
        fun create(dataType: Int, eventKey: String?, eventData: Bundle?): EventData {
            val data = when (dataType) {
                1 -> ClickEventData()
                2 -> PageViewEventData()
                3 -> ExposureEventData()
                else -> CustomEventData()
            }
            data.eventKey = eventKey
            data.eventData = eventData
            return data
        }
    }
}
