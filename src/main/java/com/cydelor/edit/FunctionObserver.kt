/*
 * Wraps a Kotlin function as a LiveData Observer that forwards every value to it. Equality and
 * hash come from the wrapped function, so two wrappers around the same function compare equal.
 */
package com.cydelor.edit

import androidx.lifecycle.Observer

internal class FunctionObserver<T>(private val function: Function1<T, Unit>) : Observer<T>,
    kotlin.jvm.internal.FunctionAdapter {
    override fun getFunctionDelegate() = function

    override fun onChanged(t: T) {
        function(t)
    }

    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is kotlin.jvm.internal.FunctionAdapter &&
                getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
