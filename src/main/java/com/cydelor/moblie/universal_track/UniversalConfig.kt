package com.cydelor.moblie.universal_track

import android.app.Application
import com.cydelor.moblie.universal_track.trackchannel.config.ITrackConfig

/**
 * What the tracker is started with. trackProcess is true in the process that runs the channels
 * (the ":event" process); the other processes hand their events to it.
 */
class UniversalConfig(
    private val application: Application?,
    private val trackConfigMap: Map<String, ITrackConfig>?,
    private val debug: Boolean,
    private val trackProcess: Boolean
) {
    fun getApplication(): Application? = application

    fun getTrackConfigMap(): Map<String, ITrackConfig>? = trackConfigMap

    fun isDebug(): Boolean = debug

    fun isTrackProcess(): Boolean = trackProcess
}
