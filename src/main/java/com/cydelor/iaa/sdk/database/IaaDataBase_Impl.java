/*
 * Defines and opens the SDK's SQLite schema of two tables keyed by eventKey:
 * table_iaa_event_records (params, count) and table_iaa_events (value). createOpenHelper hands
 * RoomOpenHelper a delegate that creates, drops, validates and opens that schema at version 2.
 * createInvalidationTracker watches the same two tables. Each DAO is built lazily once per
 * database, and later calls get the same instance. clearAllTables empties both tables in one
 * transaction.
 */
package com.cydelor.iaa.sdk.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.lang.Class;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Room implementation of IaaDataBase, written as Room's compiler (2.6.1) generates it for the
 * Kotlin declarations; the build runs no annotation processor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class IaaDataBase_Impl extends IaaDataBase {
  // Created lazily in getEventDao; volatile so that the unlocked first read there sees a fully
  // built instance made on another thread.
  private volatile EventDao _eventDao;

  // Same lazy, volatile pattern, used by getEventItemDao.
  private volatile EventItemDao _eventItemDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // RoomOpenHelper compares version 2 with the version stored in the file to choose between
    // create, migrate and a plain open. The two hash strings after the delegate are checked
    // against the hash kept in room_master_table, and a match with either lets the file open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Column types and NOT NULL flags here must match the TableInfo built in onValidateSchema,
        // or a freshly created file would fail its own check. IF NOT EXISTS makes a rerun
        // harmless.
        db.execSQL("CREATE TABLE IF NOT EXISTS `table_iaa_event_records` (`eventKey` TEXT NOT NULL, `params` TEXT, `count` INTEGER NOT NULL, PRIMARY KEY(`eventKey`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `table_iaa_events` (`eventKey` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`eventKey`))");
        // This table holds the identity hash that RoomOpenHelper reads back on later opens. INSERT
        // OR REPLACE with a fixed id keeps it to one row, rewritten on each create.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bc98380b4dafc4dba0be065dcde1fa3c')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Drops only the two entity tables. Registered callbacks are then told through
        // onDestructiveMigration.
        db.execSQL("DROP TABLE IF EXISTS `table_iaa_event_records`");
        db.execSQL("DROP TABLE IF EXISTS `table_iaa_events`");
        // mCallbacks is read into a local once and is skipped when null, that is, when no
        // callbacks were registered.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The database is stored and the invalidation tracker is set up before user callbacks run,
        // so a callback that queries or observes in onOpen finds both ready.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Expected shape of table_iaa_event_records. Each Column gives name, type, not-null flag
        // and primary-key position: eventKey is TEXT NOT NULL at position 1, params is nullable,
        // and count is INTEGER NOT NULL. There are no defaults, foreign keys or indices.
        final HashMap<String, TableInfo.Column> _columnsTableIaaEventRecords = new HashMap<String, TableInfo.Column>(3);
        _columnsTableIaaEventRecords.put("eventKey", new TableInfo.Column("eventKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableIaaEventRecords.put("params", new TableInfo.Column("params", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableIaaEventRecords.put("count", new TableInfo.Column("count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTableIaaEventRecords = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTableIaaEventRecords = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTableIaaEventRecords = new TableInfo("table_iaa_event_records", _columnsTableIaaEventRecords, _foreignKeysTableIaaEventRecords, _indicesTableIaaEventRecords);
        // TableInfo.read gets the file's actual columns, and equals compares them with the
        // expected set. For example, a count column stored as nullable fails, and the message
        // prints Expected and Found together.
        final TableInfo _existingTableIaaEventRecords = TableInfo.read(db, "table_iaa_event_records");
        if (!_infoTableIaaEventRecords.equals(_existingTableIaaEventRecords)) {
          // A false result makes RoomOpenHelper refuse the open with this message.
          return new RoomOpenHelper.ValidationResult(false, "table_iaa_event_records(com.cydelor.iaa.sdk.database.EventRecord).\n"
                  + " Expected:\n" + _infoTableIaaEventRecords + "\n"
                  + " Found:\n" + _existingTableIaaEventRecords);
        }
        // Same check for table_iaa_events, reached only after the first table matched.
        final HashMap<String, TableInfo.Column> _columnsTableIaaEvents = new HashMap<String, TableInfo.Column>(2);
        _columnsTableIaaEvents.put("eventKey", new TableInfo.Column("eventKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableIaaEvents.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTableIaaEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTableIaaEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTableIaaEvents = new TableInfo("table_iaa_events", _columnsTableIaaEvents, _foreignKeysTableIaaEvents, _indicesTableIaaEvents);
        final TableInfo _existingTableIaaEvents = TableInfo.read(db, "table_iaa_events");
        if (!_infoTableIaaEvents.equals(_existingTableIaaEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "table_iaa_events(com.cydelor.iaa.sdk.database.EventItem).\n"
                  + " Expected:\n" + _infoTableIaaEvents + "\n"
                  + " Found:\n" + _existingTableIaaEvents);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "bc98380b4dafc4dba0be065dcde1fa3c", "298e0d4a1f2b55e4084055aeeb7bf829");
    // The helper gets the configured file name and this callback; config.sqliteOpenHelperFactory
    // picks the concrete SQLite helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables and no views, so only the two tables named below are watched for
    // changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "table_iaa_event_records","table_iaa_events");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the database was built to allow main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction: if the second fails, setTransactionSuccessful is never
      // reached and the first is rolled back too.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `table_iaa_event_records`");
      _db.execSQL("DELETE FROM `table_iaa_events`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even after a failure. The WAL checkpoint that follows then writes the deletions into
      // the main database file.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so it is skipped while an outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO to the type converters it needs; Room checks this against the converters
    // supplied when the database is built.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(EventDao.class, EventDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(EventItemDao.class, EventItemDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations are declared, so this set and the list below are both empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public EventDao getEventDao() {
    // Double-checked locking: the lock-free read serves every call after the first, and the second
    // check inside synchronized stops two racing threads from each making an EventDao_Impl.
    if (_eventDao != null) {
      return _eventDao;
    } else {
      synchronized(this) {
        if(_eventDao == null) {
          _eventDao = new EventDao_Impl(this);
        }
        return _eventDao;
      }
    }
  }

  @Override
  public EventItemDao getEventItemDao() {
    // Same pattern for the EventItemDao, also locking on this database object.
    if (_eventItemDao != null) {
      return _eventItemDao;
    } else {
      synchronized(this) {
        if(_eventItemDao == null) {
          _eventItemDao = new EventItemDao_Impl(this);
        }
        return _eventItemDao;
      }
    }
  }
}
