package com.cydelor.plutussdk.channel

import java.util.HashMap

/**
 * Base class for ad parameter containers, providing key-value storage with common operations.
 *
 * This class serves as a foundation for specific parameter types (e.g., [AdLoadParam], [AdShowParams])
 * by implementing core parameter management functionality. It includes methods for parameter storage,
 * retrieval, and common operations used across ad formats.
 */
open class AdParams {
    /**
     * Every subclass and setter keeps its values in this one map, so the key strings must stay
     * unique across them.
     */
    private val map = HashMap<String, Any?>(0)

    /**
     * Removes all parameters from the container
     */
    fun clear() = map.clear()

    /**
     * Gets the set of all parameter keys stored in the container
     */
    fun getKeys(): Set<String> = map.keys

    /**
     * Parameter retrieval with default value
     * @param key The parameter key to retrieve
     * @param defValue Default value to return if key doesn't exist
     * @return Casted parameter value or [defValue] if no value is stored for the key
     */
    fun <T : Any> getOrDefault(key: String, defValue: T): T {
        // A key stored with null returns defValue, the same as a missing key.
        return (map[key] as? T) ?: defValue
    }

    /**
     * Parameter retrieval without default value
     * @param key The parameter key to retrieve
     * @return Casted parameter value or null if key not found
     */
    fun <T> get(key: String): T? = map[key] as T

    fun getExtra(key: String): Any? = get<Any>(key)
    fun <T> getParam(key: String): T? = get<T>(key)
    fun <T : Any> getExtraOrDefault(key: String, defValue: T): T = getOrDefault(key, defValue)
    fun <T : Any> getParamOrDefault(key: String, defValue: T): T = getOrDefault(key, defValue)
    fun putExtra(key: String, value: Any?) = put(key, value)
    fun setAdParams(param: AdParams) = putAll(param)

    /**
     * Stores a parameter in the container
     * @param key The parameter key
     * @param value The value to store (can be null)
     */
    fun put(key: String, value: Any?) {
        // A null value is still kept as an entry, so its key stays in getKeys.
        map[key] = value
    }

    /**
     * Copies all parameters from another AdParams instance
     * @param param Source parameters to copy
     */
    fun putAll(param: AdParams) {
        // getKeys is a live view of the source map, not a copy. Keys already present here are
        // overwritten, keys only present here are kept, and null values are copied as well.
        for (key in param.getKeys()) {
            put(key, param.get<Any>(key))
        }
    }

    /**
     * Sets AdChoices placement
     */
    fun setAdChoicesPlacement(value: AdChoicesPlacement): AdParams {
        put("AdChoicesPlacement", value)
        return this
    }

    /**
     * Sets ViewSize
     */
    fun setViewSize(value: AdViewSize): AdParams {
        put("ViewSize", value)
        return this
    }

    /**
     * Sets splash screen background color
     */
    fun setSplashBgColor(color: Int): AdParams {
        // The color and the resource use separate keys, so both can be set at once.
        put("SplashBgClr", color)
        return this
    }

    /**
     * Sets splash screen background resource
     */
    fun setSplashBgRes(resId: Int): AdParams {
        put("SplashBgRes", resId)
        return this
    }
}
