/*
 * Runs EventDao over table_iaa_event_records, whose columns are eventKey, params and count. Rows
 * are written and read as EventRecord. Writes go through a transaction. Reads fill a pooled query,
 * map the cursor and always close the cursor and release the query. IaaSdk.record reads the count
 * of the first row for an event name, then inserts a record with that count plus one.
 */
package com.cydelor.iaa.sdk.database;

import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Override;
import java.lang.String;
import java.lang.StringBuilder;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Room implementation of EventDao, written as Room's compiler (2.6.1) generates it for the
 * Kotlin declarations; the build runs no annotation processor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EventDao_Impl implements EventDao {
  // Every query, statement and transaction goes through this database.
  private final RoomDatabase __db;

  // One prepared insert, reused by each insertEvents call.
  private final EntityInsertionAdapter<EventRecord> __insertionAdapterOfEventRecord;

  public EventDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEventRecord = new EntityInsertionAdapter<EventRecord>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes a row that conflicts with a stored one replace it instead of failing.
        return "INSERT OR REPLACE INTO `table_iaa_event_records` (`eventKey`,`params`,`count`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final EventRecord entity) {
        // A null key or params is bound as SQL NULL. count is bound with bindLong and has no null
        // check.
        if (entity.getEventKey() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getEventKey());
        }
        if (entity.getParams() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getParams());
        }
        statement.bindLong(3, entity.getCount());
      }
    };
  }

  @Override
  public void insertEvents(final EventRecord... items) {
    // Room checks the call is not made inside a suspending transaction. All items go in one
    // transaction, so if the second of three inserts throws, setTransactionSuccessful is skipped
    // and endTransaction rolls back all three.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfEventRecord.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<EventRecord> queryEvents(final String eventKey) {
    final String _sql = "SELECT * FROM table_iaa_event_records WHERE eventKey = ?";
    // Takes a pooled query with one argument slot; the finally block gives it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null key binds NULL, and eventKey = NULL is never true in SQL, so that case returns an
    // empty list.
    if (eventKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, eventKey);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Looks the columns up by name, throwing if the result lacks one.
      final int _cursorIndexOfEventKey = CursorUtil.getColumnIndexOrThrow(_cursor, "eventKey");
      final int _cursorIndexOfParams = CursorUtil.getColumnIndexOrThrow(_cursor, "params");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final List<EventRecord> _result = new ArrayList<EventRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final EventRecord _item;
        _item = new EventRecord();
        if (_cursor.isNull(_cursorIndexOfEventKey)) {
          _item.setEventKey(null);
        } else {
          _item.setEventKey(_cursor.getString(_cursorIndexOfEventKey));
        }
        if (_cursor.isNull(_cursorIndexOfParams)) {
          _item.setParams(null);
        } else {
          _item.setParams(_cursor.getString(_cursorIndexOfParams));
        }
        // count is read as an int.
        _item.setCount(_cursor.getInt(_cursorIndexOfCount));
        _result.add(_item);
      }
      // Empty when no row has the key.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countEvents(final String eventKey) {
    // COUNT skips rows whose eventKey is NULL and always yields one row, so the fallback to 0
    // covers a cursor without a first row.
    final String _sql = "SELECT COUNT(eventKey) FROM table_iaa_event_records WHERE eventKey = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (eventKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, eventKey);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByKeys(final List<String> keys) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM table_iaa_event_records WHERE eventKey in(");
    // The IN list gets one placeholder per key. Keys ["a", "b"] give "in(?,?)". A null list gets
    // one placeholder bound to NULL, which matches no row.
    final int _inputSize = keys == null ? 1 : keys.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled on each call because its placeholder count changes with the list.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    if (keys == null) {
      _stmt.bindNull(_argIndex);
    } else {
      for (String _item : keys) {
        if (_item == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, _item);
        }
        _argIndex++;
      }
    }
    // The delete counts only if setTransactionSuccessful runs before endTransaction.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, since the columns map to strings and an int.
    return Collections.emptyList();
  }
}
