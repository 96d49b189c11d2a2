/*
 * Reports whether an ad cache is present after its state changes.
 */
package com.cydelor.plutussdk.manager

interface AdStateCallback {
    fun onStateChanged(hasCache: Boolean)
}
