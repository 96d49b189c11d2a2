/*
 * Shows a promotional banner in a dialog fragment whose TemplateGroup is stored in the arguments
 * by Factory.newInstance and read back in onViewCreated, which loads the banner image with Glide
 * and wires the close and image clicks. A tap on the image logs a click event, then either shows
 * ad "46" and defers the dismiss-and-route step into pendingAction, or runs that step at once. The
 * needTrack flag is cleared on that path, so onDismiss logs the close event only when the user
 * leaves some other way.
 */
package com.cydelor.base.view.banner

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.cydelor.base.AppConfigCache
import com.cydelor.base.R
import com.cydelor.base.RouterHelper
import com.cydelor.store.extension.model.TemplateGroup
import com.cydelor.base.util.ARouterHelper
import com.cydelor.base.util.VibeBitmapServerUtil
import com.cydelor.base.util.startDrawableAnimation
import com.cydelor.base.util.stopDrawableAnimation
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.ClickGuard
import com.cydelor.common.utils.DensityUtils
import com.cydelor.common.utils.Logger2
import java.util.HashMap
import java.util.concurrent.atomic.AtomicReference
import app.ads.AdEvents
import ads.AdListener2
import ads.AdManager
import analytics.Analytics

class HomeBannerDialog : DialogFragment() {
    private lateinit var bannerImage: ImageView
    private var preShowCallback: Runnable? = null
    private var dismissCallback: Runnable? = null
    private var bannerData: TemplateGroup? = null
    private var pendingAction: Runnable? = null
    /**
     * Starts true and is set false just before an image tap dismisses the dialog, so onDismiss
     * skips the close event for those taps.
     */
    private val needTrack = AtomicReference(true)

    /**
     * Both onAdClosed and onAdShowFailed run pendingAction, so the dialog is dismissed and the
     * route taken whether or not the ad actually displays.
     */
    private val callback = object : AdListener2 {
        override fun onAdClosed() = pendingAction?.run() ?: Unit

        override fun onAdShown() {
            AdEvents.reportShow("homeBanner")
            Analytics.flush()
        }

        override fun onAdShowFailed() = pendingAction?.run() ?: Unit

        override fun onAdClicked() {
        }
    }

    /**
     * Navigates only when resourceList has at least one entry and the first entry's router is
     * "/home/promotion", passing the whole TemplateGroup as the extra; any other router is just
     * logged. The context is cast to Activity.
     */
    private fun routeToPromotion(data: TemplateGroup) {
        val hasResource = data.resourceList?.isNotEmpty() == true
        if (!hasResource) return
        val item = data.resourceList!![0]
        val judgeRouter = item.router
        Logger2.log("HomeBannerView", "groupName: ${data.groupName}")
        Logger2.log("HomeBannerView", "judgeRouter: $judgeRouter")
        if (judgeRouter == "/home/promotion") {
            ARouterHelper.navigateOptional(
                RouterHelper.getInstance()
                    .build(judgeRouter)
                    .withParcelable(
                        "intent_extra_key_promotion",
                        data
                    ),
                context as Activity
            )
        }
    }

    /**
     * Does nothing when no banner data was read; otherwise preShowCallback runs before routing.
     */
    private fun launchBanner() {
        if (bannerData == null) return
        preShowCallback?.run()
        val data = bannerData!!
        routeToPromotion(data)
    }

    /**
     * The dismiss callback is stored only after show returns normally; if show throws, the
     * exception is printed and the callback is never run.
     */
    fun showBanner(manager: FragmentManager, callback: Runnable?) {
        try {
            super.show(manager, "home_banner_dialog")
            dismissCallback = callback
        } catch (e: Exception) {
            // 捕获异常，避免应用崩溃
            // 打印错误日志，方便调试
            e.printStackTrace()
        }
    }

    /**
     * Tapping outside cancels the dialog, which goes through onDismiss and counts as a close. If
     * IllegalStateException is thrown, the default dialog is used instead.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        try {
            val dialog = Dialog(
                requireContext(),
                R.style.dialog_theme
            )
            dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
            dialog.setCanceledOnTouchOutside(true)
            return dialog
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            return super.onCreateDialog(savedInstanceState)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_home_banner, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The ID is built as groupName_id, so groupName "spring" with id 7 gives "spring_7", and a
     * missing value appears as "null". The callback is cleared after running so it runs at most
     * once.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (needTrack.get()) {
            val event: MutableMap<String, String?> = HashMap(1)
            event["bannerID"] = "${bannerData?.groupName}_${bannerData?.id}"
            Analytics.logEvent("main_activity_close", event)
        }
        bannerImage.stopDrawableAnimation()
        try {
            context?.let { Glide.with(it).clear(bannerImage) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        dismissCallback?.run()
        dismissCallback = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = context ?: return
        bannerImage = view.findViewById(R.id.iv_banner)
        // requireArguments throws if the fragment was created without newInstance.
        val data = requireArguments().getParcelable<TemplateGroup>("banner_data")
        bannerData = data

        val url: String
        if (data != null) {
            val detailImgUrl = data.detailImgUrl
            if (!detailImgUrl.isNullOrEmpty()) {
                // Asks for a version of the image sized to the screen width; the result is assumed
                // non-null.
                url = VibeBitmapServerUtil.resolveResizedUri(
                    false,
                    detailImgUrl,
                    DensityUtils.getScreenWidth(AppContextHolder.getContext())
                )!!
                var realUrl = url
                if (realUrl.endsWith(".webp")) {
                    if (realUrl.startsWith("http://")) {
                        realUrl = realUrl.replace("http://", "https://")
                    }
                    realUrl += "?cp=${context.packageName}&platform=1"
                }
                Logger2.log("HomeBannerDialog", "xm::bannerDialog url:$realUrl")

                var request: RequestBuilder<Drawable>
                request = Glide.with(context)
                    .load(realUrl)
                    .placeholder(R.drawable.banner_placeholder)
                request.into(bannerImage)

                bannerImage.startDrawableAnimation()
            }
        }
        // Closing here leaves needTrack true, so onDismiss logs the close event.
        view.findViewById<ViewGroup>(R.id.layout_close)
            .setOnClickListener {
                dismissAllowingStateLoss()
            }
        bannerImage.setOnClickListener {
            // A false result from ClickGuard drops the tap before any event is logged.
            if (!ClickGuard.check()) {
                return@setOnClickListener
            }
            val event: MutableMap<String, String?> = HashMap(1)
            event["bannerID"] = bannerData?.groupName + "_" + bannerData?.id
            Analytics.logEvent("main_activity_click", event)
            // When the context is not an Activity, a tap only logs the click event.
            if (context is Activity) {
                // The ad is tried only when the config flag is false and ad slot "46" is enabled.
                if (!AppConfigCache.getBooleanValue(false)
                    && AdManager.isEnabled("46")
                ) {
                    pendingAction = Runnable {
                        // This may run after the ad closes, so it first checks that the activity
                        // is still alive; otherwise the dialog stays open.
                        if (!(context as Activity).isFinishing && !(context as Activity).isDestroyed) {
                            needTrack.set(false)
                            dismissAllowingStateLoss()
                            launchBanner()
                        }
                    }
                    // When the ad is not loaded yet, the deferred step runs at once, so the tap is
                    // not lost.
                    if (AdManager.isLoaded("46")) {
                        AdManager.show("46", callback)
                    } else {
                        pendingAction?.run()
                    }
                } else {
                    needTrack.set(false)
                    dismissAllowingStateLoss()
                    launchBanner()
                }
            }
        }
    }

    companion object Factory {
        fun newInstance(data: TemplateGroup): HomeBannerDialog {
            val dialog = HomeBannerDialog()
            val args = Bundle()
            args.putParcelable("banner_data", data)
            dialog.arguments = args
            return dialog
        }
    }
}
