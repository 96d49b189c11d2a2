/*
 * Shows a full-screen subscription sheet that loads store prices as soon as it is built, displays
 * the yearly price, and offers terms and privacy pages, purchase restore and a subscribe button.
 * Billing results arrive in callbacks and are moved onto a main-thread MainScope before they touch
 * views or dialogs. Failed or empty price queries open a reusable retry dialog that can query
 * again. Every user outcome goes to the Callback2 listener rather than closing the sheet itself,
 * and dismiss() cancels the scope, so billing results that arrive later are dropped.
 */
package com.cydelor.base.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.core.text.BidiFormatter

import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.ProductInfo
import com.cydelor.base.AppConfigCache
import com.cydelor.base.CountryCodeStore
import com.cydelor.base.KeyValueStore
import com.cydelor.base.FullscreenHelper
import com.cydelor.base.R
import com.cydelor.base.RouterHelper
import com.cydelor.base.billing.BillingBlockKey
import com.cydelor.base.manager.VipManager
import com.cydelor.base.util.ARouterHelper
import com.cydelor.base.view.FailDialog
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.ClickGuard

import analytics.Analytics
import billing.BillingBlockManager
import databinding.DialogSubscribeDelayUnlockBinding
import toast.ToastUtils

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SubscribeDelayUnlockDialog(context: Context) :
    Dialog(context, R.style.SubscribeDialogTheme), View.OnClickListener {
    /**
     * The host gets the close button and back key as onBackPressed, the unlock button as
     * onSubscribe, and onUnlock after a successful restore or when the user taps skip in the retry
     * dialog.
     */
    interface Callback2 {
        fun onBackPressed()
        fun onSubscribe()
        fun onUnlock()
    }

    var listener: Callback2? = null
    private val logTag = "SubscribeDelayUnlock"
    private val binding = DialogSubscribeDelayUnlockBinding.inflate(layoutInflater)
    private val scope = MainScope()
    /**
     * True only when AppConfigCache.getSubscribeType(0) returns 2. Being lazy, it is read once per
     * instance, so later config changes do not affect this dialog.
     */
    private val isYearlyFreeTrial by lazy {
        AppConfigCache.getSubscribeType(0) == 2
    }
    /**
     * The product id whose price is written into tvPrice; it follows isYearlyFreeTrial.
     */
    private val yearlySku by lazy { if (isYearlyFreeTrial) "vip_lifetime" else "phota_yearly" }

    /**
     * Created on the first failure and reused for later failures, so at most one retry dialog
     * exists per sheet.
     */
    private var retryDialog: FailDialog? = null

    init {
        setCancelable(false) //不允许点击返回键消失
        setCanceledOnTouchOutside(false)
        setContentView(binding.root)
        window?.let {
            it.setGravity(Gravity.BOTTOM)
            // Both dimensions match the parent, so the dim background fills the screen while the
            // content sits at the bottom.
            it.attributes = it.attributes?.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.MATCH_PARENT
            }
            it.setBackgroundDrawable(ColorDrawable(Color.parseColor("#B3141414")))
        }
        binding.subscriptionPrivacyLink.setOnClickListener(this)
        binding.subscriptionTermsLink.setOnClickListener(this)
        binding.tvSubscriptionRestore.setOnClickListener(this)
        binding.btnUnlock.setOnClickListener(this)
        binding.ivClose.setOnClickListener {
            listener?.onBackPressed()
        }
        binding.tvPrice.typeface = if (FullscreenHelper.isVariantD()) {
            Typeface.DEFAULT
        } else {
            Typeface.DEFAULT_BOLD
        }
        // This placeholder stays until applyProductPrices finds the yearly product.
        binding.tvPrice.text = context.resources.getString(R.string.subscribe_my_plan)
        // Loading starts at construction, before show(), so prices may arrive before the sheet is
        // visible.
        queryProductInfo()
    }

    /**
     * The back key never closes the sheet directly; with no listener it does nothing.
     */
    override fun onBackPressed() {
        listener?.onBackPressed()
    }

    /**
     * Once the scope is cancelled, later launches from billing callbacks do nothing and the scope
     * cannot be restarted. Any exception from super.dismiss() is swallowed.
     */
    override fun dismiss() {
        scope.cancel()
        try {
            super.dismiss()
        } catch (e: Exception) {
        }
    }

    /**
     * Any exception from super.show() is swallowed, so a failed show leaves the sheet hidden
     * without an error.
     */
    override fun show() {
        try {
            super.show()
        } catch (e: Exception) {
        }
    }

    private fun openWebPage(title: String, url: String) {
        RouterHelper.getInstance().build("/other/web")
            .withString("text", title)
            .withString("http", url)
            .let {
                // Navigation happens only when ownerActivity is set; otherwise the link tap has no
                // effect.
                ownerActivity?.let { act ->
                    ARouterHelper.navigateOptional(it, act)
                }
            }
    }

    private fun queryProductInfo() {
        // Works in two stages: loadProductInfo connects, its success lambda runs queryProductInfo,
        // and the trailing lambda handles connection failure. Both paths move to the main thread
        // through the scope.
        BillingBlockManager.getInstance().loadProductInfo(BillingBlockKey.KEY_SUBSCRIBE, context.applicationContext, {
            BillingBlockManager.getInstance().queryProductInfo(BillingBlockKey.KEY_SUBSCRIBE) { productInfoList ->
                scope.launch { productInfoList.applyProductPrices() }
            }
        }) {
            // 连接失败后的回调
            Log.d(logTag, "updateProductPrice:query  Failed")
            scope.launch { showRetryDialog() }
        }
    }

    private fun restorePurchases() {
        BillingBlockManager.getInstance().restorePurchases(BillingBlockKey.KEY_SUBSCRIBE) { purchases ->
            val list = purchases ?: ArrayList()
            scope.launch {
                var foundSub = false
                var foundWatermark = false

                if (list.isNotEmpty()) {
                    // Only PURCHASED items count. On variant E the two watermark ids set
                    // foundWatermark and any other id sets foundSub; on other variants every
                    // purchased item sets foundSub. Example: variant E with only
                    // "remove_watermark" gives foundWatermark=true, foundSub=false.
                    for (purchaseInfo in list) {
                        val purchase = purchaseInfo.purchase ?: continue
                        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
                        if (FullscreenHelper.isVariantE()) {
                            if (purchaseInfo.productId == "remove_watermark_year"
                                || purchaseInfo.productId == "remove_watermark"
                            ) {
                                foundWatermark = true
                            } else {
                                foundSub = true
                            }
                        } else {
                            foundSub = true
                        }
                    }
                }

                if (foundWatermark) {
                    KeyValueStore.getInstance().setWatermarkPurchased(AppContextHolder.getAppContext(), foundSub)
                }
                // Runs on every restore, so a restore that finds no subscription also sets VIP to
                // false.
                VipManager.setVip(foundSub)

                val ctx = context.applicationContext
                // Either kind of purchase counts as success and unlocks.
                if (foundSub || foundWatermark) {
                    ToastUtils.show(ctx, context.getString(R.string.subscribe_purchases_success))
                    listener?.onUnlock()
                } else {
                    ToastUtils.show(ctx, context.getString(R.string.subscribe_purchases_failed))
                }
            }
        }
    }

    override fun onClick(v: View) {
        // When ClickGuard.canClick() is false, the tap is dropped for all four views.
        if (!ClickGuard.canClick()) return
        when (v.id) {
            R.id.subscriptionTermsLink -> {
                val title = context.resources.getString(R.string.str_term_of_us)
                openWebPage(title, "https://legal.example/aboutus/src/terms.html")
            }

            R.id.subscriptionPrivacyLink -> {
                val title = context.resources.getString(R.string.str_privacy_policy)
                openWebPage(title, "https://legal.example/aboutus/src/privacy.html")
            }

            R.id.tvSubscriptionRestore -> {
                restorePurchases()
            }

            R.id.btnUnlock -> {
                listener?.onSubscribe()
            }
        }
    }

    /**
     * Skip unlocks through the listener, and retry runs the whole connect-and-query sequence
     * again.
     */
    private fun showRetryDialog() {
        if (retryDialog == null) {
            val failDialog = FailDialog(context)
            failDialog.setContentView(R.layout.dialog_query_fail)
            failDialog.setCanceledOnTouchOutside(true)
            failDialog.findViewById<TextView>(R.id.tv_sub_title).textSize = 16f

            failDialog.findViewById<TextView>(R.id.tv_dialog_skip).setOnClickListener {
                retryDialog?.dismiss()
                listener?.onUnlock()
            }

            failDialog.findViewById<TextView>(R.id.tv_dialog_retry).setOnClickListener {
                retryDialog?.dismiss()
                queryProductInfo()
            }

            retryDialog = failDialog
        }

        // After dismiss() has cancelled the scope, the retry dialog is built but not shown.
        if (!scope.isActive) return

        // A dialog that is already showing is dismissed and shown again rather than stacked.
        if (retryDialog?.isShowing == true) {
            retryDialog?.dismiss()
        }
        retryDialog?.show()
    }

    /**
     * Receiver is nullable; null or empty logs an analytics event and opens the retry dialog.
     */
    private fun List<ProductInfo>?.applyProductPrices() {
        Log.d(logTag, "updateProductPrice:$this")
        if (isNullOrEmpty()) {
            Analytics.onEvent("IAP_price_error")
            scope.launch { showRetryDialog() }
            return
        }

        val helper = BidiFormatter.getInstance()
        this@applyProductPrices.forEach { productInfo ->
            val productId = productInfo.productId
            // unicodeWrap keeps the price string's direction intact inside right-to-left text.
            val price = helper.unicodeWrap(productInfo.price)

            // Only the yearlySku entry updates tvPrice. If it is missing from the list, the
            // placeholder text stays.
            if (productId == yearlySku) {
                val basePrompt = context.resources.getString(R.string.str_subscribe_price_at_year)
                val btnLabel = String.format(basePrompt, price)

                val display: CharSequence = if (isYearlyFreeTrial) {
                    buildTrialPriceSpan(btnLabel)
                } else {
                    btnLabel
                }
                binding.tvPrice.text = display
            }
        }
    }

    /**
     * Returns the label, a newline, then trial and auto-renew text joined by a full-width comma
     * when the country code starts with "zh", or ", " otherwise. The smaller size span runs from
     * content.length to the end. Example: with a 10-char label, characters 10 onward, including
     * the newline, are resized.
     */
    private fun buildTrialPriceSpan(content: String): SpannableString {
        val trialStr = context.resources.getString(R.string.str_3_days_free_try)
        val autoRenewStr = context.resources.getString(R.string.str_subscribe_auto_renewable)
        val separator = if (CountryCodeStore.getCountryCode().startsWith("zh")) "，" else ", "
        val trialInfo = "$trialStr$separator$autoRenewStr"
        val full = "$content\n$trialInfo"

        return SpannableString(full).apply {
            setSpan(
                AbsoluteSizeSpan(context.resources.getDimensionPixelSize(R.dimen.subscribe_trial_text_size)),
                content.length,
                full.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
    }
}
