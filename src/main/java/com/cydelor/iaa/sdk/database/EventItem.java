package com.cydelor.iaa.sdk.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "table_iaa_events")
public class EventItem {

    /**
     * Must stay in step with MIGRATION_1_2: non-null text key, nullable text value.
     */
    @PrimaryKey
    @NonNull
    public String eventKey = "";

    public String value = null;
}
