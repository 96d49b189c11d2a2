/*
 * Callbacks for when an ad activity is shown, dismissed, or its availability changes.
 */
package com.cydelor.plutussdk.manager

import android.app.Activity

interface AdLifecycleListener {

    fun onActivityShown(activity: Activity)
    fun onAdDismissed()
    fun onAdAvailabilityChanged(isAvailable: Boolean)
}
