package com.cydelor.iaa.sdk

/** What the screens tell the IAA SDK besides their analytics events. */
object IaaEventHelper {
    /** The user opened a template to make a video (counted against the one-day MTC tiers). */
    @JvmStatic
    fun onTemplateClick() = IaaSdk.onTemplateClick()
}
