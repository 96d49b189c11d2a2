package com.lanbetec.activity.aigcroop

import android.app.Activity
import ads.AdListener2
import ads.AdManager
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The rewarded ad slots that unlock a magic AI preview: the slots are loaded ahead, and the first
 * ready one is shown; the caller goes on once the ad is closed (or at once when none is ready).
 */
object AigcRoopRedrawGlobalBidding {
    private val slotIds = ArrayList<String>()

    fun setSlotIds(ids: List<String>) {
        slotIds.clear()
        slotIds.addAll(ids)
    }

    /** Loads every slot that is not ready yet. */
    fun preload() {
        slotIds.filter { !AdManager.isReady(it) }.forEach { AdManager.load(it, null) }
    }

    /** Shows the first ready slot and returns when it closes or fails to show. */
    suspend fun showRewardAd(activity: Activity) {
        val slot = slotIds.firstOrNull { AdManager.isReady(it) } ?: return
        suspendCancellableCoroutine { continuation ->
            AdManager.showRewarded(slot, object : AdListener2 {
                override fun onAdClosed() {
                    if (continuation.isActive) continuation.resume(Unit)
                }

                override fun onAdFailed() {
                    if (continuation.isActive) continuation.resume(Unit)
                }
            })
        }
    }
}
