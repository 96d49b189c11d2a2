package com.cydelor.iaa.sdk.database;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.cydelor.common.utils.Logger2;
import com.cydelor.iaa.sdk.common.IaaInitializer;

/**
 * Raising version needs a matching Migration passed to addMigrations; MIGRATION_1_2 covers only 1
 * to 2.
 */
@Database(entities = {EventRecord.class, EventItem.class}, version = 2)
public abstract class IaaDataBase extends RoomDatabase {
    private static final String TAG = "IaaDataBase";

    private static volatile IaaDataBase instance;

    public abstract EventDao getEventDao();

    public abstract EventItemDao getEventItemDao();

    @Override
    public void endTransaction() {
        Logger2.log(TAG, "endTransaction");
        getOpenHelper().getWritableDatabase().endTransaction();
    }

    /**
     * Throws if IaaInitializer.init has not run before the first getDatabase call.
     */
    private static Context getContext() {
        Context context = IaaInitializer.INSTANCE.getAppContext();
        if (context == null) throw new NullPointerException("IaaInitializer.init has not run");
        return context;
    }

    /**
     * Columns, types and NOT NULL must match EventItem, or Room rejects the schema when the
     * database opens.
     */
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase _db) {
            _db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `table_iaa_events` " +
                            "(`eventKey` TEXT NOT NULL, " +
                            "`value` TEXT, " +
                            "PRIMARY KEY(`eventKey`))"
            );
        }
    };

    /**
     * 获取数据库实例
     */
    public static IaaDataBase getDatabase() {
        // Double-checked on the volatile field so only one database is built across threads.
        IaaDataBase db = instance;
        if (db == null) {
            synchronized (IaaDataBase.class) {
                db = instance;
                if (db == null) {
                    db = buildDatabase();
                    instance = db;
                }
            }
        }
        return db;
    }

    private static IaaDataBase buildDatabase() {
        RoomDatabase.Builder<IaaDataBase> builder = Room.databaseBuilder(
                        getContext().getApplicationContext(),
                        IaaDataBase.class,
                        "iaadb.db"
                )
                .allowMainThreadQueries().fallbackToDestructiveMigration().addMigrations(MIGRATION_1_2);
        return builder.build();
    }
}
