/*
 * Tracks every activity through the Android lifecycle callbacks and decides when to show a
 * full-screen ad. All of its counters and references are written into the shared OpenAdManager
 * object. On creation it records the activity, preloads ads, and may show scene "2" on the home,
 * language, guide or subscribe screens. On start it counts visible activities, and when the count
 * rises to one it shows scene "3" as a return-to-app ad. Stop and destroy undo those counts,
 * disable listeners on edit pages that are no longer current, and mark the app as background once
 * no activity is alive.
 */
package app.openad

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.anythink.expressad.activity.ATBaseActivity
import com.lanbetec.GallerySingleActivity
import com.google.android.gms.ads.AdActivity
import com.cydelor.base.AppConfigCache
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.LaunchHelper
import com.cydelor.base.manager.AppState
import com.cydelor.common.utils.Logger
import com.cydelor.home.LanguageActivity
import com.cydelor.home.SplashActivity
import com.cydelor.home.SplashLoadingActivity
import com.cydelor.home.guide.SplashGuide1Activity
import com.cydelor.home.guide.SplashGuide2Activity
import com.cydelor.home.guide.SplashGuide3Activity
import com.cydelor.home.main.AiPhotoHomeActivity
import com.cydelor.iaa.sdk.IaaSdk
import com.cydelor.other.subscribe.VibeSubscribeActivity
import com.cydelor.plutussdk.activity.AdAppLogoActivity
import com.cydelor.plutussdk.activity.AdNativeSplashActivity
import com.cydelor.vibe.VibeApplication
import com.cydelor.vibe.ads.OpenAdActivity
import java.lang.ref.WeakReference
import analytics.Analytics
import category.CategoryUtils
import ads.AdManager

//监听 Activity 生命周期，用于展示开屏广告和回到前台的广告
class OpenAdActivityCallbacks internal constructor() : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        OpenAdManager.activities.add(activity)
        // activityCount is still zero only before any activity has started, and preloaded is set
        // only by preloadAds and never reset, so this runs at most once per process.
        if (OpenAdManager.activityCount == 0 && !OpenAdManager.preloaded) OpenAdManager.preloadAds()

        Logger.info(
            OpenAdManager.tag,
            "mIsOpenAdShow:${(LaunchHelper.current()?.isOpenAdShow)} isVip:${AppConfigCache.isVip(false)} homeActivity:${CategoryUtils.homeActivity}," +
                    "skipOpenAdShow:${AppState.networkAvailable}"
        )


        // Scene "2" is considered only when no open ad has shown in this launch, the user isn't
        // VIP and CategoryUtils.homeActivity is null. The !! requires LaunchHelper.current() to be
        // non-null by the time any activity is created.
        if (
            !LaunchHelper.current()?.isOpenAdShow!! && !AppConfigCache
                .isVip(false) && CategoryUtils.homeActivity == null
        ) {
            val isHome = activity is AiPhotoHomeActivity
            // && binds tighter than ||, so this reads as (not home and not a language or guide
            // screen) or AppState.networkAvailable. The else branch is therefore reached only for
            // home, language or guide screens while AppState.networkAvailable is false.
            if (!isHome
                &&
                activity !is LanguageActivity
                &&
                activity !is SplashGuide1Activity
                &&
                activity !is SplashGuide2Activity
                &&
                activity !is SplashGuide3Activity || AppState.networkAvailable
            ) {
                // Outside that case only the subscribe screen can trigger an ad, and clearing
                // backAdEnabled first allows a single attempt per process.
                if (activity is VibeSubscribeActivity && OpenAdManager.backAdEnabled) {
                    OpenAdManager.backAdEnabled = false
                    if (AppState.networkAvailable) {

                        Analytics.logEvent("ad_session_start_adtiming")
                        // When the ad isn't ready it is only requested, not shown later from here;
                        // the isAdLoading check avoids a second concurrent load.
                        if (AdManager.isAdReady("2")) {
                            OpenAdManager.showEnterAd("2", activity)
                        } else {
                            if (!AdManager.isAdLoading("2")) {
                                AdManager.loadAd("2", null)
                            }
                        }
                    }
                }
            } else {

                Analytics.logEvent("ad_session_start_adtiming")

                Logger.info(
                    OpenAdManager.tag,
                    "onActivityCreated: 进入开屏广告展示页面，checkAdCanShowBySceneId：${AdManager.isAdReady("2")}"
                )

                if (AdManager.isAdReady("2")) {
                    // Setting networkAvailable to true makes the check above take the first branch
                    // for later creations. The decrement cancels the increment onActivityStarted
                    // makes for this same home screen, e.g. 0 becomes -1 here and returns to 0 on
                    // start.
                    if (isHome) {
                        AppState.networkAvailable = true
                        AppState.homeActivityStartNum--
                        Logger.info(OpenAdManager.tag, "homeActivityStartNum--:${AppState.homeActivityStartNum}")
                    }
                    OpenAdManager.showEnterAd("2", activity)

                } else {
                    if (!AdManager.isAdLoading("2")) {
                        AdManager.loadAd("2", null)
                    }
                }
            }
        }
    }

    override fun onActivityStarted(activity: Activity) {
        // activityCount is the number of activities started and not yet stopped, so it reaches 1
        // both on first launch and on return from background.
        OpenAdManager.activityCount++
        Logger.info(
            OpenAdManager.tag,
            "onActivityStarted:activity:${activity.localClassName}" + ",activityCount:${OpenAdManager.activityCount}"
        )
        // WeakReference lets the activity be collected even while it is held here.
        OpenAdManager.topActivity = WeakReference(activity)
        //记录当前页面的标志，用于离开前台时判断是否需要解除监听
        if (activity is BaseEditActivity) {
            activity.setAllListenerEnable()
            // onActivityStopped compares against this key from the most recently started edit
            // page.
            OpenAdManager.adListenerSignKey = activity.adListenerSignKey
        }
        // A move from 0 to 1 started activities is treated as a return to the foreground. Splash,
        // loading, ad, logo and gallery pages, the class named InitActivity, and VIP users get no
        // scene "3" ad.
        if (OpenAdManager.activityCount == 1 && OpenAdManager.topActivity != null) { // 当前存在有效Activity，意味着重新回到前台
            OpenAdManager.topActivity?.get()?.let { nextActivity ->
                if (nextActivity.localClassName != "com.cydelor.home.InitActivity") {
                    if (nextActivity !is SplashActivity
                        &&
                        nextActivity !is SplashLoadingActivity
                        &&
                        nextActivity !is OpenAdActivity
                        &&
                        nextActivity !is AdAppLogoActivity
                        &&
                        nextActivity !is AdNativeSplashActivity
                        &&
                        nextActivity !is AdActivity
                        &&
                        nextActivity !is GallerySingleActivity
                        &&
                        nextActivity !is ATBaseActivity
                        &&
                        !AppConfigCache.isVip(false)
                    ) {
                        // Clearing networkAvailable changes which branch the start-screen check in
                        // onActivityCreated takes afterwards.
                        AppState.networkAvailable = false
                        Analytics.logEvent("ad_backapp_adtiming")

                        OpenAdManager.ignoreBackAd = false
                        // activity is the same object as nextActivity here, because topActivity
                        // was set from it just above.
                        OpenAdManager.showEnterAd("3", activity)
                    }
                }
            }
        }


        if (activity is AiPhotoHomeActivity) {
            // Counts home-screen starts; onActivityCreated subtracts one when it shows scene "2"
            // on home.
            AppState.homeActivityStartNum++
            Logger.info(
                OpenAdManager.tag,
                "homeActivityStartNum++:${AppState.homeActivityStartNum}"
            )
        }
    }

    override fun onActivityResumed(activity: Activity) {
        IaaSdk.onResume(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        IaaSdk.onPause(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        // Mirrors the increment in onActivityStarted, so the count returns to 0 when every started
        // activity has stopped.
        OpenAdManager.activityCount--
        Logger.info(
            OpenAdManager.tag,
            "onActivityStopped:activity:${activity.localClassName}" + ",activityCount:${OpenAdManager.activityCount}"
        )

        // 所有Activity都不处于前台，则App处于后台状态
        if (OpenAdManager.activityCount == 0) {
            // onActivityStarted resets this to false when it shows the return ad.
            OpenAdManager.ignoreBackAd = true
        }

        // 离开前台的页面不是当前监听的页面时，解除其监听
        if (activity is BaseEditActivity && OpenAdManager.adListenerSignKey != activity.adListenerSignKey) {
            // For example, edit page A starts with key a, then B starts with key b. When A stops,
            // a differs from b and A's listeners are disabled, while B keeps its own listeners
            // when it stops.
            activity.setAllListenerDisable()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The reference is cleared only if it still points to this activity, since a later start
        // may already have replaced it.
        if (OpenAdManager.topActivity != null && OpenAdManager.topActivity!!.get() == activity) {
            OpenAdManager.topActivity = null
        }
        OpenAdManager.activities.remove(activity)
        // Background here means no live activity at all, not just none started.
        if (OpenAdManager.activities.isEmpty()) {
            VibeApplication.setAppInForeground(false)
        }
    }

}
