package track.core

import com.cydelor.moblie.universal_track.bean.CommendData
import com.cydelor.moblie.universal_track.bean.EventData

/** One destination of the tracker's events (Adjust, FaceBook, FireBase). */
interface ITrackChannel {
    fun trackEvent(eventData: EventData)

    fun handleCommand(commendData: CommendData)

    /** A parameter sent as text, as a number; defaultValue when it is missing or not a number. */
    fun getDoubleParam(value: String?, defaultValue: Double = 0.0): Double =
        value?.toDoubleOrNull() ?: defaultValue
}
