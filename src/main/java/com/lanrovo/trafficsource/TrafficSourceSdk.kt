/*
 * A single process-wide instance gathers the sources' answers in results and derives one
 * attribution from them. init resets the state for a new Application and starts each source with a
 * callback that tags its answer with the source's name and passes it to onSourceResult. That
 * method stores the answer and re-resolves under the instance lock. Then, outside the lock, it
 * notifies listeners if the pick changed and answers the fetchAttribution callbacks that were
 * queued until the state became settled. Activities reach the Facebook source only through the
 * lifecycle callbacks that attach registers.
 */
package com.lanrovo.trafficsource

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import attribution.AttributionCallback
import attribution.AttributionListener
import logging.LogProvider
import model.AttributionInfo
import traffic.source.AdjustSource
import traffic.source.FacebookSource
import traffic.source.GoogleAdsSource
import traffic.source.SocialMediaSource
import trafficconfig.TrafficConfig
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Works out where this install came from. It starts the four traffic sources (Facebook app links,
 * Google Ads deferred deep links, Adjust, social media) and keeps one attribution: a deep link of
 * Facebook or Google Ads first, then a non-organic Adjust network, then a social media channel,
 * then Adjust's organic answer.
 */
class TrafficSourceSdk private constructor() {
    /**
     * Default config until init replaces it; isDebug reads it, so logging works even before init.
     */
    private var config: TrafficConfig = TrafficConfig.Builder().build()
    private var deviceInfo: Any? = null

    /**
     * The sources are vars because init replaces each one with a fresh instance for a new
     * Application.
     */
    private var adjustSource = AdjustSource()
    private var facebookSource = FacebookSource()
    private var googleAdsSource = GoogleAdsSource()
    private var socialMediaSource = SocialMediaSource()
    /**
     * Built once from the first instances and kept across init; isSettled counts a source as
     * answered by these names.
     */
    private val sourceNames = listOf(facebookSource, googleAdsSource, adjustSource, socialMediaSource)
        .map { it.getSourceName() }

    /** The last answer of each source that has answered. */
    private val results = HashMap<String, AttributionInfo?>()
    /**
     * The current result of resolve; it stays null until a source answers with a non-null info.
     * Guarded by the instance lock, as are results and pendingFetches.
     */
    private var attribution: AttributionInfo? = null
    /**
     * Copy-on-write, so listeners can be notified outside the lock while others register.
     */
    private val listeners = CopyOnWriteArrayList<AttributionListener>()
    /**
     * fetchAttribution callbacks waiting for isSettled; onSourceResult drains them.
     */
    private val pendingFetches = ArrayList<AttributionCallback>()
    /**
     * The Application of the last init, compared by identity so a repeated init is skipped.
     */
    private var application: Application? = null

    fun getConfig(): TrafficConfig = config

    fun init(context: Context, config: TrafficConfig, deviceInfo: Any?) {
        // The cast throws if the application context is not an Application.
        val application = context.applicationContext as Application
        // Once per Application: a new one (a new process, or a new test's app) starts over.
        synchronized(this) {
            // Same Application: return early so the sources are not started twice.
            if (this.application === application) return
            this.application = application
            this.config = config
            this.deviceInfo = deviceInfo
            adjustSource = AdjustSource()
            facebookSource = FacebookSource()
            googleAdsSource = GoogleAdsSource()
            socialMediaSource = SocialMediaSource()
            // Old answers are dropped, but pending fetches and listeners are kept and will be
            // answered by the new sources.
            results.clear()
            attribution = null
        }
        // The sources start after the lock is released.
        common.AppHolder.init(application)
        log().d(TAG, "init")
        facebookSource.initialize({ onSourceResult(facebookSource.getSourceName(), it) }, application)
        googleAdsSource.initialize({ onSourceResult(googleAdsSource.getSourceName(), it) }, application)
        adjustSource.initialize({ onSourceResult(adjustSource.getSourceName(), it) }, application)
        socialMediaSource.initialize({ onSourceResult(socialMediaSource.getSourceName(), it) }, application)
    }

    /** Reads the app link of each activity that the app is opened with. */
    fun attach(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Only a fresh creation counts, not a restore after a configuration change or
                // process death, so the same app link is not read twice.
                if (savedInstanceState == null) {
                    facebookSource.handleActivity(activity)
                }
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * Synchronized, so a reader sees the value that onSourceResult wrote under the lock.
     */
    @Synchronized
    fun getAttribution(): AttributionInfo? = attribution

    fun getAttributionInfo(): AttributionInfo? = getAttribution()

    fun registerAttributionListener(listener: AttributionListener) {
        // addIfAbsent means a listener registered twice still gets one call per change. Listeners
        // hear only later changes, never the current value.
        listeners.addIfAbsent(listener)
    }

    /**
     * Answers once a deep link is known or every source has answered; an install that no source
     * attributes is organic.
     */
    fun fetchAttribution(callback: AttributionCallback) {
        // The check and the queueing share the lock with onSourceResult, so an answer that lands
        // between them cannot leave the callback unanswered.
        val answer = synchronized(this) {
            if (!isSettled()) {
                pendingFetches.add(callback)
                return
            }
            // Settled with every source answered but none attributing: the caller gets an organic
            // info, while attribution itself stays null.
            attribution ?: organic()
        }
        callback.onComplete(answer)
    }

    private fun onSourceResult(sourceName: String, info: AttributionInfo?) {
        log().d(TAG, "$sourceName answered $info")
        val changed: Boolean
        val current: AttributionInfo?
        var fetches: List<AttributionCallback> = emptyList()
        synchronized(this) {
            // A later answer from the same source replaces its earlier one. A null answer is
            // stored too and counts as answered for isSettled.
            results[sourceName] = info
            val resolved = resolve()
            // Uses equals. For example, if Facebook already gave F and Adjust now answers a
            // non-organic A, resolve still returns F, so changed is false and no listener is
            // called.
            changed = resolved != attribution
            attribution = resolved
            current = resolved
            // Queued fetches are released on the first answer that makes isSettled true, or on any
            // later answer while fetches are queued.
            if (pendingFetches.isNotEmpty() && isSettled()) {
                fetches = pendingFetches.toList()
                pendingFetches.clear()
            }
        }
        // Listeners run outside the lock, so a slow listener does not block other threads that
        // need it.
        if (changed) {
            listeners.forEach { it.onAttributionUpdated(current) }
        }
        // current is null when every stored answer is null; fetches then get organic while
        // listeners got null.
        fetches.forEach { it.onComplete(current ?: organic()) }
    }

    private fun resolve(): AttributionInfo? {
        val adjust = results[adjustSource.getSourceName()]
        // A source that answered null falls through just like one that has not answered. Example:
        // Adjust answers with channel Organic and social media answers S, so the result is S. If
        // social media then answers null, the result falls back to the Adjust info.
        return results[facebookSource.getSourceName()]
            ?: results[googleAdsSource.getSourceName()]
            ?: adjust?.takeIf { it.channel != ORGANIC }
            ?: results[socialMediaSource.getSourceName()]
            ?: adjust
    }

    /**
     * Settled when the current pick has a non-empty resId, or when all four names are keys of
     * results (null answers included). An organic Adjust answer with no resId, with other sources
     * still silent, is not settled.
     */
    private fun isSettled(): Boolean =
        !attribution?.resId.isNullOrEmpty() || sourceNames.all { results.containsKey(it) }

    /**
     * A new info with only the channel set; it is handed to callers but never stored in
     * attribution.
     */
    private fun organic() = AttributionInfo(ORGANIC, null, null, null, null, null)

    /**
     * Chosen on each call, so logging follows the config of the latest init.
     */
    private fun log(): LogProvider = if (isDebug()) LogProvider.debugLogger else LogProvider.defaultLogger

    companion object {
        private const val TAG = "TrafficSourceSdk"
        private const val ORGANIC = "Organic"
        /**
         * Created eagerly; init may run on it again for a new Application.
         */
        private val INSTANCE = TrafficSourceSdk()

        @JvmStatic
        fun getInstance(): TrafficSourceSdk = INSTANCE

        @JvmStatic
        fun isDebug(): Boolean = INSTANCE.config.isDebug()
    }
}
