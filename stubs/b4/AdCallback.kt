// Stand-in for a Chartboost SDK internal (obfuscated `b4.AdCallback`): hears an ad's load and show.
package b4

import c4.LoadedAd
import c4.ShownAd
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.ShowError

interface AdCallback {
    fun onAdLoaded(event: LoadedAd, error: CacheError?)

    fun onAdShown(event: ShownAd, error: ShowError?)
}
