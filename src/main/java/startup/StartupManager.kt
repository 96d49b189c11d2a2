package startup

import android.app.Application
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ComponentModule
import com.calnonex.component.base.EnumComponentType
import com.cydelor.common.utils.Logger2
import router.TaskCacheManager

/**
 * The start-up work of the main process that the Application hands over: the router with the
 * modules' route tables, and the edit components (the factory, then every module Application
 * that EnumComponentType names, registered and initialised through the host's initModuleApp).
 */
class StartupManager private constructor() {
    @Volatile
    var isInitialized = false
        private set

    @Synchronized
    fun init(application: Application) {
        if (isInitialized) return
        isInitialized = true
        TaskCacheManager.getInstance().init(application)
        initComponents(application)
        Logger2.info(TAG, "startup done")
    }

    private fun initComponents(application: Application) {
        ComponentFactory.getInstance().initFactory(application)
        val types = EnumComponentType.values().filter { it.value.isNotEmpty() }
        ComponentModule.ModuleRegistry.registerComponentTypes(*types.toTypedArray())
        (application as? ComponentModule)?.initModuleApp(application)
    }

    companion object {
        private const val TAG = "StartupManager"
        private val instance = StartupManager()

        @JvmStatic
        fun getInstance(): StartupManager = instance
    }
}
