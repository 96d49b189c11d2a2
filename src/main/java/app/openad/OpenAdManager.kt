/*
 * Holds the process-wide open-ad state that OpenAdActivityCallbacks reads and writes, and shows
 * scene ads. registerCallbacks must run with the Application before the counters and activity list
 * are maintained. showEnterAd binds the ad to an activity through AdDialogHolder, then either
 * shows it with styling parameters and the shared adCallback, or schedules a delayed load.
 * adCallback handles close, show and failure by updating adHandled and the launch flag, and by
 * finishing any open OpenAdActivity.
 */
package app.openad

import android.app.Activity
import android.app.Application
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import app.ads.AdDialogHolder
import com.cydelor.base.LaunchHelper
import com.cydelor.common.utils.DensityUtils
import com.cydelor.common.utils.Logger
import com.cydelor.plutussdk.channel.AdShowParams
import com.cydelor.plutussdk.scene.AdScene
import com.cydelor.vibe.ads.OpenAdActivity
import java.lang.ref.WeakReference
import ads.AdShowListener
import ads.AdManager
import picture.editor.pictureeditor.pics.fx.R
import analytics.Analytics

object OpenAdManager : LifecycleObserver {

    @JvmStatic
    val tag: String = OpenAdManager::class.java.simpleName
    var preloaded = false
        private set
    var sceneCallback: AdScene.AdLoadListener? = null


    /**当前场景的广告是否已处理（点击关闭后置为 true，展示新广告前重置）*/
    var adHandled = false

    /**
     * Started-minus-stopped activity count, maintained only by OpenAdActivityCallbacks.
     */
    var activityCount = 0


    var ignoreBackAd = false


    var topActivity: WeakReference<Activity>? = null// 最近一次进入前台的Activity

    /**
     * Holds strong references until onActivityDestroyed removes each activity; onAdShowFailed
     * scans this list.
     */
    val activities = mutableListOf<Activity>() //当前存活的Activity

    var adListenerSignKey = ""

    /**
     * Cleared once, the first time a subscribe screen is created while enabled.
     */
    var backAdEnabled = true

    /**
     * 开屏广告的展示回调
     */
    private val adCallback: AdShowListener = object : AdShowListener {

        override fun onAdClosed() {
            // This one listener serves every scene passed to showEnterAd, so a close from scene
            // "2" or "3" sets the same flag.
            adHandled = true
            sceneCallback = null

            Logger.info(tag, "当前场景的广告:3已点击关闭")
            val currentDialog = AdDialogHolder.dialog
            // When AdDialogHolder still shows a dialog its activity is kept; otherwise the
            // activity set by showEnterAd is released.
            if (currentDialog != null && currentDialog.isShowing) {
                Logger.info(tag, "当前场景的广告:3已点击关闭，期间展示出了影子原生广告")
            } else {
                Logger.info(tag, "当前场景的广告:3已点击关闭，期间未展示出影子原生广告，直接跳转到下一页面")
                AdDialogHolder.setActivity(null)
            }
        }

        override fun onAdShow() {
            // Setting this flag stops onActivityCreated from offering scene "2" again in this
            // launch.
            LaunchHelper.current()?.isOpenAdShow = true
            Analytics.flush()

            Logger.info(tag, "当前场景的广告:3正在展示")
        }

        override fun onAdShowFailed() {
            Logger.info(tag, "当前场景的广告:3展示失败，直接跳转到下一页面")
            //展示失败时关闭还未结束的开屏广告页面
            Logger.info("OpenAdActivity", "onAdShowFailed")

            // Finishes each OpenAdActivity that isn't already finishing.
            activities.forEach {
                if (it is OpenAdActivity) {
                    if (!it.isFinishing) {
                        it.finish()
                    }
                }
            }
        }


        override fun onAdClicked() {
        }
    }


    @JvmStatic
    fun preloadAds() {
        AdManager.initAdCache()
        AdManager.loadAdConfig()
        // preloaded flips only after both calls return, so an exception in either leaves it false.
        preloaded = true
    }

    private fun loadSceneAd(sceneId: String) {
        // Skipping the request while one is in flight prevents duplicate loads for the same scene.
        if (!AdManager.isAdLoading(sceneId)) {
            AdManager.loadAd(sceneId, null)
        }
    }


    /** Whether an open ad is on screen (kept in LaunchHelper for the start screens). */
    fun setOpenAdShowing(showing: Boolean) {
        LaunchHelper.current()?.isOpenAdShow = showing
    }

    fun registerCallbacks(context: Application) {
        // Each call adds another callbacks instance, so calling this twice would count every
        // activity twice.
        context.registerActivityLifecycleCallbacks(OpenAdActivityCallbacks())
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    fun showEnterAd(sceneId: String, activity: Activity) {
        AdDialogHolder.setActivity(activity)

        // Reset before each attempt so the value reflects only the ad being shown now.
        adHandled = false
        Logger.debug(
            tag, "showEnterAd:sceneId:$sceneId",
            "当前展示开屏广告的页面：${activity.javaClass.simpleName}"
        )

        // A missing ad is only loaded 1200 ms later and is not shown by this call afterwards.
        if (AdManager.isAdReady(sceneId)) {
            val adShowParams = AdShowParams()
            adShowParams.setShowLogoActivity(true)

            adShowParams.setParam(
                "ActionViewClr", intArrayOf(
                    activity.resources.getColor(R.color.gradient_start),
                    activity.resources.getColor(R.color.gradient_end),
                )
            )
            adShowParams.setParam("ActionViewRadius", 26f)
            adShowParams.setParam("NativeAdIcon", R.drawable.icon_native_ad)
            adShowParams.setParam(
                "ActionViewTextClr",
                activity.resources.getColor(R.color.dialog_confirm_text)
            )

            AdManager.showAd(
                sceneId,
                adShowParams,
                adCallback
            )
        } else {
            //广告未就绪时延迟加载
            DensityUtils.runDelayed({
                loadSceneAd(sceneId)
            }, 1200L)
        }
    }

}
