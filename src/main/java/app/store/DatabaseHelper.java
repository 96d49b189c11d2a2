/*
 * Opens a database file named tradplus.db at schema version 1 through an Android SQLiteOpenHelper
 * and hands out writable handles from it.
 */
package app.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper {

    private SqliteHelper helper;

    DatabaseHelper(Context context) {
        helper = new SqliteHelper(context, "tradplus.db");
    }

    SQLiteDatabase getDatabase() {
        // getWritableDatabase opens or creates the file on the first call and returns the same
        // open connection on later calls.
        return helper.getWritableDatabase();
    }

    static final class SqliteHelper extends SQLiteOpenHelper {

        public SqliteHelper(Context context, String name) {
            super(context, name, null, 1);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {

        }

        @Override
        public final void onOpen(SQLiteDatabase db) {
            // Runs on every open, so each connection the helper returns uses write-ahead logging.
            db.enableWriteAheadLogging();
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

}
