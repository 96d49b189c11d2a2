/*
 * Exposure event data, whose initializer sets dataType to 3 on construction.
 */
package com.cydelor.moblie.universal_track.bean

class ExposureEventData : EventData() {
    init {
        dataType = 3
    }
}
