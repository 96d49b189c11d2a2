/*
 * Keeps preference values in five in-memory maps, one per value type, and persists them as rows of
 * the event-item table in IaaDataBase. Puts and the save snapshot lock on the wrapper instance,
 * while gets read the maps without that lock. restoreAsync loads rows back by their two-character
 * type prefix without overwriting keys already present. saveAsync inserts rows for every map
 * marked changed.
 */
package com.cydelor.iaa.sdk.preference

import com.cydelor.common.utils.Logger2
import com.cydelor.iaa.sdk.database.EventItem
import com.cydelor.iaa.sdk.database.IaaDataBase
import java.util.Collections
import java.util.concurrent.Executor
import kotlin.reflect.KClass

class DatabaseWrapper : PreferenceStore {
    private val stringValues = StateFollowMap<String, String?>()
    private val doubleValues = StateFollowMap<String, Double?>()
    private val booleanValues = StateFollowMap<String, Boolean?>()
    private val intValues = StateFollowMap<String, Int?>()
    private val longValues = StateFollowMap<String, Long?>()

    /**
     * HashMap that marks itself as changed on every put, until the flag is cleared.
     */
    private class StateFollowMap<K, V> : HashMap<K, V>() {
        // Only getIaaEvents clears this, inside the save snapshot; any later put sets it again, so
        // the next save writes that map once more.
        @Volatile
        var isChanged = false
        
        override fun put(key: K, value: V): V? {
            val ret = super.put(key, value)
            isChanged = true
            return ret
        }
    }

    @Synchronized
    override fun putString(key: String, value: String?) {
        stringValues[key] = value
    }

    /**
     * A key put with null stays present, so contains is true while this still returns defValue:
     * after putString("a", null), getString("a", "x") gives "x".
     */
    override fun getString(key: String, defValue: String?): String? {
        return stringValues[key] ?: defValue
    }

    @Synchronized
    override fun putDouble(key: String, value: Double?): Boolean {
        // Null is stored as 0.0, so a later getDouble cannot tell it from a real zero, and the
        // result is true in every case.
        doubleValues[key] = value ?: 0.0
        return true
    }

    override fun getDouble(key: String): Double {
        return doubleValues[key] ?: 0.0
    }

    @Synchronized
    override fun putBoolean(key: String, value: Boolean) {
        booleanValues[key] = value
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        return booleanValues[key] ?: defValue
    }

    @Synchronized
    override fun putInt(key: String, value: Int?) {
        // Null is stored as 0, so the key then reads 0 instead of defValue; putLong does the same.
        intValues[key] = value ?: 0
    }

    override fun getInt(key: String, defValue: Int): Int {
        return intValues[key] ?: defValue
    }

    @Synchronized
    override fun putLong(key: String, value: Long?) {
        longValues[key] = value ?: 0
    }

    override fun getLong(key: String, defValue: Long): Long {
        return longValues[key] ?: defValue
    }

    /**
     * True if any type map holds the key, which is what lets restore skip a key that was put under
     * a different type.
     */
    override fun contains(key: String): Boolean {
        return (stringValues.containsKey(key) || doubleValues.containsKey(key)
                || booleanValues.containsKey(key) || intValues.containsKey(key)
                || longValues.containsKey(key))
    }

    companion object {

        private fun saveToDatabase(wrapper: DatabaseWrapper) {
            val dao = IaaDataBase.getDatabase().eventItemDao
            val eventItems: MutableList<EventItem> = ArrayList()
            // Every map is read and its flag cleared under one lock on the wrapper, so no put
            // falls between copying and clearing; the insert itself runs outside the lock.
            synchronized(wrapper) {
                eventItems.addAll(getIaaEvents(wrapper.stringValues, String::class))
                eventItems.addAll(getIaaEvents(wrapper.doubleValues, Double::class))
                eventItems.addAll(getIaaEvents(wrapper.booleanValues, Boolean::class))
                eventItems.addAll(getIaaEvents(wrapper.intValues, Int::class))
                eventItems.addAll(getIaaEvents(wrapper.longValues, Long::class))
            }
            dao.insertItems(eventItems)

            Logger2.log("DatabaseWrapper", "All iaa events saved to database!")
        }

        private fun <T : Any> getIaaEvents(values: StateFollowMap<String, T?>, valueType: KClass<T>): MutableList<EventItem> {
            // A changed map yields rows for all of its entries, not just the changed ones: three
            // Int keys and one new put give three rows.
            val ret: List<EventItem> = if (!values.isEmpty() && values.isChanged) {
                values.isChanged = false
                HashSet(values.entries).map { eventInfo ->
                    EventItem().apply {
                        eventKey = eventInfo.key
                        // Each prefix is exactly two characters, because restore picks the map
                        // from the first two characters. For example, Int 5 is stored as "I:5". A
                        // null String is stored as a null value, which restore skips.
                        val typeValue = when (valueType) {
                            String::class -> "S:"
                            Double::class -> "D:"
                            Boolean::class -> "B:"
                            Int::class -> "I:"
                            Long::class -> "L:"
                            else -> ""
                        }
                        value = eventInfo.value?.let { typeValue + it }
                    }
                }
            } else {
                Logger2.log("DatabaseWrapper", "Nothing changed in DataSet!")
                Collections.emptyList()
            }
            val ret2: MutableList<EventItem> = ArrayList()
            ret2.addAll(ret)
            return ret2
        }

        private fun restoreFromDatabase(wrapper: DatabaseWrapper?) {
            val iaaEvents = IaaDataBase.getDatabase().eventItemDao.queryAllItems()
            if (iaaEvents.isNotEmpty()) {
                iaaEvents.forEach {
                    val fullValue = it.value
                    // The first two characters choose the map and the rest is the raw text; a null
                    // stored value leaves both null and matches no branch.
                    val prefix = it.value?.substring(0, 2)
                    val value = fullValue?.substring(2)

                    // A null wrapper returns from the whole restore; otherwise each row takes the
                    // lock separately.
                    synchronized(wrapper ?: return) {
                        // A key already put before this runs keeps its newer value.
                        if (wrapper?.contains(it.eventKey) == true) return@forEach
                        // Values go through the put methods, so restored maps are marked changed
                        // and written again on the next save; unparsable numbers are dropped, and
                        // Boolean text other than "true" in any case reads as false.
                        when (prefix) {
                            "S:" -> wrapper?.putString(it.eventKey, value)
                            "D:" -> value?.toDoubleOrNull()?.let { number -> wrapper?.putDouble(it.eventKey, number) }
                            "B:" -> if (value != null) wrapper?.putBoolean(it.eventKey, value.toBoolean())
                            "I:" -> value?.toIntOrNull()?.let { number -> wrapper?.putInt(it.eventKey, number) }
                            "L:" -> value?.toLongOrNull()?.let { number -> wrapper?.putLong(it.eventKey, number) }
                        }
                    }

                    Logger2.log("DatabaseWrapper", "All iaa events restore from database!")
                }
            }
        }
    }

    /**
     * Loads the stored values from the database into the maps on [executor].
     */
    fun restoreAsync(executor: Executor) {
        executor.execute {
            restoreFromDatabase(this)
        }
    }

    /**
     * Writes the changed maps to the database on [executor].
     */
    fun saveAsync(executor: Executor) {
        executor.execute {
            saveToDatabase(this)
        }
    }
}
