// Stand-in for a Chartboost SDK internal (obfuscated `d4.Session`): loads plain placeholder ads per
// location (through the Helium stand-in, so a test can make loads fail) and shows one over the
// activity in front.
package d4

import a4.Ad
import b4.AdCallback
import c4.LoadedAd
import c4.ShownAd
import com.chartboost.heliumsdk.HeliumSdk
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.internal.Model.CBError
import z3.Mediation

class Session(private val mediation: Mediation?) {
    private val cached = HashSet<String>()

    fun load(ad: Ad, callback: AdCallback) {
        HeliumSdk.answer({
            cached += ad.location
            callback.onAdLoaded(LoadedAd(null, ad), null)
        }, { callback.onAdLoaded(LoadedAd(null, ad), CacheError(CacheError.Code.INTERNAL)) })
    }

    fun loadWithBid(ad: Ad, callback: AdCallback, bid: String) = load(ad, callback)

    fun sendError(location: String, error: CBError.CBImpressionError) {}

    fun isAvailable(location: String) = location in cached

    fun show(ad: Ad, callback: AdCallback) {
        val activity = HeliumSdk.currentActivity()
        if (activity == null || !cached.remove(ad.location)) {
            callback.onAdShown(ShownAd(null, ad), ShowError(ShowError.Code.NO_CACHED_AD))
            return
        }
        HeliumSdk.showPlaceholder(activity, "Rewarded ad") {}
        callback.onAdShown(ShownAd(null, ad), null)
    }
}
