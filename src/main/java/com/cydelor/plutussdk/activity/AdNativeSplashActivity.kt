package com.cydelor.plutussdk.activity

import com.cydelor.plutussdk.channel.AdShowParams

/**
 * Shows a native ad of a splash scene full screen, with the styling the caller passed
 * (ShowAdIcon, ActionViewClr, ActionViewTextClr, ActionViewRadius, NativeAdIcon) and a skip button.
 */
class AdNativeSplashActivity : AdSceneActivity() {
    override fun prepare() = addSkipButton()

    override fun showParams(): AdShowParams = super.showParams().apply {
        setParam("ShowAdIcon", intent.getBooleanExtra("ShowAdIcon", true))
        for (key in listOf("ActionViewClr", "ActionViewTextClr", "ActionViewRadius", "NativeAdIcon")) {
            intent.extras?.get(key)?.let { setParam(key, it) }
        }
    }
}
