package com.cydelor.plutussdk.scene

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.common.AdType

/**
 * A place in the app that shows ads (a scene id such as "2" for the open ad), served by one ad
 * slot. AdSceneImpl is an open scene of the config; AdSceneNone stands for an id the config does
 * not open.
 */
abstract class AdScene(protected val context: AdContext, val id: String, val isOpen: Boolean) {
    open val adType: AdType = AdType.NONE
    open val priority: Int = 0
    abstract val currentUnit: AdUnit?

    /** There is a loaded ad and the display intervals allow showing it now. */
    abstract fun isReady(): Boolean
    /** True when an ad is left; withClear first drops the ads that are no longer valid. */
    abstract fun tryClear(withClear: Boolean): Boolean
    /** An ad can be shown now; when none is loaded this starts a load and answers false. */
    abstract fun isAvailable(): Boolean
    abstract fun isShowing(): Boolean
    abstract fun load(listener: AdLoadListener?)
    abstract fun pauseAd()
    abstract fun resumeAd()
    abstract fun reportReady()
    abstract fun reportPosition()
    abstract fun closeCurrentUnit()
    abstract fun show(param: AdShowParams, listener: AdShowListener?)
    abstract fun showUnit(unitId: String, param: AdShowParams, listener: AdShowListener?)

    /** Hears whether a load of the scene got an ad. */
    interface AdLoadListener {
        fun onLoadResult(scene: AdScene, loaded: Boolean) = onAdLoaded(scene, loaded)
        fun onAdLoaded(scene: AdScene, success: Boolean) {}
    }

    /** A load listener a screen keeps for a scene (DetailVerticalAct's shadow ad). */
    interface Listener : AdLoadListener

    /**
     * Hears each state of a shown ad: the unit's status (Shown, Clicked, Paid, Rewarded, Closed
     * ...), or an AdUnitError when the show could not start.
     */
    fun interface AdShowListener {
        fun onShowEvent(scene: AdScene, unitId: String, adUnit: AdUnit)
    }
}
