package com.cydelor.iaa.sdk.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface EventItemDao {
    /**
     * Rows whose eventKey already exists are replaced; an empty list writes nothing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertItems(List<EventItem> items);

    @Query("SELECT * FROM table_iaa_events")
    List<EventItem> queryAllItems();
}
