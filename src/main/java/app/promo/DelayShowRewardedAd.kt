/*
 * Shows the rewarded ad for scene "4", waiting five seconds behind a loading dialog when it is not
 * ready yet. tryShow returns early with a toast when offline, and silently when the user is VIP.
 * Otherwise it shows the ad at once if AdManager reports it ready, or starts a load, shows the
 * shared dialog and posts onDelayElapsed. onDelayElapsed checks readiness once more, then either
 * shows the ad or shows a network-error toast and sends an analytics event, and finally closes the
 * dialog.
 */
package app.promo

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import analytics.Analytics
import app.ads.AdEvents
import ads.AdListener2
import ads.AdManager
import toast.ToastUtils
import com.cydelor.base.AppConfigCache
import com.cydelor.base.util.isActivityDestroyed
import com.cydelor.base.view.LottieLoadingDialog
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.NetworkUtils
import com.cydelor.home.HomeResourceStrings
import com.cydelor.plutussdk.scene.AdScene
import kotlin.jvm.internal.Ref

class DelayShowRewardedAd {
    private val handler = Handler(Looper.getMainLooper())
    private var dialog: LottieLoadingDialog? = null

    private fun onDelayElapsed(isReady: Ref.BooleanRef, canShow: Ref.BooleanRef, simpleAdShowListener: AdListener2) {
        // Readiness is rechecked only once, after five seconds, with no further retry, so an ad
        // that finishes loading later is not shown by this call.
        canShow.element = AdManager.isReady("4")
        isReady.element = canShow.element
        if (isReady.element) {
            if (AdManager.canShow("4")) {
                AdManager.showRewarded(
                    "4",
                    simpleAdShowListener
                )
            }
        } else {
            ToastUtils.show(
                AppContextHolder.get(),
                AppContextHolder.get().getString(HomeResourceStrings.network_error)
            )
            Analytics.instance.onEvent("network_error_show", "function", "giftbox")
        }
        // Runs on both branches, so the loading dialog closes whether or not the ad was shown.
        dismissDialog()
    }

    private fun dismissDialog() {
        dialog?.dismiss()
    }

    fun release() {
        dismissDialog()
        // Cancels a pending onDelayElapsed, so neither the ad nor the error toast appears after
        // release.
        handler.removeCallbacksAndMessages(null)
        dialog = null
    }

    /**
     * 尝试展示广告
     * 1. 如果有广告，直接展示广告
     * 2. 如果没广告，则发起请求广告，并在5秒后再次尝试展示
     * 3. 无网络或VIP时，return False
     *
     * @return 返回值只为了方便调用者判断本地是否已存在缓存（true）
     */
    fun tryShow(
        activity: FragmentActivity,
        currentScenes: String,
        simpleAdShowListener: AdListener2,
        onAdLoadListener: AdScene.AdLoadListener,
    ): Boolean {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.show(activity, activity.getString(HomeResourceStrings.no_network))
            AdEvents.reportAdEvent(9, currentScenes)
            return false
        }
        val vip = AppConfigCache.appStorage.isVip(false)
        if (vip) {
            return false
        }
        val isReady = Ref.BooleanRef()
        isReady.element = AdManager.isReady("4")
        val canShow = Ref.BooleanRef()
        // The result mirrors readiness even when canShow turns down the show. Writes made later by
        // onDelayElapsed happen after the return and do not change it.
        canShow.element = isReady.element
        if (isReady.element) {
            if (AdManager.canShow("4")) {
                AdManager.showRewarded(
                    "4",
                    simpleAdShowListener
                )
            }
        } else {
            AdManager.load(
                "4",
                onAdLoadListener
            )
            // The dialog is built once and reused until release sets it to null.
            if (dialog == null) {
                val loadingDialog = LottieLoadingDialog(activity)
                if (!activity.isActivityDestroyed() && !activity.isFinishing) {
                    loadingDialog.show()
                }

                dialog = loadingDialog
            } else {
                if (!activity.isActivityDestroyed() && !activity.isFinishing) {
                    dialog?.show()
                }
            }
            // 延迟后，展示广告。
            handler.postDelayed({onDelayElapsed(isReady, canShow, simpleAdShowListener)}, 5_000)
        }

        return canShow.element
    }

    companion object {
        private var instance: DelayShowRewardedAd? = null
            @JvmName("instanceOrCreate") get() {
                if (field == null) {
                    instance = DelayShowRewardedAd()
                }
                return field
            }

        fun getInstance(): DelayShowRewardedAd {
            return instance!!
        }
    }
}
