/*
 * Shows an interstitial ad through AdManager after a one-second loading dialog, or starts loading
 * one when nothing is cached. tryShow picks the scene id and checks for a cached ad. If there is
 * one, it shows the shared LottieLoadingDialog and posts showIfAlive on the main-thread handler;
 * otherwise it asks AdManager to load. showIfAlive and release both close the dialog through
 * dismissDialog, and release also drops any pending delayed show.
 */
package app.promo

import android.app.Activity
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import ads.AdListener2
import ads.AdManager
import com.cydelor.base.AppConfigCache
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.util.isActivityDestroyed
import com.cydelor.base.view.LottieLoadingDialog
import com.cydelor.common.utils.Logger2
import com.cydelor.plutussdk.scene.AdScene
import kotlin.jvm.internal.Ref

class DelayShowInterstitialAd {

    private val tag = "DelayShowInterstitialAd"
    private val handler = Handler(Looper.getMainLooper())
    private var dialog: LottieLoadingDialog? = null

    /**
     * 延迟结束后，调用自带的wdk的展示广告
     */
    private fun showIfAlive(
        activity: BaseEditActivity,
        sceneId: Ref.ObjectRef<String?>,
        simpleAdShowListener: AdListener2
    ) {
        // The activity may have finished during the one-second delay; in that case no ad is shown
        // and the dialog is left as is.
        if (!activity.isFinishing && !activity.isDestroyed) {
            dismissDialog()
            AdManager.showInterstitial(sceneId.element!!, simpleAdShowListener)
        }
    }

    private fun dismissDialog() {
        try {
            val context = dialog?.context
            // Returns here when there is no dialog or its context is not a ContextWrapper; the
            // base context is what gets checked for being an Activity.
            val activity = (context as? ContextWrapper)?.baseContext ?: return
            if (activity is Activity) {
                if (activity.isFinishing && activity.isDestroyed) {
                    return
                }
            }
            if (dialog?.isShowing == true) {
                dialog?.dismiss()
            }
        } catch (e: Exception) {
            // Any exception from dismissing is printed and swallowed, so callers such as release
            // carry on.
            e.printStackTrace()
        }
    }

    fun release() {
        dismissDialog()
        // Removes a pending showIfAlive call, so a released instance never shows an ad later.
        handler.removeCallbacksAndMessages(null)
        dialog = null
    }

    /**
     * 尝试展示广告
     * 1. 如果有广告，load后第二秒展示广告
     * 2. 如果没广告，则发起请求广告False
     * 3. 当广告没触发加载等操作，return False
     *
     * @return 返回值只为了方便调用者判断本地是否已存在缓存（true）
     */
    fun tryShow(
        activity: BaseEditActivity,
        simpleAdShowListener: AdListener2,
        onAdLoadListener: AdScene.AdLoadListener,
        sceneCode: String?,
        ): Boolean {
        val vip = AppConfigCache.appStorage.isVip(false)
        if (vip) {
            return false
        }
        val id: Ref.ObjectRef<String?> = Ref.ObjectRef()
        // A null or empty sceneCode falls back to the fixed id. The Ref holds the id so the
        // delayed lambda reads the same value.
        id.element = if (TextUtils.isEmpty(sceneCode)) {
            // 这部分是针对插屏广告进行的处理
            "17"
        } else {
            sceneCode
        }
        // 本地有缓存。
        val canShow = AdManager.canShow(id.element!!)
        Logger2.log(tag, "delayShow canShow:$canShow")
        // 显示加载弹窗
        if (canShow) {
            // The dialog is created once and reused across calls until release clears it.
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
            handler.postDelayed(
                { showIfAlive(activity, id, simpleAdShowListener) },
                1000L
            )
        } else {
            // 发起请求
            if (!AdManager.isReady(id.element!!)) {
                AdManager.load(
                    id.element!!,
                    onAdLoadListener
                )
            }
        }
        // True only when an ad was already cached; a load started by this call still returns
        // false.
        return canShow
    }

    companion object {
        private var instance: DelayShowInterstitialAd? = null
            @JvmName("instanceOrCreate") get() {
                // Created lazily on first read, and later reads return the same object.
                if (field == null) {
                    instance = DelayShowInterstitialAd()
                }
                return field
            }

        fun getInstance(): DelayShowInterstitialAd {
            return instance!!
        }
    }
}
