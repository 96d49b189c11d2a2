package dispatch

import com.cydelor.storagesdk.StorageFactory
import model.AttributionInfo
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands the install's attribution on to the app. A deep link's resource id (res_id) is kept as the
 * template to open ("deeplink_resid", with the time it came), and the listeners hear of it.
 */
class AttributionDispatcher private constructor() {

    fun interface OnDeepLinkListener {
        fun onDeepLink(resId: String, attribution: AttributionInfo)
    }

    private val listeners = CopyOnWriteArrayList<OnDeepLinkListener>()

    fun addListener(listener: OnDeepLinkListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: OnDeepLinkListener) {
        listeners.remove(listener)
    }

    fun dispatch(attribution: AttributionInfo?) {
        val resId = attribution?.resId
        if (resId.isNullOrEmpty()) return
        val storage = StorageFactory.getNamedStorage(CONFIG_STORAGE)
        storage.putString("deeplink_resid", resId)
        storage.putLong("deeplink_time", System.currentTimeMillis())
        listeners.forEach { it.onDeepLink(resId, attribution) }
    }

    companion object {
        /** The store that AppConfigCache reads deeplink_resid from in the app's processes. */
        private const val CONFIG_STORAGE = "app_config"
        private val INSTANCE = AttributionDispatcher()

        @JvmStatic
        fun getInstance(): AttributionDispatcher = INSTANCE
    }
}
