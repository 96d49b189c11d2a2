package com.cydelor.plutussdk.activity

/**
 * Shows the app's splash background ("SplashBgClr" or "SplashBgRes") and, over it, an
 * interstitial of a splash scene; closes with the ad.
 */
class AdAppLogoActivity : AdSceneActivity() {
    override fun prepare() {
        val res = intent.getIntExtra("SplashBgRes", 0)
        val color = intent.getIntExtra("SplashBgClr", 0)
        if (res != 0) container.setBackgroundResource(res) else if (color != 0) container.setBackgroundColor(color)
    }
}
