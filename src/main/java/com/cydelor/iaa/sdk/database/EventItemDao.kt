/*
 * Room access to table_iaa_events; batch inserts replace rows with a matching eventKey, and
 * queries return every row unfiltered.
 */
package com.cydelor.iaa.sdk.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface EventItemDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertItems(items: List<EventItem>)

    @Query("SELECT * FROM table_iaa_events")
    fun queryAllItems(): List<EventItem>
}
