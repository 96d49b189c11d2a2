/*
 * Shared do-nothing () -> Unit callback; invoking it has no effect.
 */
package com.cydelor.home.detail

/**
 * 空操作
 */
object NoOpAction : () -> Unit {
    override fun invoke() {}
}
