package startup

import ads.AdManager
import android.app.Application
import billing.BillingBlockManager
import api.SocialMediaApi
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ComponentModule
import com.calnonex.component.base.EnumComponentType
import com.cydelor.base.AppConfigCache
import com.cydelor.base.UniversalTrackerConfig
import com.cydelor.base.adscene.FBDeepLinkTool
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.Logger2
import com.cydelor.iaa.sdk.IaaSdk
import com.cydelor.moblie.universal_track.UniversalTracker
import com.cydelor.plutussdk.AdSettings
import com.cydelor.storagesdk.StorageSdk
import router.TaskCacheManager

/**
 * The start-up work of the main process that the Application hands over: storage and the app
 * context first (everything after may open a store), the event tracker of this process, the
 * router with the modules' route tables, the app server's client, the country code and the A/B
 * test flag, the edit components (the factory, then every module Application that
 * EnumComponentType names, registered and initialised through the host's initModuleApp), the ad
 * SDK, and the deferred deep link fetch of the attribution.
 */
class StartupManager private constructor() {
    /** The Application the start-up ran for; it runs once per Application (process). */
    @Volatile
    var application: Application? = null
        private set

    val isInitialized: Boolean
        get() = application != null

    @Synchronized
    fun init(application: Application) {
        if (this.application === application) return
        this.application = application
        StorageSdk.init(application)
        AppContextHolder.init(application)
        UniversalTracker.getInstance().init(UniversalTrackerConfig.create(application, false))
        // The social media attribution server is a setting, like every host of the app.
        System.getProperty("host.socialmedia")?.let { SocialMediaApi.getInstance().serverUrl = it }
        TaskCacheManager.getInstance().init(application)
        // The app server's hosts (each a setting, see LocalHostConfig) and its client, then the
        // country code, looked up again once the kept one is 7 days old.
        ServerRequestManager.initHosts(false)
        ServerRequestManager.instance.requestCountryCode(application)
        // The A/B test group and its name, kept where the template list request reads them.
        ServerRequestManager.instance.loadAbTestFlag(application, null) { group, name ->
            AppConfigCache.abTestGroup = group.orEmpty()
            AppConfigCache.abTestName = name.orEmpty()
        }
        initComponents(application)
        FBDeepLinkTool.startDeferredLinkFetch()
        // Billing: without a network it is configured later, when a subscribe page connects.
        BillingBlockManager.getInstance().configure(application)
        // The ad SDK and the ad-value SDK; their config servers are settings (unset: the app's
        // own copy of the ad config, no IAA tiers).
        AdManager.init(application, AdSettings(configUrl = System.getProperty("ads.configUrl") ?: ""))
        IaaSdk.init(application, System.getProperty("iaa.configUrl") ?: "")
        Logger2.info(TAG, "startup done")
    }

    private fun initComponents(application: Application) {
        ComponentFactory.instance.initFactory(application)
        val types = EnumComponentType.values().filter { it.value.isNotEmpty() }
        ComponentModule.ModuleRegistry.registerComponentTypes(*types.toTypedArray())
        (application as? ComponentModule)?.initModuleApp(application)
        // The resource component's server (its host is a setting, see LocalHostConfig).
        ComponentFactory.instance.resComponent!!.init(application, "https://res.server.example")
    }

    companion object {
        private const val TAG = "StartupManager"
        private val instance = StartupManager()

        @JvmStatic
        fun getInstance(): StartupManager = instance
    }
}
