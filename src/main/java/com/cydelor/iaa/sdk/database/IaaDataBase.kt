/*
 * Process-wide Room database over the EventRecord and EventItem tables, created on the first
 * getDatabase call from the context IaaInitializer holds. Version 2 adds table_iaa_events via
 * MIGRATION_1_2. Upgrades without a matching migration fall back to destroying and recreating the
 * data, and queries are allowed on the main thread.
 */
package com.cydelor.iaa.sdk.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.cydelor.common.utils.Logger2
import com.cydelor.iaa.sdk.common.IaaInitializer

@Database(entities = [EventRecord::class, EventItem::class], version = 2)
internal abstract class IaaDataBase : RoomDatabase() {

    abstract val eventDao: EventDao
    abstract val eventItemDao: EventItemDao

    override fun endTransaction() {
        Logger2.log(TAG, "endTransaction")
        openHelper.writableDatabase.endTransaction()
    }

    companion object {

        private const val TAG = "IaaDataBase"

        @Volatile
        private var instance: IaaDataBase? = null

        /**
         * Resolved once on first use; IaaInitializer.init must have run before this, or the !!
         * throws.
         */
        private val contextProvider = lazy { IaaInitializer.appContext!! }

        private val context: Context
            get() = contextProvider.value

        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(_db: SupportSQLiteDatabase) {
                // The schema must match EventItem (non-null text key, nullable text value), or
                // Room's validation after the migration fails.
                _db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `table_iaa_events` " +
                            "(`eventKey` TEXT NOT NULL, " +
                            "`value` TEXT, " +
                            "PRIMARY KEY(`eventKey`))"
                )
            }
        }

        /**
         * 获取数据库实例
         */
        fun getDatabase(): IaaDataBase {
            // Double-checked locking with the volatile field, so concurrent first calls build only
            // one instance.
            return instance ?: synchronized(this) {
                instance ?: buildDatabase().also { instance = it }
            }
        }

        private fun buildDatabase(): IaaDataBase {
            val builder: RoomDatabase.Builder<IaaDataBase> = Room.databaseBuilder(
                context.applicationContext,
                IaaDataBase::class.java,
                "iaadb.db"
            )
                .allowMainThreadQueries().fallbackToDestructiveMigration().addMigrations(MIGRATION_1_2)
            return builder.build()
        }
    }
}
