/*
 * Callback reporting whether connecting to the billing service succeeded.
 */
package com.android.library.common.billinglib

interface IIapInitResponse {
    fun onConnectedResponse(initSuccess: Boolean)
}
