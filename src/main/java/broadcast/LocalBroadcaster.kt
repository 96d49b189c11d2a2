package broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/**
 * Broadcasts kept inside the app: sent only to the app's own package and received only from it,
 * so they reach the app's receivers in each of its processes (the tracker runs in ":event").
 */
class LocalBroadcaster private constructor(private val context: Context) {

    fun registerReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Below 33 a receiver registered at run time is exported: only senders holding the
            // app's own signature permission (the manifest declares and uses it) reach it.
            context.registerReceiver(receiver, filter, "${context.packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        }
    }

    fun unregisterReceiver(receiver: BroadcastReceiver) {
        context.unregisterReceiver(receiver)
    }

    fun sendBroadcast(intent: Intent) {
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    companion object {
        @Volatile
        private var instance: LocalBroadcaster? = null

        @JvmStatic
        fun getInstance(context: Context): LocalBroadcaster {
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.context === app }
                ?: synchronized(this) { LocalBroadcaster(app).also { instance = it } }
        }
    }
}
