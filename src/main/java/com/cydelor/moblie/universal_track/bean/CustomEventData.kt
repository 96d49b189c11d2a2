/*
 * Custom event data, whose initializer sets dataType to 4 on construction.
 */
package com.cydelor.moblie.universal_track.bean

class CustomEventData : EventData() {
    init {
        dataType = 4
    }
}
