/*
 * Reacts to the load result of the scene "88" shadow ad. After a successful load, it checks that
 * the activity is alive, its back ad is still open and the scene passes the manager's show check.
 * If all hold, it schedules showShadowAdDialog one second later on the activity's handler. Every
 * other outcome is only logged.
 */
package com.cydelor.home.detail

import app.ads.ShadowAdDialog
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.scene.AdScene
import ads.AdManager

/**
 * 影子广告场景监听器
 */
class ShadowAdSceneListener(private val activity: DetailVerticalAct) : AdScene.Listener {

    override fun onAdLoaded(adScene: AdScene, success: Boolean) {
        if (success) {
            if (!activity.isActivityDestroyed() && !activity.isBackAdClosed()) {
                if (AdManager.checkAdCanShowBySceneId("88")) {
                    Logger2.log(TAG, "当前场景的广告下的影子原生广告:88拉取成功，有库存且达到展示间隔，进行展示")
                    // Nothing is scheduled when mHandler is null.
                    activity.mHandler?.postDelayed({ showDelayedAd(activity) }, 1000)
                } else {
                    Logger2.log(TAG, "当前场景的广告下的影子原生广告:88拉取成功，没有达到展示要求，不展示")
                }
            } else {
                Logger2.log(TAG, "当前场景的广告下的影子原生广告:88拉取成功，影子广告上面的广告已关闭，不再展示影子广告")
            }
        } else {
            Logger2.log(TAG, "当前场景的广告下的影子原生广告:88拉取失败")
        }
    }

    private fun showDelayedAd(target: DetailVerticalAct) {
        // Checked again after the delay, since by then the activity may be destroyed or a shadow
        // dialog may already be showing.
        if (!target.isActivityDestroyed() && !ShadowAdDialog.isShadowShowing()) {
            target.showShadowAdDialog()
        }
    }

    companion object {
        private const val TAG = "DetailVerticalActPage"
    }
}
