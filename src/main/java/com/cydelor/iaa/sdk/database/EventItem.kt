/*
 * Room row in table_iaa_events: a required unique eventKey mapped to an optional string value.
 */
package com.cydelor.iaa.sdk.database

import androidx.annotation.NonNull
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "table_iaa_events")
open class EventItem {

    @PrimaryKey
    @NonNull
    lateinit var eventKey: String

    var value: String? = null
}
