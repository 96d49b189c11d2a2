/*
 * Room row in table_iaa_event_records keyed by eventKey, holding optional params and a count.
 */
package com.cydelor.iaa.sdk.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "table_iaa_event_records")
open class EventRecord {

    @PrimaryKey
    lateinit var eventKey: String

    var params: String? = null

    var count: Int = 0

    override fun toString(): String {
        // The guard avoids reading an unset lateinit key, which would throw.
        return if (this::eventKey.isInitialized) {
            "[key=$eventKey, params=$params]"
        } else {
            "[]"
        }
    }
}
