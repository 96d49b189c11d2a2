package logging

import android.util.Log
import com.lanrovo.trafficsource.TrafficSourceSdk

/** The traffic source SDK's logs: debugLogger writes to logcat, defaultLogger stays silent. */
interface LogProvider {
    fun d(tag: String, msg: String)

    fun e(tag: String, msg: String)

    companion object {
        val debugLogger: LogProvider = object : LogProvider {
            override fun d(tag: String, msg: String) {
                Log.d(tag, msg)
            }

            override fun e(tag: String, msg: String) {
                Log.e(tag, msg)
            }
        }

        val defaultLogger: LogProvider = object : LogProvider {
            override fun d(tag: String, msg: String) {}

            override fun e(tag: String, msg: String) {}
        }
    }
}

/** Whether the traffic source SDK runs in debug mode. */
fun isDebug(): Boolean = TrafficSourceSdk.isDebug()
