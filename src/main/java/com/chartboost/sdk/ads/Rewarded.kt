/*
 * Represents a rewarded ad for one location and passes loading, bid loading, availability checks
 * and showing to a session created lazily from the mediation value. Each entry point first checks
 * that the SDK has started. If it has not, the load calls report a SESSION_NOT_STARTED cache error
 * and show reports a show error through the callback on the main thread, while isAvailable returns
 * false.
 */
package com.chartboost.sdk.ads

import a4.Ad
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.os.HandlerCompat
import b4.AdCallback
import c4.LoadedAd
import c4.ShownAd
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.impl.SessionFactory
import com.chartboost.sdk.internal.Model.CBError
import d4.Session
import z3.Mediation
import z3.Sdk

class Rewarded(override val location: String, private val callback: AdCallback, private val mediation: Mediation?) : Ad {
    /**
     * Lazy, so the factory runs only on first access, and every access to the session sits behind
     * the started check.
     */
    private val sessionLazy = lazy { SessionFactory.create(mediation) }
    private val session: Session by sessionLazy
    private val handler: Handler = HandlerCompat.createAsync(Looper.getMainLooper())

    // Reports on the main thread that the SDK session has not started, as a cache or a show failure
    private fun postSessionError(isCache: Boolean) {
        try {
            // Posting delivers the error to the callback on the main looper after the calling
            // method has returned, not inline.
            handler.post {
                if (isCache)
                    callback.onAdLoaded(LoadedAd(null, this), CacheError(CacheError.Code.SESSION_NOT_STARTED))
                else
                    callback.onAdShown(ShownAd(null, this), ShowError(ShowError.Code.SESSION_NOT_STARTED))
            }
        } catch (e: Exception) {
            Log.e("Chartboost", "Interstitial ad cannot post session not started callback $e")
        }

    }

    fun load() {
        if (!Sdk.isStarted()) {
            postSessionError(true)
            return
        }
        session.load(this, callback)
    }

    fun loadWithBid(bid: String?) {
        if (!Sdk.isStarted()) {
            postSessionError(true)
            return
        }
        // A null or empty bid is reported to the session as an invalid response, not to the
        // callback, and no load is attempted.
        if (bid.isNullOrEmpty()) {
            session.sendError("", CBError.CBImpressionError.INVALID_RESPONSE);
            return
        }
        session.loadWithBid(this, callback, bid)
    }

    public fun isAvailable(): Boolean{
        if (Sdk.isStarted()){
            return session.isAvailable(location)
        }
        return false
    }

    override fun show() {
        if (!Sdk.isStarted()) {
            postSessionError(false)
            return
        }
        session.show(this, callback)
    }
}
