package com.cydelor.plutussdk

import android.content.Context
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.channel.AdUnit
import com.cydelor.plutussdk.config.AdConfig
import com.cydelor.plutussdk.config.AdDataLoader
import com.cydelor.plutussdk.manager.AdChlManager
import com.cydelor.plutussdk.manager.AdTrafficSourceManager
import com.cydelor.plutussdk.scene.AdScene
import com.cydelor.plutussdk.scene.AdSceneImpl
import com.cydelor.plutussdk.scene.AdSceneNone
import com.cydelor.plutussdk.scene.AdSlot
import com.cydelor.plutussdk.scene.AdSlotInfo

/**
 * The ad SDK ("Plutus"): it loads the ad config, builds a slot for each configured slot and a
 * scene for each scene id, and hands the scenes to the app (ads.AdManager). A scene id the config
 * doesn't open is an AdSceneNone.
 *
 * init runs once, from the program's start; loadConfig then reads the config (server, cache or
 * asset) and applies each version it gets.
 */
class Plutus private constructor() {
    private var adContext: AdContext? = null
    private val slots = HashMap<Int, AdSlot>()
    private val scenes = HashMap<String, AdScene>()
    private val sceneSlots = HashMap<String, AdSlot>()
    private var loader: AdDataLoader? = null

    val context: AdContext? get() = adContext
    val isInitialized get() = adContext != null
    val isConfigLoaded get() = loader?.isSuccess == true

    /** Starts the SDK for the app (once per application; a new application starts it afresh). */
    @Synchronized
    fun init(app: Context, settings: AdSettings): Plutus {
        if (adContext?.ctx !== (app.applicationContext ?: app)) {
            slots.values.forEach { it.destroy() }
            slots.clear()
            scenes.clear()
            sceneSlots.clear()
            val ctx = AdContext(app, settings)
            adContext = ctx
            loader = AdDataLoader(ctx)
            // the last config read is in force until the server's answer arrives
            loader?.loadSync()?.let { applyConfig(it) }
            AdTrafficSourceManager(ctx).observeChannel { Logger2.info(TAG, "traffic channel ${ctx.userProfile.channel}") }
        }
        return this
    }

    /** Reads the ad config again; preferCache skips the server. */
    fun loadConfig(preferCache: Boolean = false, done: ((Boolean) -> Unit)? = null) {
        val ctx = adContext ?: return
        loader?.load(preferCache) { config ->
            ctx.launch {
                config?.let { applyConfig(it) }
                done?.invoke(config != null)
            }
        }
    }

    @Synchronized
    fun applyConfig(config: AdConfig) {
        val ctx = adContext ?: return
        ctx.config = config
        val chlManager = AdChlManager(ctx)
        val newSlots = HashMap<Int, AdSlot>()
        for (bean in config.slots) {
            val sceneIds = config.scenes.filter { it.adSlotId == bean.id }.map { it.sceneId }
            val slot = slots[bean.id] ?: AdSlot(ctx, chlManager, config.displayConfig)
            slot.updateSlotInfo(AdSlotInfo(bean, config.appIds, sceneIds))
            newSlots[bean.id] = slot
        }
        slots.filterKeys { it !in newSlots }.values.forEach { it.destroy() }
        slots.clear()
        slots.putAll(newSlots)
        scenes.clear()
        sceneSlots.clear()
        for (bean in config.scenes) {
            val slot = slots[bean.adSlotId]
            if (slot != null) sceneSlots[bean.sceneId] = slot
            scenes[bean.sceneId] = if (slot != null && bean.status == 1) AdSceneImpl(ctx, bean.sceneId, slot, true)
            else AdSceneNone(ctx, bean.sceneId)
        }
        Logger2.info(TAG, "ad config applied: ${slots.size} slots, ${scenes.size} scenes")
    }

    @Synchronized
    fun getScene(sceneId: String): AdScene {
        scenes[sceneId]?.let { return it }
        val ctx = adContext ?: throw IllegalStateException("Plutus is not initialized")
        return AdSceneNone(ctx, sceneId)
    }

    fun getAd(sceneId: String): AdScene = getScene(sceneId)

    fun hasScene(sceneId: String) = scenes[sceneId] is AdSceneImpl

    /** The scene ids of the config in force. */
    @Synchronized
    fun sceneIds(): List<String> = scenes.keys.toList()

    /** The best loaded ad of the scene's slot, still in the slot. */
    @Synchronized
    fun bestUnit(sceneId: String): AdUnit? = if (hasScene(sceneId)) sceneSlots[sceneId]?.peekUnit() else null

    companion object {
        private const val TAG = "[Plutus]"
        private val instance = Plutus()

        @JvmStatic
        fun getInstance(): Plutus = instance
    }
}
