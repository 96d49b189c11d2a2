/*
 * Runs a subscription screen that shows two plan slots over a looping guide video, loads store
 * prices, starts purchases or restores them, and then leaves the screen. onCreate inflates the
 * layout, reads the entry source into openFrom, builds the plan UI, and asks BillingBlockManager
 * for product info; the answer reaches updateProductPrice, which fills the price labels. Tapping a
 * slot stores the matching product id in currentProductId, and the subscribe button buys exactly
 * that id. The config flag isWeekAndMonthSubscribeClosed picks between two slot layouts and two
 * sets of product ids. Every exit goes through navigateBack, and finish releases the billing
 * block.
 */
package com.cydelor.other.subscribe

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.BidiFormatter
import androidx.lifecycle.lifecycleScope
import billing.BillingBlockManager
import immersion.ImmersionCallback
import com.airbnb.lottie.LottieAnimationView
import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.Billing
import com.android.library.common.billinglib.ProductInfo
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ui.PlayerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.cydelor.base.AppConfigCache
import com.cydelor.base.AppRouter
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.CountryCodeStore
import com.cydelor.base.FullscreenHelper
import com.cydelor.base.KeyValueStore
import com.cydelor.base.billing.BillingBlockKey
import com.cydelor.base.dialog.PromotionDialogManager
import com.cydelor.base.manager.VipManager
import com.cydelor.base.util.ARouterHelper
import com.cydelor.base.utils.ViewUtils
import com.cydelor.base.view.FailDialog
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.ClickGuard
import com.cydelor.common.utils.IdentityUtils
import com.cydelor.other.R
import kotlinx.coroutines.launch
import com.cydelor.common.utils.NetworkUtils
import toast.ToastUtils
import analytics.Analytics
import viewmodel.ConfigViewModel

class VibeSubscribeActivity : BaseEditActivity(), View.OnClickListener, ImmersionCallback {
    companion object {
        private const val TAG = "ProductPrice"
    }

    /**
     * Picks which ViewStub to inflate: the yearly-trial stub only when the week/month config flag
     * is set and the yearly trial is on, otherwise the default stub. It is read lazily, so the
     * config must be available by the time setup first touches contentViewStub.
     */
    private val layoutId by lazy {
        if (AppConfigCache.appStorage.isWeekAndMonthSubscribeClosed && isYearlyTrial()) {
            R.id.stub_content_yearly_trial
        } else {
            R.id.stub_content
        }
    }

    /**
     * Each view below is looked up on first access. Views inside the stub must not be read before
     * one of the setup methods has called inflate, or the lookup runs before the stub content
     * exists.
     */
    private val mVideoView: PlayerView by lazy { findViewById<PlayerView>(R.id.video_view) }
    private val mVideoViewPreview: ImageView by lazy { findViewById<ImageView>(R.id.iv_video_preview) }
    private val ivClose: ImageView by lazy { findViewById<ImageView>(R.id.iv_close) }
    private val ivCloseT1: ImageView by lazy { findViewById<ImageView>(R.id.iv_close_t1) }
    private val contentViewStub: ViewStub by lazy { findViewById<ViewStub>(layoutId) }

    private val layoutOneMonth: ConstraintLayout by lazy { findViewById<ConstraintLayout>(R.id.layout_one_month) }
    private val tvOneMonthPrice: TextView by lazy { findViewById<TextView>(R.id.tv_one_month_price) }

    private val layoutOneYear: ConstraintLayout by lazy { findViewById<ConstraintLayout>(R.id.layout_one_year) }
    private val tvOneYearPrice: TextView by lazy { findViewById<TextView>(R.id.tv_one_year_price) }
    private val tvOneYearTips: TextView by lazy { findViewById<TextView>(R.id.tv_one_year_tips) }

    private val layoutSubscribe: ConstraintLayout by lazy { findViewById<ConstraintLayout>(R.id.layout_subscribe) }

    private val tvSubscribeFreeTrial: TextView by lazy { findViewById<TextView>(R.id.tv_subscribe_free_trial) }

    private val tvRecommended: TextView by lazy { findViewById<TextView>(R.id.tv_recommended) }

    private val lottieConfirm: LottieAnimationView by lazy { findViewById<LottieAnimationView>(R.id.lottie_confirm) }

    private val viewModel: ConfigViewModel by viewModels()

    /**
     * Holds the product id that startSubscribe buys. The setup and select methods overwrite it
     * before any tap, so the initial value only holds until initViews runs.
     */
    private var currentProductId = "vip_lifetime"
    private var openFrom = ""
    /**
     * Both trial flags compare the same switch, read with argument 0, against different values, so
     * at most one of them can be true.
     */
    private val isYearlyFreeTrial: Boolean by lazy { AppConfigCache.appStorage.getIapSwitch(0) == 2 }
    private val isWeeklyFreeTrial: Boolean by lazy { AppConfigCache.appStorage.getIapSwitch(0) == 3 }
    /**
     * In variants A to D this id is a weekly product, the trial id when the weekly trial is on; in
     * every other case it is the monthly product. It is the upper slot's product when the
     * week/month flag is set.
     */
    private val monthSku: String by lazy {
        if (FullscreenHelper.isVariantA() || FullscreenHelper.isVariantB() || FullscreenHelper.isVariantC() || FullscreenHelper.isVariantD()) {
            if (isWeeklyTrial()) {
                "weekly_subscribe_a"
            } else {
                "phota_weekly"
            }
        } else {
            "phota_monthly"
        }
    }
    private val weeklySku: String = "phota_weekly"
    private val monthlySku: String = "phota_monthly"
    /**
     * With the yearly trial on, the lower slot sells the lifetime product instead of the yearly
     * one.
     */
    private val yearlySku: String by lazy {
        if (isYearlyTrial()) {
            "vip_lifetime"
        } else {
            "phota_yearly"
        }
    }

    /**
     * 更新内购的价格
     */
    private fun updateProductPrice(skuDetails: List<ProductInfo>?) {
        // Runs inside lifecycleScope, so the label updates happen on the main thread.
        Log.d(TAG, "updateProductPrice:$skuDetails")
        // A null or empty result counts as a price failure: the user gets a toast and the retry
        // dialog, and no label is changed.
        if (skuDetails.isNullOrEmpty()) {
            if (!isActivityDestroyed) {
                Analytics.logEvent("IAP_price_error")
                runOnUiThread {
                    ToastUtils.showToast(this.applicationContext, R.string.vidma_billing_unavailable)
                    showSubscribeDialog()
                }
            }
            return
        }
        skuDetails.forEach {
            // With the flag set, the upper label shows monthSku's price and the lower label shows
            // yearlySku's. Without it, the per-item mapping in updateProductPriceItem is used. Ids
            // that match no branch are ignored.
            if (AppConfigCache.appStorage.isWeekAndMonthSubscribeClosed) {
                val productId: String = it.productId
                // Wrapping the price keeps currency symbols and digits in the right order when the
                // surrounding text is right-to-left.
                val price = BidiFormatter.getInstance().unicodeWrap(it.price)
                when (productId) {
                    monthSku -> {
                        // Variants A to D sell a weekly product in this slot, so the per-week
                        // format is used there.
                        val isVariant = FullscreenHelper.isVariantA() || FullscreenHelper.isVariantB() || FullscreenHelper.isVariantC() || FullscreenHelper.isVariantD()
                        val formatted = String.format(
                            resources.getString(
                                if (isVariant) R.string.vidma_price_per_week else R.string.vidma_price_per_month
                            ), price
                        )
                        var text: CharSequence = formatted
                        if (isVariant && isWeeklyTrial()) {
                            text = appendFreeTrialHint(formatted)
                        }
                        tvOneMonthPrice.text = text
                    }

                    yearlySku -> {
                        val formatted = String.format(resources.getString(R.string.vidma_price_per_year), price)
                        var text: CharSequence = formatted
                        if (isYearlyTrial()) {
                            text = appendFreeTrialHint(formatted)
                        }
                        tvOneYearPrice.text = text
                    }
                }
            } else {
                updateProductPriceItem(it)
            }

        }
    }

    /**
     * 在价格文案后追加免费试用与自动续订提示
     */
    private fun appendFreeTrialHint(priceText: String): SpannableString {
        // Builds "price\nhint". The size span covers only the hint, so the price keeps its normal
        // size. For example, a 9-character price gives a span from index 9 to 9 plus the hint
        // length.
        val freeTrial = getString(R.string.str_3_days_free_try)
        val autoRenewable = getString(R.string.subscribe_auto_renewable)
        // Uses a full-width comma for country codes starting with "zh" and ", " for all others.
        val separator = if (CountryCodeStore.getCountryCode().startsWith("zh")) "，" else ", "
        val hint = "\n$freeTrial$separator$autoRenewable"
        val span = SpannableString(priceText + hint)
        span.setSpan(
            AbsoluteSizeSpan(resources.getDimensionPixelSize(R.dimen.vidma_subscribe_price_tip)),
            priceText.length,
            priceText.length + hint.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        return span
    }

    /**
     * 漏斗埋点的页面来源字段，由 openFrom 映射而来
     */
    private fun getPageSource(): String {
        // Turns the raw entry source into the page name used by the analytics events. For example,
        // "main" becomes "secpage_banner", "splash" becomes "welcome", and unknown sources pass
        // through unchanged.
        return when (openFrom) {
            "main" -> "secpage_banner"
            "preview" -> "secpage_icon"
            "clean" -> "clean"
            "result_popup" -> "secpage_vip_template"
            "AIface_Loading" -> openFrom
            "aichat" -> openFrom
            "AIfaceWatermark" -> "watermark"
            "watermark_delete" -> "watermark"
            "save" -> "save"
            "splash" -> "welcome"
            "banner" -> "setting"
            "secpage_vip_template" -> "secpage_vip_template"
            else -> openFrom
        }
    }

    private fun isWeeklyTrial(): Boolean = isWeeklyFreeTrial

    private fun isYearlyTrial(): Boolean = isYearlyFreeTrial

    private fun dismissDialog() {
        loadingDialog?.dismiss()
    }

    /**
     * Layout for when the week/month flag is off: the standard close button is shown, the
     * recommended badge is hidden, and placeholder texts fill the slots until prices arrive.
     */
    private fun setupMonthlyPlanUi() {
        currentProductId = monthSku
        // A ViewStub can be inflated only once, so exactly one of the two setup methods may run in
        // the activity's lifetime.
        contentViewStub.inflate()
        ivCloseT1.visibility = View.GONE
        ivClose.visibility = View.VISIBLE
        tvRecommended.visibility = View.INVISIBLE

        tvOneMonthPrice.text = getString(R.string.vidma_subscribe_per_month)
        tvOneYearPrice.text = getString(R.string.vidma_subscribe_per_year)
        tvOneYearTips.text = getString(R.string.vidma_year_save_50)
    }

    /**
     * Layout for when the week/month flag is on. With the yearly trial, the alternate close button
     * and the recommended badge are shown instead of the standard ones.
     */
    private fun setupYearlyPlanUi() {
        currentProductId = yearlySku
        contentViewStub.inflate()
        if (isYearlyTrial()) {
            ivCloseT1.visibility = View.VISIBLE
            ivClose.visibility = View.GONE
            tvRecommended.visibility = View.VISIBLE
        } else {
            ivCloseT1.visibility = View.GONE
            ivClose.visibility = View.VISIBLE
            tvRecommended.visibility = View.INVISIBLE
        }
        tvOneMonthPrice.text =
            if (FullscreenHelper.isVariantA() || FullscreenHelper.isVariantB() || FullscreenHelper.isVariantC() || FullscreenHelper.isVariantD()) {
                getString(R.string.vidma_subscribe_per_month)
            } else {
                getString(R.string.vidma_subscribe_per_year)
            }
        tvOneYearPrice.text = getString(R.string.vidma_subscribe_per_lifetime)
        tvOneYearTips.text = getString(R.string.vidma_year_save_50)

        // The money-saving label is looked up and filled only when neither trial is active.
        if (!isWeeklyTrial() && !isYearlyTrial()) {
            val tvMoneySaving = findViewById<TextView>(R.id.tv_money_saving)
            tvMoneySaving.text = getString(R.string.vidma_money_saving)
        }
    }

    private fun initVideoView() {
        // The static cover stays visible until the player reports the video ready, which hides the
        // blank frame during loading.
        Glide.with(this)
            .load("file:///android_asset/subscribe/subscribe_video_cover3.webp")
            .into(mVideoViewPreview)
        viewModel.initPlayer()
        // Binds the PlayerView to the player the view model holds, so playback state survives in
        // the view model and not in the view.
        mVideoView.player = viewModel.playerHolder?.getExoPlayer()
        viewModel.loadVideo("asset:///subscribe/subscribe_guide.mp4", false)
        viewModel.isVideoReady.observe(this) {
            if (it) {
                mVideoViewPreview.visibility = View.GONE
            }
        }
    }

    private fun initViews() {
        initVideoView()

        // With the flag set, the weekly trial preselects the upper slot and every other case
        // preselects the lower one. Without the flag, the lower slot (monthly) is always
        // preselected. The select call overrides the product id that the setup method just stored.
        if (AppConfigCache.appStorage.isWeekAndMonthSubscribeClosed) {
            setupYearlyPlanUi()
            if (isWeeklyTrial()) {
                selectYearlyPlan()
            } else {
                selectMonthlyPlan()
            }
        } else {
            setupMonthlyPlanUi()
            selectMonthlyPlan()
        }
        findViewById<View>(R.id.tv_one_month_price).setOnClickListener(this)
        ivClose.setOnClickListener(this)
        ViewUtils.setAlpha(ivClose, 1.0f)
        ViewUtils.setAlpha(ivCloseT1, 1.0f)
        ivCloseT1.setOnClickListener(this)
        layoutOneMonth.setOnClickListener(this)
        layoutOneYear.setOnClickListener(this)
        layoutSubscribe.setOnClickListener(this)
        findViewById<View>(R.id.tv_restore).setOnClickListener(this)
        findViewById<View>(R.id.tv_terms).setOnClickListener(this)
        findViewById<View>(R.id.tv_privacy).setOnClickListener(this)

        PromotionDialogManager.getInstance().show(this, null)
    }

    /**
     * 更新价格到目前的布局
     */
    private fun updateProductPriceItem(skuDetails: ProductInfo) {
        // Mapping for when the week/month flag is off: the monthly price goes to the lower label
        // and the weekly price to the upper one, matching selectMonthlyPlan and selectYearlyPlan.
        val productId: String = skuDetails.productId
        val price = BidiFormatter.getInstance().unicodeWrap(skuDetails.price)
        when (productId) {
            monthlySku -> {
                val set1 =
                    String.format(resources.getString(R.string.vidma_price_per_month), price)
                tvOneYearPrice.text = set1
            }

            weeklySku -> {
                val set2 =
                    String.format(resources.getString(R.string.vidma_price_per_week), price)
                tvOneMonthPrice.text = set2
            }
        }
    }

    private fun openWebPage(text: String, url: String) {
        AppRouter.getInstance().build("/other/web").withString("text", text).withString("http", url)
            .run {
                ARouterHelper.navigateOptional(this, this@VibeSubscribeActivity)
            }
    }

    private fun requestProductInfo() {
            // Loads product info first and queries prices only after the load succeeds. Prices are
            // applied in lifecycleScope, while a failed load shows the toast and retry dialog
            // unless isActivityDestroyed is true.
            BillingBlockManager.getInstance().loadProductInfo(BillingBlockKey.KEY_SUBSCRIBE,applicationContext,{
                BillingBlockManager.getInstance().queryProductInfo(BillingBlockKey.KEY_SUBSCRIBE){
                    lifecycleScope.launch {
                        updateProductPrice(it)
                    }
                }
            },{
                if (!isActivityDestroyed){
                    Log.d(TAG, "updateProductPrice:query  Failed")
                    runOnUiThread {
                        ToastUtils.showToast(this.applicationContext, R.string.vidma_billing_unavailable)
                        showSubscribeDialog()
                    }
                }
            })
    }

    private fun restorePurchases() {

        BillingBlockManager.getInstance().restorePurchases(BillingBlockKey.KEY_SUBSCRIBE){
            // A null purchase list is treated as empty, which leads to the failure toast.
            val purchaseList = it ?: mutableListOf()
            lifecycleScope.launch {
            var isVip = false
            var isRemoveWatermark = false
            if (purchaseList.isNotEmpty()) {
                purchaseList.forEach { purchaseInfo ->
                    val purchase = purchaseInfo.purchase
                    // Only purchases in the PURCHASED state count. Under variant E the two
                    // watermark product ids set the watermark flag and any other id sets VIP;
                    // outside variant E every purchased item sets VIP.
                    if (purchase?.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        if (FullscreenHelper.isVariantE()) {
                            if (purchaseInfo.productId == "remove_watermark_year"
                                || purchaseInfo.productId == "remove_watermark"
                            ) {
                                isRemoveWatermark = true
                            } else {
                                isVip = true
                            }
                        } else {
                            isVip = true
                        }
                    }
                }
            }
            if (isRemoveWatermark) {
                KeyValueStore.getInstance().setRemoveWatermark(AppContextHolder.get(), isVip)
            }
            // Called on every restore result, so a restore that finds no purchases sets VIP to
            // false.
            VipManager.setVip(isVip)
            if (isVip || isRemoveWatermark) {
                ToastUtils.showMessage(applicationContext, getString(R.string.vidma_restore_success))
                navigateBack()
            } else {
                ToastUtils.showMessage(applicationContext, getString(R.string.vidma_restore_failed))
            }
            }
        }

    }

    /**
     * 选中上方档位
     */
    private fun selectYearlyPlan() {
        // Selects the upper slot, despite the method's name: its product is monthSku when the
        // week/month flag is set and the weekly product otherwise. Variant D keeps both labels
        // regular weight.
        currentProductId =
            if (AppConfigCache.appStorage.isWeekAndMonthSubscribeClosed) monthSku else weeklySku
        layoutOneMonth.isSelected = true
        layoutOneYear.isSelected = false
        tvOneMonthPrice.typeface =
            if (FullscreenHelper.isVariantD()) Typeface.DEFAULT else Typeface.DEFAULT_BOLD
        tvOneYearPrice.typeface = Typeface.DEFAULT
        tvRecommended.visibility = View.INVISIBLE
    }

    /**
     * 选中下方档位
     */
    private fun selectMonthlyPlan() {
        // Selects the lower slot: yearlySku when the week/month flag is set, and the monthly
        // product otherwise.
        currentProductId =
            if (AppConfigCache.appStorage.isWeekAndMonthSubscribeClosed) yearlySku else monthlySku
        layoutOneMonth.isSelected = false
        layoutOneYear.isSelected = true
        tvSubscribeFreeTrial.visibility = View.VISIBLE
        // The recommended badge appears only in the yearly-trial layout. This method never hides
        // it, while selectYearlyPlan does.
        if (isYearlyTrial() && AppConfigCache.appStorage.isWeekAndMonthSubscribeClosed) {
            tvRecommended.visibility = View.VISIBLE
        }
        tvOneMonthPrice.typeface = Typeface.DEFAULT
        tvOneYearPrice.typeface =
            if (FullscreenHelper.isVariantD()) Typeface.DEFAULT else Typeface.DEFAULT_BOLD
    }

    /**
     * 从会员模板入口购买成功时上报 purchase_vip_template_success
     */
    private fun trackVipTemplateSuccess() {
        // Reports only for the two VIP-template sources: "result_popup" becomes "result" and
        // "secpage_vip_template" becomes "secpage".
        if (TextUtils.equals(openFrom, "result_popup") || TextUtils.equals(openFrom, "secpage_vip_template")) {
            val from = if (TextUtils.equals(openFrom, "result_popup")) {
                "result"
            } else {
                "secpage"
            }
            val params = mapOf("from" to from)
            Analytics.logEventWithParams("purchase_vip_template_success", params)
        }
    }

    private fun setFirebaseUserId() {
        // The billing id is set outside the try block. Any exception from the two Firebase calls
        // is caught and dropped, so setting an analytics id cannot crash the screen.
        Billing.getInstance().setFirebaseId(IdentityUtils.getUserId(this))
        try {
            FirebaseCrashlytics.getInstance().setUserId(IdentityUtils.getUserId(this))
            FirebaseAnalytics.getInstance(this).setUserId(IdentityUtils.getUserId(this))
        } catch (e: Exception) {
        }
    }

    private var loadingDialog: FailDialog? = null
    /**
     * The price-failure dialog is created once and reused on later failures. Skip leaves the
     * screen, retry repeats the product request, and dismissing also leaves.
     */
    private fun showSubscribeDialog() {
        if (null == loadingDialog) {
            val viewId = R.layout.vidma_dialog_subscribe_price_failed
            loadingDialog = FailDialog(
                this, resources.getDimension(R.dimen.vidma_subscribe_dialog_width).toInt(),
                resources.getDimension(R.dimen.vidma_subscribe_dialog_height).toInt()
            )
            loadingDialog?.setContentView(viewId)
            loadingDialog?.setCanceledOnTouchOutside(false)
            loadingDialog?.findViewById<TextView>(R.id.tv_sub_title)?.textSize = 16f
            val tvLeftBtn: TextView? = loadingDialog?.findViewById(R.id.tv_dialog_skip)
            val tvRightBtn: TextView? = loadingDialog?.findViewById(R.id.tv_dialog_retry)
            tvLeftBtn?.setOnClickListener {
                dismissDialog()
                navigateBack()
            }
            tvRightBtn?.setOnClickListener {
                dismissDialog()
                requestProductInfo()
            }
            loadingDialog?.setOnDismissCallback {
                dismissDialog()
                navigateBack()
            }
        }
        // The dialog is shown only while the activity is alive. If it is already showing, it is
        // dismissed first and then shown again.
        if (!isFinishing && !isDestroyed) {
            if (true == loadingDialog?.isShowing) {
                loadingDialog?.dismiss()
            }
            loadingDialog?.show()
        }
    }

    private fun navigateBack() {
        // Screens opened from "splash" or "aichat" navigate to the home or chat screen, and the
        // splash case forwards the original intent extras. Every other source simply finishes.
        when {
            openFrom == "splash" -> {
                Analytics.logEvent("Subscribe_activity_jump")
                val extras = intent.extras
                AppRouter.getInstance().build("/home/main").with(extras).run {
                    ARouterHelper.navigateOptional(this, this@VibeSubscribeActivity, true)
                }
            }
            openFrom == "aichat" -> {
                AppRouter.getInstance().build("/chat/chathome").run {
                    ARouterHelper.navigateOptional(this, this@VibeSubscribeActivity, true)
                }
            }
            else -> {
                finish()
            }
        }
    }

    /**
     * 1.如果没有连接网络, 直接提示并返回
     * 2.如果连接了网络，发起购买
     * 3.购买成功后更新会员状态、上报并返回
     */
    private fun startSubscribe() {
        // Without a network the purchase is never started; only the billing-unavailable toast
        // appears.
        if (!NetworkUtils.isNetworkConnected(this.applicationContext)) {
            ToastUtils.showToast(this.applicationContext, R.string.vidma_billing_unavailable)
            return
        }

        // The callback acts only when purchases is non-null. It then grants VIP, logs the success
        // events and leaves the screen.
        BillingBlockManager.getInstance().purchase(
            BillingBlockKey.KEY_SUBSCRIBE, currentProductId,
            this
        ) { result, purchases ->
                if (purchases != null) {
                    // 更新VIP状态
                    VipManager.setVip(true)
                    // 如果是去水印页面的订阅购买成功，同步更新去水印状态
                    if (openFrom == "AIfaceWatermark" || openFrom == "watermark_delete") {
                        KeyValueStore.getInstance().setRemoveWatermark(AppContextHolder.get(), false)
                    }
                    Analytics.logEvent("gx_in_purchase")
                    val params = mapOf("page" to getPageSource(), "product" to currentProductId)
                    Analytics.logEventWithParams("purchase_all_click_success", params)

                    // The same bundle carries the product id under both "type" and "product_id",
                    // next to the raw openFrom and the mapped page name.
                    BillingBlockManager.getInstance().trackPurchase(Bundle().apply {
                        putString("from", openFrom)
                        putString("type", currentProductId)
                        putString("source", getPageSource())
                        putString("product_id", currentProductId)
                    })
                    trackVipTemplateSuccess()
                    navigateBack()
                }
            }
        // Logged right after the purchase flow is started, whatever the outcome, so it counts
        // attempts rather than successes.
        val params = mapOf("page" to getPageSource(), "product" to currentProductId)
        Analytics.logEventWithParams("purchase_all_click", params)
    }

    override fun finish() {
        // Every exit that ends in finish releases the subscribe billing block after the activity
        // finishes.
        super.finish()
        BillingBlockManager.getInstance().release(BillingBlockKey.KEY_SUBSCRIBE)
    }

    /**
     * Back follows the same source-dependent route as the close buttons.
     */
    override fun onBackPressed() {
        navigateBack()
    }

    override fun onClick(view: View) {
        // ClickGuard can drop rapid repeated taps before any branch runs.
        if (!ClickGuard.isAllowed()) return
        when (view.id) {
            R.id.iv_close,R.id.iv_close_t1 -> {
                navigateBack()
            }
            R.id.layout_one_year -> {
                // Slot taps are ignored while the price-failure dialog is showing.
                if (true == loadingDialog?.isShowing){
                    return
                }
                selectMonthlyPlan()
            }

            // The upper price text and its container both select the upper slot.
            R.id.tv_one_month_price,R.id.layout_one_month -> {
                if (true == loadingDialog?.isShowing){
                    return
                }
                selectYearlyPlan()
            }


            R.id.tv_privacy -> {
                val text = getString(R.string.str_privacy_policy)
                val url = "https://res.apphost.example/aboutus/src/privacy.html"
                openWebPage(text, url)
            }

            R.id.tv_terms -> {
                val text = getString(R.string.str_term_of_us)
                val url = "https://res.apphost.example/aboutus/src/terms.html"
                openWebPage(text, url)
            }

            R.id.layout_subscribe -> {
                //do subscribe
                startSubscribe()
            }

            R.id.tv_restore -> restorePurchases()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content view must be set before initViews, because all the lazy view lookups depend
        // on it.
        setContentView(R.layout.vidma_activity_subscribe)
        // A missing extra becomes an empty string, which getPageSource passes through unchanged.
        openFrom = intent.getStringExtra("open_from") ?: ""
        initViews()
        // The screen-show event is logged after the views are built, using the mapped page source.
        val pageSource = getPageSource()
        Analytics.logEventWithParam("purchase_all_show", "page", pageSource)
        // 加载产品，加载失败处理仍放在主线程
        requestProductInfo()
        // 已有权限时设置用户标识
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The user id is set here only below API 26 when IdentityUtils.hasPermission is true.
            // Otherwise it can be set later from the permission result.
            if (IdentityUtils.hasPermission(this)) {
                setFirebaseUserId()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the player that initVideoView created through the view model.
        viewModel.releasePlayer()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only the source is updated, and a missing extra defaults to "main". The views are not
        // rebuilt and the prices are not requested again.
        openFrom = intent?.getStringExtra("open_from") ?: "main"
    }

    override fun onPause() {
        super.onPause()
        // The animation and video pause together here and resume together in onResume.
        lottieConfirm.pauseAnimation()
        viewModel.pausePlayer()
    }

    /**
     * 获取权限的回调
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results for request code 10 are handled, and the id is set only if every requested
        // permission was granted.
        if (requestCode == 10) {
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                setFirebaseUserId()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        lottieConfirm.resumeAnimation()
        viewModel.resumePlayer()
    }

    /**
     * The route path this screen is reported under.
     */
    override fun getPagePath(): String {
        return "/other/subscribe"
    }

}
