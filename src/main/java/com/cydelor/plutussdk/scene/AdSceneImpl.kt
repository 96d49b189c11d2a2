/*
 * Wraps an AdSlot as a scene that loads and shows ads, and tracks the one unit on screen in
 * currentUnitId, where an empty string means nothing is showing. Readiness and load calls go
 * straight to the slot, and load results reach listeners on the main thread. show takes the slot's
 * showing unit id and passes it either to showUnit, which asks the slot to display it, or, for SP
 * scenes, to showInActivity, which may launch a host activity and park the listener in
 * showListeners. The tracked id is cleared once the unit stops showing, when a show attempt fails,
 * or in closeCurrentUnit.
 */
package com.cydelor.plutussdk.scene

import android.content.Intent
import android.os.Looper
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.activity.AdAppLogoActivity
import com.cydelor.plutussdk.activity.AdContainerActivity
import com.cydelor.plutussdk.activity.AdNativeSplashActivity
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUnitError
import com.cydelor.plutussdk.common.AdChannelType
import com.cydelor.plutussdk.common.AdType
import analytics.AnalyticsEvent
import java.io.Serializable

/**
 * Ad scene.
 */
class AdSceneImpl(context: AdContext, id: String, slot: AdSlot, isOpen: Boolean) :
    AdScene(context, id, isOpen) {

    /**
     * These properties are initialized in declaration order, before the init block below runs
     * updateParams, so the copied values such as maxRetry come from the slot's settings before any
     * scene override.
     */
    private val adSlot = slot
    override val adType = slot.adType
    override val priority = slot.slotId
    private val slotInfo = slot.slotInfo
    private val maxRetry = slot.slotInfo.maxRetry
    private val retryInterval = slot.slotInfo.retryInterval
    private val weight = slot.slotInfo.weight
    private val unitCount = slot.slotInfo.units.size
    private val sceneLimit = slot.slotInfo.scenes.size
    private val sceneFlags = slot.slotInfo.flags
    private val platformCount = slot.slotInfo.platforms.size

    /**
     * While this is non-empty, show rejects further calls.
     */
    private var currentUnitId = ""
    /**
     * Holds listeners that showInActivity parks before launching a host activity, keyed by unit
     * id. showUnit forwards every show event to them and removes the entry when the unit stops
     * showing. Values may be null.
     */
    private val showListeners = HashMap<String, AdShowListener?>()

    init {
        // override param if necessary
        val sceneParam = context.config.sceneParams.get(id)
        // Per-scene params from config change the slot that was passed in. Slot-level behaviour
        // therefore follows the scene's overrides from here on.
        sceneParam?.let {
            slot.updateParams(sceneParam)
        }
    }

    override val currentUnit: AdUnit? get() = adSlot.getCurrentUnit()

    override fun isReady(): Boolean {
        return adSlot.isReady()
    }

    /**
     * Returns true when the slot is not empty; withClear is passed straight to the slot's isEmpty.
     */
    override fun tryClear(withClear: Boolean): Boolean {
        return !adSlot.isEmpty(withClear)
    }

    override fun isAvailable(): Boolean {
        return adSlot.canShowOrLoad()
    }

    override fun isShowing(): Boolean {
        return currentUnitId.isNotEmpty()
    }

    /**
     * Load ads, the listener gets whether loading succeeded.
     *
     */
    override fun load(listener: AdLoadListener?) {
        // With a listener, the scene always reports a result. A closed scene answers false at
        // once. An open one forwards the slot's result and switches to the main thread if the
        // callback arrives on another thread.
        listener?.let {
            if (isOpen) {
                adSlot.load { res ->
                    if (Thread.currentThread() == Looper.getMainLooper().thread)
                        listener.onLoadResult(this, res)
                    else
                       context.launchMain { listener.onLoadResult(this@AdSceneImpl, res) }
                }
            } else {
                Logger2.error("[Plutus]AdScene", "AdScene ${id} is closed, load failed!")
                it.onLoadResult(this, false)
            }
        } ?: run {
            // Without a listener, an open scene still starts a background load, while a closed one
            // only logs.
            if (isOpen) {
                adSlot.load() // load bg
            } else {
                Logger2.error("[Plutus]AdScene", "AdScene ${id} is closed, load failed! no listener")
            }
        }
    }

    override fun pauseAd() {
        adSlot.pauseAutoUpdate()
    }

    override fun resumeAd() {
        adSlot.resumeAutoUpdate()
    }

    override fun reportReady() {
        // Event names carry the scene id, so a scene with id splash posts ad_ready_splash.
        val event = AnalyticsEvent.create(String.format("ad_ready_%s", id))
        context.postEvent(event)
    }

    override fun reportPosition() {
        val event = AnalyticsEvent.create(String.format("ad_position_%s", id))
        context.postEvent(event)
    }

    override fun closeCurrentUnit() {
        // Does nothing unless a unit is showing. Entries in showListeners are left untouched here.
        if (currentUnitId.isNotEmpty()) {
            Logger2.debug("[Plutus]AdScene", "try to close AdUnit ${currentUnitId}...")
            adSlot.closeAd(currentUnitId)
            currentUnitId = ""
        }
    }

    /**
     * Show AdUnit in the scene
     */
    override fun show(param: AdShowParams, listener: AdShowListener?) {
        // A second show while a unit is on screen is rejected with code 1000 and leaves the
        // tracked id unchanged.
        if (currentUnitId.isNotEmpty()) {
            Logger2.warn("[Plutus]AdScene", "warning! AdUnit ${currentUnitId} is now showing!")
            listener?.onShowEvent(this, currentUnitId, AdUnitError(context, 1000,
                "adUnit is now showing"))
            return
        }

        // The unit is claimed before it is shown, so isShowing turns true at once, even if the
        // show then fails.
        currentUnitId = adSlot.getShowingUnitId()
        // SP scenes go through showInActivity, which can still fall back to showUnit for some ad
        // types.
        if (adType == AdType.SP) {
            showInActivity(currentUnitId, param, listener)
        } else {
            showUnit(currentUnitId, param, listener)
        }
    }

    override fun showUnit(unitId: String, param: AdShowParams, listener: AdShowListener?) {
        Logger2.debug("[Plutus]AdScene", "try to show AdUnitId:${currentUnitId}...")
        // Every event from the slot goes to both the direct listener and any listener parked by
        // showInActivity, always on the main thread. Once adUnit.isShowing is false, the scene
        // frees currentUnitId so the next show can proceed.
        adSlot.showAd(id, unitId, param) { adUnit ->
            if (Thread.currentThread() == Looper.getMainLooper().thread) {
                listener?.onShowEvent(this, unitId, adUnit)
                showListeners[unitId]?.onShowEvent(this, unitId, adUnit)

                // ad showed, set adUnit show end
                if (!adUnit.isShowing) {
                    Logger2.debug("[Plutus]AdScene", "show end, AdUnit ${currentUnitId}...")
                    currentUnitId = ""
                    showListeners.remove(unitId)
                }
            } else  context.launchMain {
                listener?.onShowEvent(this@AdSceneImpl, unitId, adUnit)
                showListeners[unitId]?.onShowEvent(this@AdSceneImpl, unitId, adUnit)

                // ad showed, set adUnit show end
                if (!adUnit.isShowing) {
                    Logger2.debug("[Plutus]AdScene", "show end, AdUnitId:${currentUnitId}...")
                    currentUnitId = ""
                    showListeners.remove(unitId)
                }
            }
        }
    }

    /**
     * Show AdUnit in a full screen activity, for splash ads.
     */
    private fun showInActivity(unitId: String, param: AdShowParams, listener: AdShowListener?) {
        // A unit missing from the slot ends the attempt at once with code 1000 and frees
        // currentUnitId.
        val adUnit = adSlot.getUnit(unitId)
        if (null == adUnit) {
            currentUnitId = ""
            listener?.onShowEvent(this, unitId, AdUnitError(context, 1000,
                "adUnit is null"))
            return
        }

        // The top activity launches each host activity. If it is null, each host path returns the
        // unit to the slot with addUnit and reports code 1000.
        val act = context.activityLifecycle.topActivity

        // get scene params & trans params
        context.config.sceneParams.get(id)?.let {
            // Scene params from config are merged into the caller's params, so the extras read
            // below can come from either source.
            param.putAll(it)
        }

        // show ad in native Splash activity.
        if (adUnit.adType == AdType.NA) {
            if (null != act) {
                // The listener is parked in showListeners, where showUnit's callback forwards
                // events to it.
                showListeners.put(unitId, listener)
                val intent = Intent(act, AdNativeSplashActivity::class.java)
                intent.putExtra("SceneId", id)
                intent.putExtra("UnitId", unitId)
                // ShowAdIcon defaults to true. The colour, radius and icon extras are put as null
                // when absent.
                intent.putExtra("ShowAdIcon", param.getOrDefault("ShowAdIcon", true))
                intent.putExtra("ActionViewClr", (param.get("ActionViewClr") as IntArray?))
                intent.putExtra("ActionViewTextClr", param.get("ActionViewTextClr") as java.io.Serializable?)
                intent.putExtra("ActionViewRadius", param.get("ActionViewRadius") as java.io.Serializable?)
                intent.putExtra("NativeAdIcon", param.get("NativeAdIcon") as java.io.Serializable?)

                act.startActivity(intent)
            } else {
                currentUnitId = ""
                adSlot.addUnit(adUnit)
                listener?.onShowEvent(this, unitId, AdUnitError(context, 1000, "activity is null"))
            }
            return
        }

        // show ad in interstitial logo activity.
        if (adUnit.adType == AdType.IS) {
            // Interstitials use the logo activity only when ShowLogoActivity is true. Otherwise
            // they are shown in place.
            val logoActivity: Boolean = param.getOrDefault("ShowLogoActivity", false)
            if (!logoActivity) {
                showUnit(currentUnitId, param, listener)
                return
            }

            if (null != act) {
                showListeners.put(unitId, listener)
                val intent = Intent(act, AdAppLogoActivity::class.java)
                intent.putExtra("SceneId", id)
                intent.putExtra("UnitId", unitId)
                // The background colour and resource both default to 0 when not supplied.
                intent.putExtra("SplashBgClr", param.getOrDefault("SplashBgClr", 0) as Int)
                intent.putExtra("SplashBgRes", param.getOrDefault("SplashBgRes", 0) as Int)

                act.startActivity(intent)
            } else {
                currentUnitId = ""
                adSlot.addUnit(adUnit)
                listener?.onShowEvent(this, unitId, AdUnitError(context, 1000, "activity is null"))
            }
            return
        }

        // show Mintegral and Topon ads in a container activity.
        if (adUnit.channelType == AdChannelType.Mintegral || adUnit.channelType == AdChannelType.Topon) {
            if (null != act) {
                showListeners.put(unitId, listener)
                val intent = Intent(act, AdContainerActivity::class.java)
                intent.putExtra("SceneId", id)
                intent.putExtra("UnitId", unitId)

                act.startActivity(intent)
            } else {
                currentUnitId = ""
                adSlot.addUnit(adUnit)
                listener?.onShowEvent(this, unitId, AdUnitError(context, 1000, "activity is null"))
            }
            return
        }

        // show other ads directly
        showUnit(currentUnitId, param, listener)
    }

    companion object
}
