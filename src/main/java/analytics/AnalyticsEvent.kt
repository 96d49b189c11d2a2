package analytics

import android.os.Bundle

/**
 * One event of the ad SDK: a name and its string parameters. The SDK hands it to Analytics
 * (AdContext.track and its siblings); realtime marks an event to be sent without batching.
 */
class AnalyticsEvent(val name: String) {
    val params = LinkedHashMap<String, String>()
    var realtime = false
        private set

    fun setParams(values: Map<String, String>): AnalyticsEvent {
        params.putAll(values)
        return this
    }

    fun setRealtime(value: Boolean): AnalyticsEvent {
        realtime = value
        return this
    }

    override fun toString() = "AnalyticsEvent($name, $params)"

    companion object {
        /** `AnalyticsEvent.factory.create(...)` reads the same builders. */
        val factory get() = this

        @JvmStatic fun create(name: String) = AnalyticsEvent(name)
        @JvmStatic fun create(name: String, key: String, value: Any?) = withParam(name, key, value)
        @JvmStatic fun withParam(name: String, key: String, value: Any?) = AnalyticsEvent(name).apply { params[key] = value.toString() }
        @JvmStatic fun withParams(name: String, values: Map<String, *>) = createWithMap(name, values)
        @JvmStatic fun createEvent(name: String, values: Map<String, *>) = createWithMap(name, values)
        @JvmStatic fun createEvent(name: String, key: String, value: Any?) = withParam(name, key, value)
        @JvmStatic fun createWithExtras(name: String, extra: Map<String, *>) = createWithMap(name, extra)
        @JvmStatic fun createWithMap(name: String, values: Map<String, *>) =
            AnalyticsEvent(name).apply { values.forEach { (k, v) -> params[k] = v.toString() } }

        @JvmStatic fun createWithBundle(name: String, bundle: Bundle) =
            AnalyticsEvent(name).apply { bundle.keySet().forEach { params[it] = bundle.get(it).toString() } }
    }
}
