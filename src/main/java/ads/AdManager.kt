package ads

import android.content.Context
import android.view.ViewGroup
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.AdSettings
import com.cydelor.plutussdk.Plutus
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.common.AdType
import com.cydelor.plutussdk.scene.AdPrice
import com.cydelor.plutussdk.scene.AdScene
import java.util.Collections

/**
 * The app's door to the ad SDK (Plutus): screens load, check and show the ads of a scene id
 * ("2" open ad, "3" back-to-app ad, "14", "15", ... placement ads) and hear the result through
 * an AdListener2 (AdShowListener, AdEventListener). Banners and natives go into the container the
 * screen passes; other formats show over the front activity.
 *
 * The program's start calls [init] once (StartupManager); the first screen then calls
 * [initAdCache] and [loadAdConfig] (OpenAdManager.preloadAds). Whether a user gets ads (VIP) is
 * decided by the screens before they call.
 */
object AdManager {
    private const val TAG = "AdManager"
    private val plutus get() = Plutus.getInstance()
    private val loading = Collections.synchronizedSet(HashSet<String>())
    private val listeners = HashMap<String, AdListener2?>()

    /** Creates and configures the SDK; the program's start calls it once. */
    @JvmStatic
    @JvmOverloads
    fun init(context: Context, settings: AdSettings = AdSettings()) {
        loading.clear()
        plutus.init(context, settings)
    }

    @JvmStatic fun isInitialized() = plutus.isInitialized

    /**
     * Makes the last known ad config (cache or asset) the one in force, without the network, and
     * starts caching the open ads (the scenes of splash slots) so the start can show one.
     */
    @JvmStatic fun initAdCache() {
        if (!plutus.isInitialized) return
        preloadOpenAds()
        plutus.loadConfig(preferCache = true) { ok -> if (ok) preloadOpenAds() }
    }

    private fun preloadOpenAds() {
        plutus.sceneIds().filter { plutus.getScene(it).adType == AdType.SP && !isAdLoading(it) }.forEach { loadAd(it, null) }
    }

    /** Asks the config server for the ad config; each config applied reloads the scenes in demand. */
    @JvmStatic fun loadAdConfig() {
        plutus.loadConfig { ok -> if (ok) reloadRequested() }
    }

    private fun reloadRequested() {
        loading.toList().forEach { loading.remove(it); loadAd(it, null) }
    }

    private fun scene(sceneId: String): AdScene? = if (plutus.isInitialized) plutus.getScene(sceneId) else null

    // ---- state of a scene
    @JvmStatic fun isReady(sceneId: String) = scene(sceneId)?.isReady() ?: false
    @JvmStatic fun isAdReady(sceneId: String) = isReady(sceneId)
    @JvmStatic fun isLoaded(sceneId: String) = isReady(sceneId)
    @JvmStatic fun isAdLoaded(sceneId: String) = isReady(sceneId)
    @JvmStatic fun hasAd(sceneId: String) = isReady(sceneId)
    @JvmStatic fun isAdAvailable(sceneId: String) = isReady(sceneId)
    @JvmStatic fun isBannerReady(sceneId: String) = isReady(sceneId)
    @JvmStatic fun isPlacementReady(sceneId: String) = isReady(sceneId)
    @JvmStatic fun checkAdCanShowBySceneId(sceneId: String) = isReady(sceneId)

    /** A loaded ad is cached for the scene, whether or not the display interval allows it now. */
    @JvmStatic fun hasCache(sceneId: String) = scene(sceneId)?.tryClear(false) ?: false

    /** An ad can be shown now; with none loaded this starts a load and answers false. */
    @JvmStatic fun canShow(sceneId: String) = scene(sceneId)?.isAvailable() ?: false

    /** The ad config opens this scene. */
    @JvmStatic fun isEnabled(sceneId: String) = plutus.isInitialized && plutus.hasScene(sceneId)
    @JvmStatic fun isAdEnabled(sceneId: String) = isEnabled(sceneId)
    @JvmStatic fun isSceneEnabled(sceneId: String) = isEnabled(sceneId)

    @JvmStatic fun isAdLoading(sceneId: String) = loading.contains(sceneId)
    @JvmStatic fun isRequesting(sceneId: String) = isAdLoading(sceneId)
    @JvmStatic fun isLoading(sceneId: String) = isAdLoading(sceneId)

    @JvmStatic fun isShowing(sceneId: String) = scene(sceneId)?.isShowing() ?: false
    @JvmStatic fun isAdShowing(sceneId: String) = isShowing(sceneId)

    // ---- load
    @JvmStatic
    fun loadAd(sceneId: String, listener: AdScene.AdLoadListener?) {
        val scene = scene(sceneId)
        if (scene == null) {
            Logger2.warn(TAG, "load $sceneId: the ad SDK is not started")
            return
        }
        loading.add(sceneId)
        scene.load(object : AdScene.AdLoadListener {
            override fun onLoadResult(scene: AdScene, loaded: Boolean) {
                loading.remove(sceneId)
                listener?.onLoadResult(scene, loaded)
            }
        })
    }

    @JvmStatic fun load(sceneId: String, listener: AdScene.AdLoadListener?) = loadAd(sceneId, listener)
    @JvmStatic fun preload(sceneId: String, listener: AdScene.AdLoadListener?) = loadAd(sceneId, listener)

    /** Loads a banner scene and puts the banner into [container] once loaded, if the host still can take it. */
    @JvmStatic
    fun loadBanner(sceneId: String, listener: AdEventListener?, container: ViewGroup) {
        loadAd(sceneId, object : AdScene.AdLoadListener {
            override fun onLoadResult(scene: AdScene, loaded: Boolean) {
                if (!loaded) {
                    listener?.onAdLoadFailed()
                    return
                }
                listener?.onBannerAdLoaded()
                if (!scene.isShowing()) showBanner(sceneId, listener, container)
            }
        })
    }

    // ---- show
    @JvmStatic
    fun showAd(sceneId: String, params: AdShowParams, listener: AdListener2?) {
        val scene = scene(sceneId)
        if (scene == null) {
            listener?.onAdShowFailed()
            return
        }
        if (listener is AdEventListener && !listener.canShowAd()) return
        listeners[sceneId] = listener
        scene.show(params) { _, _, unit -> onShowEvent(sceneId, unit) }
    }

    private val shownUnits = HashMap<String, AdUnit>()

    /** The ad unit a scene showed last, null before it showed one. */
    @JvmStatic fun getShowingUnit(sceneId: String): AdUnit? = shownUnits[sceneId]

    private fun onShowEvent(sceneId: String, unit: AdUnit) {
        shownUnits[sceneId] = unit
        val listener = listeners[sceneId]
        Logger2.debug(TAG, "scene $sceneId: ${unit.status} $unit")
        when (unit.status) {
            AdUnit.Status.Shown -> listener?.onAdImpression()
            AdUnit.Status.Clicked -> listener?.onAdClick()
            AdUnit.Status.Rewarded -> listener?.onRewardAdGetReward()
            AdUnit.Status.Closed -> listener?.onAdHidden()
            AdUnit.Status.ShowFailed -> listener?.onAdShowFailed()
            else -> {}
        }
        if (!unit.isShowing && listeners[sceneId] === listener) listeners.remove(sceneId)
    }

    @JvmStatic fun show(sceneId: String, params: AdShowParams, listener: AdListener2?) = showAd(sceneId, params, listener)
    @JvmStatic fun showAd(sceneId: String, listener: AdListener2?) = showAd(sceneId, AdShowParams(), listener)
    @JvmStatic fun show(sceneId: String, listener: AdListener2?) = showAd(sceneId, listener)
    @JvmStatic fun showInterstitial(sceneId: String, listener: AdListener2?) = showAd(sceneId, listener)
    @JvmStatic fun showRewarded(sceneId: String, listener: AdListener2?) = showAd(sceneId, listener)

    /**
     * Shows the scene's banner or native ad in [container]; when the scene has no ad ready the
     * [fallbackSceneId]'s ad is shown instead.
     */
    @JvmStatic
    @JvmOverloads
    fun showAd(sceneId: String, listener: AdListener2?, container: ViewGroup, fallbackSceneId: String? = null) {
        val id = if (!isReady(sceneId) && fallbackSceneId != null && isReady(fallbackSceneId)) fallbackSceneId else sceneId
        showAd(id, AdShowParams().setRootView(container), listener)
    }

    @JvmStatic
    @JvmOverloads
    fun showBanner(sceneId: String, listener: AdListener2?, container: ViewGroup, fallbackSceneId: String? = null) =
        showAd(sceneId, listener, container, fallbackSceneId)

    @JvmStatic
    @JvmOverloads
    fun showBannerAd(sceneId: String, listener: AdListener2?, container: ViewGroup, fallbackSceneId: String? = null) =
        showAd(sceneId, listener, container, fallbackSceneId)

    /** Replaces (or with null removes) the listener of the ad a scene is showing. */
    @JvmStatic fun setAdListener(sceneId: String, listener: AdListener2?) {
        if (listener == null) listeners.remove(sceneId) else listeners[sceneId] = listener
    }

    // ---- close and lifecycle
    /** Takes the scene's shown ad away (a banner or native leaves its container). */
    @JvmStatic fun closeAd(sceneId: String) {
        scene(sceneId)?.closeCurrentUnit()
        listeners.remove(sceneId)
    }

    /** Closes the scene's ad and tells [listener] it was closed. */
    @JvmStatic fun closeAd(sceneId: String, listener: AdEventListener?) {
        closeAd(sceneId)
        listener?.onAdClosed()
    }

    @JvmStatic fun destroyAd(sceneId: String) = closeAd(sceneId)
    @JvmStatic fun destroyBanner(sceneId: String) = closeAd(sceneId)
    @JvmStatic fun release(sceneId: String) = closeAd(sceneId)
    @JvmStatic fun releaseAd(sceneId: String) = closeAd(sceneId)

    /** Pauses a banner scene's refresh while its page is in the background. */
    @JvmStatic fun pauseAd(sceneId: String) = scene(sceneId)?.pauseAd() ?: Unit
    @JvmStatic fun pauseBanner(sceneId: String) = pauseAd(sceneId)
    @JvmStatic fun resumeAd(sceneId: String) = scene(sceneId)?.resumeAd() ?: Unit
    @JvmStatic fun resumeBanner(sceneId: String) = resumeAd(sceneId)

    /**
     * The price each scene's best loaded ad would earn now, for comparing scenes (global bidding);
     * scenes without a loaded ad are left out, and null means the SDK is not started.
     */
    @JvmStatic
    fun getBidPrices(sceneIds: List<String>): List<AdPrice>? {
        if (!plutus.isInitialized) return null
        return sceneIds.mapNotNull { id ->
            val scene = plutus.getScene(id)
            if (!scene.isReady()) return@mapNotNull null
            plutus.bestUnit(id)?.let { AdPrice(id, it.price, it.getNetworkName(), it.unitId) }
        }
    }
}
