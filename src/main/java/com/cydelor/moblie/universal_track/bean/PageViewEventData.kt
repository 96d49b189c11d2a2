/*
 * Page view event data, whose initializer sets dataType to 2 on construction.
 */
package com.cydelor.moblie.universal_track.bean

class PageViewEventData : EventData() {
    init {
        dataType = 2
    }
}
