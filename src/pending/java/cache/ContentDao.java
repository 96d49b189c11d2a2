/*
 * Maps CacheEntry objects onto rows of the table named by the inherited tableName, using the
 * columns id, url, create_time and content. The same mapping serves a prepared insert statement
 * and ContentValues, and entries are rebuilt from cursor rows by looking up each column by name.
 */
package cache;

import entity.CacheEntry;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

public class ContentDao extends BaseDao<CacheEntry> {
    @Override
    protected String getInsertSql() {
        // With SQLite's insert or replace, a row that breaks a uniqueness constraint on the table
        // is deleted and the new one is written in its place.
        return "insert or replace into \"" + tableName + "\"(id, url, create_time, content) values(?, ?, ?, ?)";
    }

    @Override
    protected void bindInsert(SQLiteStatement t, CacheEntry entry) {
        // Indexes 1 to 4 follow the placeholder order in getInsertSql: id, url, create_time,
        // content.
        t.bindString(1, safeString(entry.getId()));
        t.bindString(2, safeString(entry.getUrl()));
        t.bindLong(3, entry.getCreateTime());
        t.bindString(4, safeString(entry.getContent()));
    }

    @Override
    protected ContentValues toContentValues(CacheEntry entry) {
        ContentValues values = new ContentValues();
        values.put("id", safeString(entry.getId()));
        values.put("url", safeString(entry.getUrl()));
        values.put("create_time", entry.getCreateTime());
        values.put("content", safeString(entry.getContent()));
        return values;
    }

    @Override
    protected CacheEntry fromCursor(Cursor cursor) {
        CacheEntry entry = new CacheEntry();
        entry.setId(cursor.getString(cursor.getColumnIndex("id")));
        entry.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
        entry.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        entry.setContent(cursor.getString(cursor.getColumnIndex("content")));
        return entry;
    }
}
