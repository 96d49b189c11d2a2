/*
 * Runs EventItemDao over table_iaa_events, whose columns are eventKey and value, reading and
 * writing EventItem. insertItems writes a whole list inside one transaction. queryAllItems maps
 * every row of the table, closing the cursor and releasing the pooled query whatever happens.
 */
package com.cydelor.iaa.sdk.database;

import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Room implementation of EventItemDao, written as Room's compiler (2.6.1) generates it for the
 * Kotlin declarations; the build runs no annotation processor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EventItemDao_Impl implements EventItemDao {
  private final RoomDatabase __db;

  // One prepared insert, reused by each insertItems call.
  private final EntityInsertionAdapter<EventItem> __insertionAdapterOfEventItem;

  public EventItemDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEventItem = new EntityInsertionAdapter<EventItem>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // A conflicting row replaces the stored one instead of failing the insert.
        return "INSERT OR REPLACE INTO `table_iaa_events` (`eventKey`,`value`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final EventItem entity) {
        // Null fields are bound as SQL NULL.
        if (entity.getEventKey() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getEventKey());
        }
        if (entity.getValue() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getValue());
        }
      }
    };
  }

  @Override
  public void insertItems(final List<? extends EventItem> items) {
    // If any item fails, the transaction is not marked successful and every item of the call is
    // rolled back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfEventItem.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<EventItem> queryAllItems() {
    // No WHERE clause, so every stored row is returned, in an empty list when the table is empty.
    final String _sql = "SELECT * FROM table_iaa_events";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, throwing if one is missing.
      final int _cursorIndexOfEventKey = CursorUtil.getColumnIndexOrThrow(_cursor, "eventKey");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final List<EventItem> _result = new ArrayList<EventItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final EventItem _item;
        _item = new EventItem();
        if (_cursor.isNull(_cursorIndexOfEventKey)) {
          _item.setEventKey(null);
        } else {
          _item.setEventKey(_cursor.getString(_cursorIndexOfEventKey));
        }
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _item.setValue(null);
        } else {
          _item.setValue(_cursor.getString(_cursorIndexOfValue));
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Both columns are strings, so no type converters are needed.
    return Collections.emptyList();
  }
}
