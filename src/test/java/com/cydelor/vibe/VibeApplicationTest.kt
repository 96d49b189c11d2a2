/*
 * Checks what VibeApplication does in each process and on memory warnings, under the Application
 * the manifest names, which Robolectric builds by default. The main-process test reads the
 * singletons that the start fills. The event-process test builds a second instance by hand and
 * runs its onCreate under another process name. The memory test gives the component bitmap pool
 * one bitmap and then empties it through each memory callback.
 */
package com.cydelor.vibe

import android.content.ComponentCallbacks2
import android.content.Context
import android.graphics.Bitmap
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ComponentModule
import com.calnonex.component.base.EnumComponentType
import com.cydelor.common.utils.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.ReflectionHelpers
import router.TaskCacheManager
import startup.StartupManager

/** Runs under the Application the manifest names, as Android starts the app. */
@RunWith(RobolectricTestRunner::class)
class VibeApplicationTest {
    @Test
    fun mainProcessRunsTheStart() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is VibeApplication)
        assertSame(app, StartupManager.getInstance().application)
        assertSame(app, AppContextHolder.getApplication())
        assertTrue(TaskCacheManager.isInitialized())
        assertTrue(ComponentFactory.instance.isInitialized())
        assertTrue(ComponentModule.getComponentKeys().contains(EnumComponentType.BLUR.value))
    }

    @Test
    fun eventProcessOnlyStartsTracking() {
        val main = RuntimeEnvironment.getApplication()
        val event = VibeApplication()
        // attach is called by reflection with the main application's base context, so the second
        // instance has a context before its onCreate runs.
        ReflectionHelpers.callInstanceMethod<Any>(event, "attach",
            ReflectionHelpers.ClassParameter.from(Context::class.java, main.baseContext))
        ShadowApplication.setProcessName("picture.editor.pictureeditor.pics.fx:event")
        // The process name is set back in finally, so a failing onCreate cannot leave later tests
        // in the event process.
        try {
            event.onCreate()
        } finally {
            ShadowApplication.setProcessName(main.packageName)
        }
        // After the event-process start, the start manager still does not hold the second
        // instance, and the context holder still returns the main application.
        assertNotSame(event, StartupManager.getInstance().application)
        assertSame(main, AppContextHolder.getApplication())
    }

    @Test
    fun memoryCallbacksEmptyTheBitmapPool() {
        val app = RuntimeEnvironment.getApplication()
        val pool = ComponentFactory.instance.bitmapPool
        // The pool gets one 4×4 bitmap before each callback, so a size of 0 afterwards shows the
        // callback emptied a pool that was not already empty.
        pool.release(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertEquals(0, pool.size())
        pool.release(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        app.onLowMemory()
        assertEquals(0, pool.size())
    }
}
