package com.cydelor.iaa.sdk.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface EventDao {
    /**
     * REPLACE overwrites the row with the same eventKey, so each key keeps one record.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertEvents(EventRecord... items);

    @Query("SELECT * FROM table_iaa_event_records WHERE eventKey = :eventKey")
    List<EventRecord> queryEvents(String eventKey);

    /**
     * eventKey is the primary key, so this returns 0 or 1.
     */
    @Query("SELECT COUNT(eventKey) FROM table_iaa_event_records WHERE eventKey = :eventKey")
    int countEvents(String eventKey);

    @Query("DELETE FROM table_iaa_event_records WHERE eventKey in(:keys)")
    void deleteByKeys(List<String> keys);
}
