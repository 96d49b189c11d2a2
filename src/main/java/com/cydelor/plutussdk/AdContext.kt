/*
 * Plutus.init builds one per application; it creates the tracker and registers it for activity
 * callbacks, sets up storage (AdSpManager feeding UserProfile and AdRecord) and holds the config
 * that Plutus.applyConfig replaces. Many members are aliases: the context, settings, tracker,
 * config and logger getters return the same objects, the launch variants all go to the main scope,
 * and the event variants all forward to track.
 */
package com.cydelor.plutussdk

import analytics.Analytics
import analytics.AnalyticsEvent
import android.app.Application
import android.content.Context
import android.content.res.Resources
import com.cydelor.plutussdk.config.AdConfig
import com.cydelor.plutussdk.manager.AdRecord
import com.cydelor.plutussdk.manager.AdSpManager
import com.cydelor.plutussdk.manager.UserProfile
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import logging.AdLogger

/**
 * What every part of the ad SDK shares: the app's context, the settings and the current ad
 * config, the front activity, the stored show times and revenue, the event sink and the
 * coroutine scopes.
 *
 * Ad work runs on the main thread (launch and its siblings), where the ad networks call back;
 * only config loading and file work run in the background (launchAsync, launchSerial).
 */
class AdContext(app: Context, settings: AdSettings) {
    /**
     * applicationContext can be null, and then the given context is kept; JvmName on these getters
     * keeps them from clashing on the JVM with the explicit getX functions of the same names.
     */
    @get:JvmName("androidCtx")
    val ctx: Context = app.applicationContext ?: app
    val context: Context get() = ctx
    @get:JvmName("appContextValue")
    val appContext: Context get() = ctx
    fun getAppContext(): Context = ctx
    val androidContext: Context get() = ctx
    val resources: Resources get() = ctx.resources

    @get:JvmName("settingsValue")
    val settings: AdSettings = settings
    fun getSettings(): AdSettings = settings

    @get:JvmName("activityTrackerValue")
    val activityTracker = AdActivityTracker()
    fun getActivityTracker(): AdActivityTracker = activityTracker
    val activityLifecycle: AdActivityTracker get() = activityTracker

    /**
     * Order matters: spManager must exist before userProfile and record, which are built from it.
     */
    val spManager = AdSpManager(ctx)
    val userProfile = UserProfile(ctx, settings, spManager)
    private val record = AdRecord(spManager)
    fun adRecord(): AdRecord = record

    /**
     * Starts as an empty AdConfig; Plutus.applyConfig assigns each config it applies, so readers
     * see the latest one.
     */
    @get:JvmName("configValue")
    var config: AdConfig = AdConfig()
    fun getConfig(): AdConfig = config
    fun adConfig(): AdConfig = config
    fun ruleConfig(): AdConfig = config

    private val logger = AdLogger()
    fun debugLogger(): AdLogger = logger
    fun getLogger(): AdLogger = logger
    val imageLoader = AdImageLoader()

    /**
     * SupervisorJob keeps one failing job from cancelling the others in the same scope.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * limitedParallelism(1) lets only one serial block run on a thread at a time; a block that
     * suspends can let another one run before it resumes.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val serialScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    /**
     * Only an Application can register callbacks; with any other context the tracker gets no
     * events and topActivity stays null.
     */
    init {
        (ctx as? Application)?.registerActivityLifecycleCallbacks(activityTracker)
    }

    fun scope(): CoroutineScope = mainScope
    fun launch(block: suspend CoroutineScope.() -> Unit): Job = mainScope.launch(block = block)
    fun launchMain(block: suspend CoroutineScope.() -> Unit) = launch(block)
    fun launchOnMain(block: suspend CoroutineScope.() -> Unit) = launch(block)
    fun runOnMain(block: suspend CoroutineScope.() -> Unit) = launch(block)
    fun launchInScope(block: suspend CoroutineScope.() -> Unit) = launch(block)
    fun launchInit(block: suspend CoroutineScope.() -> Unit) = launch(block)
    fun dispatch(block: suspend CoroutineScope.() -> Unit) = launch(block)
    fun launchAsync(block: suspend CoroutineScope.() -> Unit): Job = ioScope.launch(block = block)
    fun launchSerial(block: suspend CoroutineScope.() -> Unit): Job = serialScope.launch(block = block)

    /**
     * Waits for a callback-style answer; null when nothing answers within [timeoutMs].
     */
    suspend fun <T> awaitResult(timeoutMs: Long = AWAIT_TIMEOUT_MS, block: (CancellableContinuation<T>) -> Unit): T? =
        withTimeoutOrNull(timeoutMs) { suspendCancellableCoroutine<T> { block(it) } }

    /**
     * Sends the event's name and parameters; reportEvent sends a name alone.
     */
    fun track(event: AnalyticsEvent) = Analytics.logEvent(event.name, event.params)
    fun trackEvent(event: AnalyticsEvent) = track(event)
    fun sendEvent(event: AnalyticsEvent) = track(event)
    fun postEvent(event: AnalyticsEvent) = track(event)
    fun logEvent(event: AnalyticsEvent) = track(event)
    fun reportEvent(name: String) = Analytics.logEvent(name)

    companion object {
        // Thirty seconds, the default wait of awaitResult before it gives null.
        const val AWAIT_TIMEOUT_MS = 30_000L
    }
}
