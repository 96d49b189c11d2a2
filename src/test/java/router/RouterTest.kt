/*
 * Robolectric tests of routing through TaskCacheManager's builder. They check that a route
 * registered by a lazily loaded group opens its activity with extras, that an unknown path or
 * group opens nothing, and that an interceptor can stop a navigation. setUp clears RouteRegistry,
 * puts in a "test" group whose load registers /test/splash for SplashActivity, and adds
 * StopInterceptor. The shared callback appends each event to events, so tests can assert the exact
 * order. tearDown clears the registry again and reloads the app's roots, but only when
 * TaskCacheManager is initialised.
 */
package router

import android.content.Intent
import callback.InterceptorCallback
import callback.RouteCallback
import com.cydelor.home.SplashActivity
import com.dalrarix.router.core.RouteRegistry
import interception.RouteInterceptor
import loader.RouteGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import route.RouteBuilder

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RouterTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    /**
     * Each callback adds one word, so a list such as start then arrival shows both which callbacks
     * ran and their order.
     */
    private val callback = object : RouteCallback {
        override fun onStart(builder: RouteBuilder?) { events += "start" }
        override fun onArrival(builder: RouteBuilder?) { events += "arrival" }
        override fun onInterrupt(builder: RouteBuilder?) { events += "interrupt" }
        override fun onError(builder: RouteBuilder?, exception: Throwable) { events += "error" }
    }

    class StopInterceptor : RouteInterceptor {
        override fun init() {}
        override fun intercept(builder: RouteBuilder?, callback: InterceptorCallback?) {
            // Only a navigation whose extras hold stop=true is interrupted; every other navigation
            // continues, so the other tests pass through this interceptor untouched.
            if (builder?.getExtras()?.getBoolean("stop") == true) callback?.onInterrupt(builder, Throwable("stop"))
            else callback?.onContinue(builder)
        }
    }

    @Before
    fun setUp() {
        RouteRegistry.clear()
        var loads = 0
        // A route table puts its group; the group registers its routes when first looked up.
        RouteRegistry.getRouteGroups()["test"] = object : RouteGroup {
            override fun load() {
                loads++
                TaskCacheManager.getInstance().build("/test/splash").registerActivity(SplashActivity::class.java)
            }
        }
        TaskCacheManager.getInstance().addInterceptor(5, StopInterceptor::class.java)
    }

    /** Puts back the app's own tables (and drops the test's group and interceptor) for later tests. */
    @After
    fun tearDown() {
        RouteRegistry.clear()
        if (TaskCacheManager.isInitialized()) RouteRegistry.loadRoots()
    }

    @Test
    fun registeredRouteOpensItsScreenWithExtras() {
        val opened = TaskCacheManager.getInstance().build("/test/splash").withString("open_from", "test")
            .navigateWithCallback(app, callback)
        assertTrue(opened)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, intent.component?.className)
        assertEquals("test", intent.getStringExtra("open_from"))
        // The navigation starts from the Application rather than an Activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(listOf("start", "arrival"), events)
        // After its first lookup the group's entry is gone from the map, which shows the group was
        // loaded and then dropped.
        assertTrue(RouteRegistry.getRouteGroups().isEmpty())
    }

    @Test
    fun unknownRouteIsLostAndOpensNothing() {
        // /test/none has a group but no route, while /nogroup/x has no group at all. Only the
        // first navigation passes the callback, so events holds a single error.
        assertFalse(TaskCacheManager.getInstance().build("/test/none").navigateWithCallback(app, callback))
        assertFalse(TaskCacheManager.getInstance().build("/nogroup/x").navigate(app))
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(listOf("error"), events)
    }

    @Test
    fun interceptorCanStopANavigation() {
        assertFalse(TaskCacheManager.getInstance().build("/test/splash").withBoolean("stop", true)
            .navigateWithCallback(app, callback))
        assertNull(shadowOf(app).nextStartedActivity)
        // The interceptor reports after start, so the sequence ends in interrupt and never reaches
        // arrival.
        assertEquals(listOf("start", "interrupt"), events)
    }
}
