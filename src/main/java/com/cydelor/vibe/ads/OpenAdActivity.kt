/*
 * Full-screen activity that waits one second, then shows the native ad of scene "2" or closes at
 * once if none is loaded. showNativeAd hides the splash image, builds AdShowParams with app
 * colors, corner radius and icon, and hands adListener to AdManager.show. The listener closes the
 * activity when showing fails or the ad is closed, and onDestroy detaches it from the scene.
 * OpenAdManager's showing flag is reset to false on the no-ad path and right after show is
 * requested.
 */
package com.cydelor.vibe.ads

import android.os.Bundle
import android.view.View
import android.view.WindowManager

import com.cydelor.base.BaseEditActivity
import com.cydelor.base.LaunchHelper
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.channel.AdShowParams

import analytics.Analytics

import app.openad.OpenAdManager

import ads.AdListener2
import ads.AdManager

import picture.editor.pictureeditor.pics.fx.R

class OpenAdActivity : BaseEditActivity() {
    private var splashView: View? = null
    /**
     * The same scene id is used for the loaded check, for show and for clearing the listener, so
     * all three must agree.
     */
    private var sceneId: String = "2"

    companion object {
        private val sceneIdKey = "sceneId"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        //隐藏状态栏
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState)
        splashView = null
        setContentView(R.layout.activity_open_ad)
        // If mHandler is null, nothing is posted, so neither the ad nor finish() ever runs.
        mHandler?.postDelayed(Runnable {
            showAdOrFinish()
        }, 1000)
    }

    private fun showAdOrFinish() {
        if (AdManager.isAdLoaded(sceneId)) {
            showNativeAd()
        } else {
            OpenAdManager.setOpenAdShowing(false)
            finish()
        }
    }

    /**
     * onAdClick does nothing, so a click leaves the activity open until onAdClose finishes it.
     */
    private val adListener = object : AdListener2 {
        override fun onAdShow() {
            Logger2.log("OpenAdActivity", "onAdShow")
            LaunchHelper.getInstance()?.openAdShow = true
            Analytics.openAdShow()
        }

        override fun onAdShowFailed() {
            Logger2.log("OpenAdActivity", "onAdShowFailed")
            finish()
        }

        override fun onAdClose() {
            finish()
        }

        override fun onAdClick() {}

    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the scene's listener means AdManager no longer holds this activity's callbacks
        // after it is gone.
        AdManager.setAdListener(sceneId, null)
    }


    private fun showNativeAd() {
        findViewById<View>(R.id.splash_image_view).apply {
            visibility = View.GONE
        }
        val params = AdShowParams()
        params.setShowLogoActivity(false)
        // Two colors, gradient start and gradient end, are passed as an int array for the action
        // view.
        params.setParam(
            "ActionViewClr",
            intArrayOf(
                resources.getColor(
                    R.color.gradient_start
                ), resources.getColor(R.color.gradient_end)
            )
        )
        params.setParam("ActionViewRadius", 26.0f)
        params.setParam("NativeAdIcon", R.drawable.icon_native_ad)
        params.setParam(
            "ActionViewTextClr",
            resources.getColor(R.color.dialog_confirm_text)
        )
        AdManager.show(sceneId, params, adListener)
        // The flag is reset as soon as show is called, not when the ad closes.
        OpenAdManager.setOpenAdShowing(false)
    }
}
