/*
 * Property delegate that caches a Supplier's result. A call to update from an observed Observable
 * marks it dirty so the next read recomputes, and each fresh non-null value goes to onChange.
 */
package com.cydelor.iaa.sdk.common

import androidx.core.util.Supplier
import java.util.Observable
import java.util.Observer
import kotlin.reflect.KProperty

internal class RefreshableValue<T>(
    private var provider: Supplier<T>,
    private var onChange: ((value: T) -> Unit)?
) : Observer {

    constructor(provider: Supplier<T>) : this(provider, null)

    private var dirty: Boolean = false

    private var cachedValue: T? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? {
        // A null result leaves the cache empty, so the provider reruns on each read.
        if (cachedValue == null || dirty) {
            dirty = false
            cachedValue = provider.get()?.also { onChange?.invoke(it) }
        }
        return cachedValue
    }

    override fun update(observable: Observable?, arg: Any?) {
        dirty = true
    }
}
