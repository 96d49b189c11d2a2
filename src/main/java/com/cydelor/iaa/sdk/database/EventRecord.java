package com.cydelor.iaa.sdk.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "table_iaa_event_records")
public class EventRecord {

    /**
     * Primary key, so an insert with the same eventKey hits a conflict.
     */
    @PrimaryKey
    @NonNull
    public String eventKey = "";

    public String params = null;

    public int count = 0;

    /**
     * An unset eventKey prints [].
     */
    @NonNull
    @Override
    public String toString() {
        if (!eventKey.isEmpty()) {
            return "[key=" + eventKey + ", params=" + params + "]";
        } else {
            return "[]";
        }
    }
}
