/*
 * Chainable setters store show-time options in the inherited key-value map, each returning this
 * instance so calls can be strung together.
 */
package com.cydelor.plutussdk.channel

import android.view.ViewGroup

/**
 * Holds the parameters used when showing an ad.
 */
class AdShowParams : AdParams() {
    companion object {
    }

    fun setFlag(key: String, value: Boolean): AdShowParams {
        return setParam(key, value)
    }

    fun setRootView(value: ViewGroup): AdShowParams {
        return setParam("RootView", value)
    }

    fun setShowLogoActivity(value: Boolean): AdShowParams {
        return setFlag("ShowLogoActivity", value)
    }

    /**
     * Every setter here funnels into this one, and an existing key is overwritten.
     */
    fun setParam(key: String, value: Any?): AdShowParams {
        put(key, value)
        return this
    }
}
