/*
 * Click event data, whose initializer sets dataType to 1 on construction.
 */
package com.cydelor.moblie.universal_track.bean

class ClickEventData : EventData() {
    init {
        dataType = 1
    }
}
