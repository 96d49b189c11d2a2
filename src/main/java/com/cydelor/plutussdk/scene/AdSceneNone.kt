/*
 * A scene that is always closed (isOpen false) and never loads or shows. Its status checks return
 * false, currentUnit is null, and the pause, resume, report and close calls do nothing. load and
 * show still answer their listeners with a failure on the main thread.
 */
package com.cydelor.plutussdk.scene

import com.cydelor.plutussdk.AdContext
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.channel.unitImpl.AdUnitError
import kotlinx.coroutines.delay

/**
 * Ad scene.
 */
class AdSceneNone(context: AdContext, id: String) :
    AdScene(context, id, false) {

    override fun isReady(): Boolean {
        return false
    }

    override fun tryClear(withClear: Boolean): Boolean {
        return false
    }

    override fun isAvailable(): Boolean {
        return false
    }

    override fun isShowing(): Boolean {
        return false
    }

    /**
     * Load ads, the listener gets a failed result after a delay.
     *
     */
    override fun load(listener: AdLoadListener?) {
        // The failed result comes only after a 10000 ms delay on a background coroutine and then
        // switches to the main thread. With a null listener, the delay still runs and nothing is
        // reported.
        context.launchAsync {
            delay(10000)
            context.launchMain { listener?.onLoadResult(this@AdSceneNone, false) }
        }
    }

    override fun pauseAd() {

    }

    override fun resumeAd() {

    }

    override fun reportReady() {

    }

    override fun reportPosition() {

    }

    override fun closeCurrentUnit() {

    }

    override val currentUnit: AdUnit? get() = null

    /**
     * Show AdUnit in the scene
     */
    override fun show(param: AdShowParams, listener: AdShowListener?) {
        showUnit("", param, listener)
    }

    override fun showUnit(unitId: String, param: AdShowParams, listener: AdShowListener?) {
        // Every show, including the one from show with an empty unit id, is reported as an error
        // with code -1.
        context.launchMain { listener?.onShowEvent(this@AdSceneNone, unitId, AdUnitError(context, -1, "invalid scene")) }
    }
}
