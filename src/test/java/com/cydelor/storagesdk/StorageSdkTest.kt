/*
 * Tests StorageSdk's key-value stores: every value type round-trips through a named store reopened
 * from its file, and stores of different names stay separate. It also covers defaults for missing
 * keys, remove and clear, and migration of SharedPreferences with and without clearing the source.
 * StorageSdk.init runs in setUp before any store is requested.
 */
package com.cydelor.storagesdk

import android.content.Context
import android.os.Bundle
import com.cydelor.moblie.universal_track.trackchannel.config.FireBaseTrackConfig
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StorageSdkTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        StorageSdk.init(context)
    }

    @Test
    fun valuesSurviveANewInstanceOfTheStore() {
        val store = StorageFactory.getNamedStorage("app_config")
        store.putString("deeplink_resid", "1207")
        store.putBoolean("KEY_SPLASH_GUIDE_SWITCH", false)
        store.putLong("deeplink_time", 42L)
        store.putDouble("ad_value", 0.25)
        store.putStringSet("tags", setOf("a", "b"))
        store.putByte("raw", byteArrayOf(1, 2, 3))
        // A Parcelable stores and restores one field, checked after reopening.
        store.putParcelable("cfg", FireBaseTrackConfig().apply { eventName = "open" })

        // A new process opens the store from its file.
        MMKV.mmkvWithID("app_config").close()
        // Closing the MMKV instance first makes this lookup read the values back from the store's
        // file.
        val reopened = StorageFactory.getNamedStorage("app_config")
        assertEquals("1207", reopened.getString("deeplink_resid", ""))
        assertFalse(reopened.getBoolean("KEY_SPLASH_GUIDE_SWITCH", true))
        assertEquals(42L, reopened.getLong("deeplink_time", 0L))
        assertEquals(0.25, reopened.getDouble("ad_value", 0.0), 0.0)
        assertEquals(setOf("a", "b"), reopened.getStringSet("tags"))
        assertArrayEquals(byteArrayOf(1, 2, 3), reopened.getBytes("raw"))
        assertEquals("open", reopened.getParcelable("cfg", FireBaseTrackConfig::class.java)?.eventName)

        // Stores of other names, and the default one, don't see these keys.
        assertFalse(StorageSdk.getInstance().contains("deeplink_resid"))
        assertEquals("", StorageManager.getStorage().getString("deeplink_resid"))
    }

    @Test
    fun missingKeysAnswerTheDefaultsAndRemoveClears() {
        val store = StorageFactory.getDefaultStorage()
        // With a default the missing key answers it; without one it answers 0, and byte arrays and
        // parcelables answer null.
        assertEquals(7, store.getInt("count", 7))
        assertEquals(0, store.getInt("count"))
        assertNull(store.getBytes("raw"))
        assertNull(store.getParcelable("cfg", FireBaseTrackConfig::class.java))
        store.putInt("count", 3)
        store.remove("count")
        assertFalse(store.contains("count"))
        store.putInt("count", 3)
        store.clear()
        // After clear() the key list is empty rather than null.
        assertEquals(0, store.getAllKeys()!!.size)
    }

    @Test
    fun migrateMovesSharedPreferencesAndWithoutClearKeepsThem() {
        context.getSharedPreferences("app_data", Context.MODE_PRIVATE).edit()
            .putString("name", "x").putInt("n", 5).putFloat("f", 1.5f).commit()
        val kept = StorageProvider.getStorage("kept")
        // The first migration copies string, int and float values and leaves the SharedPreferences
        // file intact, so the second migration still finds the data.
        kept.migrateWithoutClear("app_data")
        assertEquals("x", kept.getString("name"))
        assertEquals(5, kept.getInt("n"))
        assertEquals(1.5f, kept.getFloat("f"), 0f)
        assertTrue(context.getSharedPreferences("app_data", Context.MODE_PRIVATE).contains("name"))

        val moved = StorageProvider.getStorage("moved")
        moved.migrate("app_data")
        assertEquals("x", moved.getString("name"))
        // migrate empties the source preferences after copying.
        assertTrue(context.getSharedPreferences("app_data", Context.MODE_PRIVATE).all.isEmpty())
    }
}
