/*
 * Room access to table_iaa_event_records, where eventKey is the primary key.
 */
package com.cydelor.iaa.sdk.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface EventDao {

    /**
     * REPLACE overwrites any stored record with the same eventKey instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEvents(vararg items: EventRecord)

    @Query("SELECT * FROM table_iaa_event_records WHERE eventKey = :eventKey")
    fun queryEvents(eventKey: String): List<EventRecord>

    /**
     * Because eventKey is the primary key, this is 0 or 1.
     */
    @Query("SELECT COUNT(eventKey) FROM table_iaa_event_records WHERE eventKey = :eventKey")
    fun countEvents(eventKey: String): Int

    @Query("DELETE FROM table_iaa_event_records WHERE eventKey in(:keys)")
    fun deleteByKeys(keys: List<String>)
}
