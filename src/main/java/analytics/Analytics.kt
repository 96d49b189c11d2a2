package analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's event tracking. Every form the screens call (logEvent, onEvent, track, with a
 * context, one key/value pair or a map) builds one event: a name and a Bundle of string values.
 * Each event is written to the log and handed to the registered sinks (the tracking channels add
 * theirs at start-up). The zero-argument calls that screens make when an ad was shown flush the
 * sinks.
 */
object Analytics {
    private const val TAG = "Analytics"

    /** Receives each event; [flush] is called when the app asks for pending events to be sent. */
    interface Sink {
        fun onEvent(name: String, params: Bundle)
        fun flush() {}
    }

    private val sinks = CopyOnWriteArrayList<Sink>()

    @JvmStatic fun addSink(sink: Sink) {
        sinks.addIfAbsent(sink)
    }

    @JvmStatic fun removeSink(sink: Sink) {
        sinks.remove(sink)
    }

    /** `Analytics.instance` and `Analytics.tracker` are the same object. */
    @JvmStatic val instance: Analytics get() = this
    @JvmStatic val tracker: Analytics get() = this

    private fun send(name: String, params: Map<String, *>?) {
        val bundle = Bundle()
        params?.forEach { (k, v) -> bundle.putString(k, v?.toString()) }
        Log.i(TAG, if (params.isNullOrEmpty()) name else "$name $params")
        sinks.forEach { it.onEvent(name, bundle) }
    }

    // one name
    @JvmStatic fun logEvent(name: String) = send(name, null)
    @JvmStatic fun onEvent(name: String) = send(name, null)
    @JvmStatic fun track(name: String) = send(name, null)
    @JvmStatic fun trackEvent(name: String) = send(name, null)
    @JvmStatic fun trackPage(name: String) = send(name, null)
    @JvmStatic fun trackSimpleEvent(name: String) = send(name, null)
    @JvmStatic fun logEventWithParam(name: String) = send(name, null)
    @JvmStatic fun logEvent(context: Context?, name: String) = send(name, null)
    @JvmStatic fun onEvent(context: Context?, name: String) = send(name, null)

    // one key/value pair
    @JvmStatic fun logEvent(name: String, key: String, value: Any?) = send(name, mapOf(key to value))
    @JvmStatic fun onEvent(name: String, key: String, value: Any?) = send(name, mapOf(key to value))
    @JvmStatic fun track(name: String, key: String, value: Any?) = send(name, mapOf(key to value))
    @JvmStatic fun trackEvent(name: String, key: String, value: Any?) = send(name, mapOf(key to value))
    @JvmStatic fun event(name: String, key: String, value: Any?) = send(name, mapOf(key to value))
    @JvmStatic fun logEventWithParam(name: String, key: String, value: Any?) = send(name, mapOf(key to value))
    @JvmStatic fun onEventWithParam(name: String, key: String, value: Any?) = send(name, mapOf(key to value))
    @JvmStatic fun trackEventWithParam(name: String, key: String, value: Any?) = send(name, mapOf(key to value))
    @JvmStatic fun trackParamEvent(name: String, key: String, value: Any?) = send(name, mapOf(key to value))
    @JvmStatic fun logEventParam(name: String, key: String, value: Any?) = send(name, mapOf(key to value))
    @JvmStatic fun onEventWithValue(name: String, key: String, value: Any?) = send(name, mapOf(key to value))
    @JvmStatic fun logEvent(context: Context?, name: String, key: String, value: Any?) = send(name, mapOf(key to value))
    @JvmStatic fun onEvent(context: Context?, name: String, key: String, value: Any?) = send(name, mapOf(key to value))
    @JvmStatic fun logEventWithParam(context: Context?, name: String, key: String, value: Any?) = send(name, mapOf(key to value))
    @JvmStatic fun onEventWithParam(context: Context?, name: String, key: String, value: Any?) = send(name, mapOf(key to value))
    @JvmStatic fun logParamEvent(context: Context?, name: String, key: String, value: Any?) = send(name, mapOf(key to value))
    @JvmStatic fun logEventWithParams(context: Context?, name: String, key: String, value: Any?) = send(name, mapOf(key to value))

    // a map of values
    @JvmStatic fun logEvent(name: String, params: Map<String, *>?) = send(name, params)
    @JvmStatic fun onEvent(name: String, params: Map<String, *>?) = send(name, params)
    @JvmStatic fun track(name: String, params: Map<String, *>?) = send(name, params)
    @JvmStatic fun trackEvent(name: String, params: Map<String, *>?) = send(name, params)
    @JvmStatic fun eventMap(name: String, params: Map<String, *>?) = send(name, params)
    @JvmStatic fun logEventMap(name: String, params: Map<String, *>?) = send(name, params)
    @JvmStatic fun logEventParams(name: String, params: Map<String, *>?) = send(name, params)
    @JvmStatic fun onEventWithMap(name: String, params: Map<String, *>?) = send(name, params)
    @JvmStatic fun logEventWithParams(name: String, params: Map<String, *>?) = send(name, params)
    @JvmStatic fun onEventWithParams(name: String, params: Map<String, *>?) = send(name, params)
    @JvmStatic fun logEvent(context: Context?, name: String, params: Map<String, *>?) = send(name, params)
    @JvmStatic fun onEvent(context: Context?, name: String, params: Map<String, *>?) = send(name, params)
    @JvmStatic fun logEventWithParams(context: Context?, name: String, params: Map<String, *>?) = send(name, params)
    @JvmStatic fun onEventWithParams(context: Context?, name: String, params: Map<String, *>?) = send(name, params)

    /** Asks every sink to send what it holds; called when an ad was shown. */
    @JvmStatic
    fun flush() {
        sinks.forEach { it.flush() }
    }

    @JvmStatic fun track() = flush()
    @JvmStatic fun logAdShown() = flush()
    @JvmStatic fun logAdShow() = flush()
    @JvmStatic fun recordAdShow() = flush()
    @JvmStatic fun openAdShow() = flush()
}
