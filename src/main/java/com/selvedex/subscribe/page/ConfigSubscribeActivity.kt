/*
 * Shows a subscription offer page built from a SubscribeData config passed in the intent, with up
 * to two product options, an optional looping preview video and purchase, restore and legal-page
 * actions. onCreate reads the config into the SKU ids and media URLs, then builds the views, then
 * asks the billing block for prices, which are written into the option titles as they arrive. The
 * two-option selection lives in the product field, which the purchase call reads. Purchase,
 * restore and price loading all go through BillingBlockManager under KEY_SUBSCRIBE, which finish
 * releases on every close.
 */
package com.selvedex.subscribe.page

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.text.BidiFormatter
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.android.billingclient.api.Purchase
import com.android.library.common.billinglib.ProductInfo
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ui.PlayerView
import com.cydelor.base.FullscreenHelper
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.KeyValueStore
import com.cydelor.base.RouterHelper
import com.cydelor.base.billing.BillingBlockKey
import com.cydelor.base.dialog.PromotionDialogManager
import com.cydelor.base.manager.VipManager
import com.cydelor.base.util.navigateOptional
import com.cydelor.base.view.FailDialog
import com.selvedex.subscribe.R
import com.selvedex.subscribe.data.Sku
import com.selvedex.subscribe.data.SubscribeData
import kotlinx.coroutines.launch
import analytics.Analytics
import billing.BillingBlockManager
import category.CategoryUtils
import com.cydelor.common.utils.ClickGuard
import com.cydelor.common.utils.NetworkUtils
import toast.ToastUtils
import viewmodel.ConfigViewModel

class ConfigSubscribeActivity : BaseEditActivity(), View.OnClickListener {
  companion object {

    private const val URL_TERMS = "https://res.vendor.example/about/terms.html"
    private const val URL_POLICY = "https://res.vendor.example/about/privacy.html"
  }

  private lateinit var videoView: PlayerView
  private lateinit var videoPreview: ImageView

  private val viewModel: ConfigViewModel by viewModels()

  private lateinit var ivClose: ImageView

  private lateinit var contentViewStub: ViewStub
  private lateinit var layoutSubscribe: ConstraintLayout
  private lateinit var clGroupOne: ConstraintLayout
  private lateinit var tvTitleOne: TextView
  private lateinit var tvSubtitleOne: TextView
  private lateinit var clGroupTwo: ConstraintLayout
  private lateinit var tvTitleTwo: TextView
  private lateinit var tvSubtitleTwo: TextView
  private lateinit var lottieConfirm: LottieAnimationView

  /**
   * Stays empty only until onCreate, which sets it from the "open_from" extra or falls back to
   * "main"; getPageName maps it to the reported page name.
   */
  private var from: String = ""
  /**
   * The SKU id sent to purchase; initViews replaces this placeholder with skuIdOne, and each
   * option selection then overwrites it.
   */
  private var product: String = "default"
  /**
   * Created lazily by showDialog, so every read is guarded with isInitialized.
   */
  private lateinit var dialog: FailDialog

  private var subscribeData: SubscribeData? = null
  private var skuList: ArrayList<Sku>? = null

  private var videoUrl = ""
  private var imageUrl = ""
  private var group = ""

  /**
   * Both ids stay empty when the config has fewer SKUs; updateProductPrice then matches no price
   * to that option.
   */
  private var skuIdOne = ""
  private var skuIdTwo = ""

  override fun onCreate(savedInstanceState: Bundle?) {

    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_config_subscribe)

    // Read before the analytics call so getPageName already has the real source.
    from = intent?.getStringExtra("open_from") ?: "main"
    Analytics.logEventParam("purchase_all_show", "page", getPageName())

    // The order matters: initViews reads skuList and skuIdOne, which loadConfig fills, and prices
    // are requested only once the title views exist.
    initConfig()
    initViews()
    requestProductInfo()
  }

  override fun onDestroy() {
    super.onDestroy()

    // Player calls happen only when a video URL was configured, matching initVideoView, which
    // creates the player only in that case.
    if (hasVideo()) {
      viewModel.releasePlayer()
    }
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
  }

  override fun onPause() {
    super.onPause()

    // lottieConfirm is assigned in initViews during onCreate, so it is set before any pause or
    // resume.
    lottieConfirm.pauseAnimation()

    if (hasVideo()) {
      viewModel.pausePlayer()
    }
  }

  override fun onResume() {
    super.onResume()
    lottieConfirm.resumeAnimation()

    if (hasVideo()) {
      viewModel.resumePlayer()
    }
  }

  override fun finish() {
    super.finish()
    // Runs after every close path, including back presses and closes after purchase or restore,
    // since they all go through closePage.
    BillingBlockManager.getInstance().release(BillingBlockKey.KEY_SUBSCRIBE)
  }

  override fun onBackPressed() {
    closePage()
  }

  override fun onClick(v: View) {
    // Repeated taps inside the guard's window are dropped, so a double tap cannot start two
    // purchases or two restores.
    if (!ClickGuard.isAllowed()) {
      return
    }
    val id = v.id
    when {
      id == R.id.iv_subscribe_close -> {
        closePage()
      }

      // The title text has its own listener as well as the group container, so both targets select
      // option one.
      id == R.id.cl_sub_config_group_one || id == R.id.tv_sub_config_title_one -> {
        // Option changes are ignored while the load-failed dialog is on screen.
        if (::dialog.isInitialized && dialog.isShowing) {
          return
        }
        selectGroupOne()
      }

      id == R.id.cl_sub_config_group_two -> {
        if (::dialog.isInitialized && dialog.isShowing) {
          return
        }
        selectGroupTwo()
      }

      id == R.id.cl_sub_config_button -> {
        purchaseSubscribe()
      }

      id == R.id.tv_privacy_policy -> {
        val title = getString(R.string.str_privacy_policy)
        openWebPage(title, URL_POLICY)
      }

      id == R.id.tv_terms_of_use -> {
        val title = getString(R.string.str_term_of_us)
        openWebPage(title, URL_TERMS)
      }

      id == R.id.tv_restore -> {
        BillingBlockManager.getInstance().restorePurchases(BillingBlockKey.KEY_SUBSCRIBE) { purchaseInfoList ->
          val allPurchaseInfoList = purchaseInfoList ?: ArrayList()
          lifecycleScope.launch {
            var subscribe = false
            var removeWatermark = false

            if (allPurchaseInfoList.isNotEmpty()) {
              for (purchaseInfo in allPurchaseInfoList) {
                // Only fully purchased entries count; pending or other states are skipped.
                val isPurchase = purchaseInfo.purchase?.purchaseState == Purchase.PurchaseState.PURCHASED
                if (isPurchase) {
                  //先检查是否开通了去水印
                  if (FullscreenHelper.isVariantE()) {
                    // Each flag is only ever raised, never cleared, so the order of entries in the
                    // list does not matter.
                    if (!removeWatermark) {
                      removeWatermark =
                        (purchaseInfo.productId == "remove_watermark_year"
                            || purchaseInfo.productId == "remove_watermark")
                    }
                    if (!subscribe) {
                      subscribe =
                        (purchaseInfo.productId != "remove_watermark_year"
                            && purchaseInfo.productId != "remove_watermark")
                    }
                  } else {
                    subscribe = true
                  }
                }
              }
            }
            //先记录去水印
            if (removeWatermark) {
              KeyValueStore.getInstance().saveWatermarkRemoved(applicationContext, subscribe)
            }
            // Runs even when nothing was found, so the VIP state is set to false after an empty
            // restore.
            VipManager.setVip(subscribe)
            if (subscribe || removeWatermark) {
              ToastUtils.showTextToast(
                applicationContext,
                applicationContext.getString(R.string.str_restore_success)
              )
              closePage()
            } else {
              ToastUtils.showTextToast(
                applicationContext,
                applicationContext.getString(R.string.str_restore_empty)
              )
            }
          }
        }
      }
    }
  }

  private fun purchaseSubscribe() {
    // Checked before opening the billing flow, so an offline tap only shows a toast and logs no
    // click events.
    if (!NetworkUtils.isNetworkAvailable(this.applicationContext)) {
      ToastUtils.showToast(this.applicationContext, R.string.str_network_error)
      return
    }

    BillingBlockManager.getInstance().purchase(  // 2) 拉起购买界面
      BillingBlockKey.KEY_SUBSCRIBE,   // 计费模块
      product,     // 待购买的商品Id
      this  // 当前Activity上下文
    ) { isSuccess, purchaseInfo ->  // 3) 处理支付结果相应
      if (isSuccess && purchaseInfo?.purchase?.purchaseState == Purchase.PurchaseState.PURCHASED) {
        VipManager.setVip(true)  // 设置VIP状态
        Analytics.logEvent("gx_in_purchase")  // 上报购买成功状态
        Analytics.logEventParams(
          "purchase_all_click_success", mapOf(
            "page" to getPageName(),
            "product" to product
          )
        )
        BillingBlockManager.getInstance().trackPurchase(  // 上报购买成功数据
          bundleOf(
            "from" to from,
            "type" to product,
            "source" to getPageName(),
            "product_id" to product
          )
        )
        Analytics.logEventParam("purchase_config_success", "group", group)
        closePage()
      }
    }

    // These click events are logged as soon as the flow is started, whatever its result.
    Analytics.logEventParams(
      "purchase_all_click", mapOf(
        "page" to getPageName(),
        "product" to product
      )
    )
    Analytics.logEventParam("purchase_config_click", "group", group)
  }

  private fun closePage() {
    finish()
  }

  private fun loadConfig() {
    // A missing or wrong-typed extra leaves subscribeData null, so skuList, URLs and SKU ids keep
    // their empty defaults.
    subscribeData = (intent.getSerializableExtra("subscribe_page_config") as? SubscribeData)
    group = intent.getStringExtra("subscribe_page_group_type") ?: ""
    subscribeData?.run {
      skuList = subscribeSkuList
      this@ConfigSubscribeActivity.videoUrl = "$videoUrl"
      this@ConfigSubscribeActivity.imageUrl = "$imageUrl"
    }
    // With an empty list both ids stay empty; with one SKU only skuIdOne is set.
    skuList?.run {
      if (isNotEmpty()) {
        skuIdOne = "${get(0).skuId}"
        if (hasSecondSku()) {
          skuIdTwo = "${get(1).skuId}"
        }
      }
    }
    Analytics.logEventParam("purchase_config_show", "group", group)
  }

  private fun getPageName(): String {
    // Maps the entry source to a reported page name, e.g. "splash" gives "welcome" and both
    // watermark sources give "watermark"; any unlisted value is reported unchanged.
    return when (from) {
      "main" -> {
        "secpage_banner"
      }

      "splash" -> {
        "welcome"
      }

      "AIface_Loading" -> {
        "AIface_Loading"
      }

      "preview" -> {
        "secpage_icon"
      }

      "banner" -> {
        "setting"
      }

      "secpage_vip_template" -> {
        "secpage_vip_template"
      }

      "watermark_delete" -> {
        "watermark"
      }

      "AIfaceWatermark" -> {
        "watermark"
      }

      "save" -> {
        "save"
      }

      else -> {
        from
      }
    }
  }

  private fun initConfig() {
    loadConfig()
  }

  private fun refreshSelectedGroup() {
    // The first SKU's isDefault flag picks the starting option, and a missing list or first item
    // falls back to option one. Only the chosen option's title gets the selected text size.
    if (isDefaultSku()) {
      selectGroupOne()
      applyTitleSize(tvTitleOne)
    } else {
      selectGroupTwo()
      applyTitleSize(tvTitleTwo)
    }
  }

  private fun initVideoView() {
    videoView = findViewById(R.id.video_subscribe)
    videoPreview = findViewById(R.id.iv_video_preview)
    // The still image is loaded whether or not there is a video, so it stands as a placeholder
    // and, without a video, stays as the only media.
    Glide.with(this)
      .load(imageUrl)
      .placeholder(R.drawable.subscribe_video_placeholder)
      .error(R.drawable.subscribe_video_placeholder)
      .into(videoPreview)

    if (hasVideo()) {
      viewModel.initPlayer()
      videoView.setPlayer(viewModel.playerHolder?.getExoPlayer())
      viewModel.loadVideo(videoUrl, false)
      // The preview is hidden only once the player reports ready; it is never shown again here.
      viewModel.isVideoReady.observe(this) {
        if (it == true) {
          videoPreview.visibility = View.GONE
        }
      }
    }
  }

  private fun initViews() {

    val mTopSpace: View = findViewById(R.id.view_top_space)
    // The spacer is resized when no status-bar height is cached, or when the cached one differs
    // from the current notch-aware height; when they match, the layout's own height is kept.
    CategoryUtils.statusBarHeightCache?.let {
      if (getStatusBarHeightNotch() != it) {
        mTopSpace.layoutParams.height = getStatusBarHeightNotch()
      }
    } ?: run {
      mTopSpace.layoutParams.height = getStatusBarHeightNotch()
    }

    initVideoView()

    // Sets a starting product in case no option is selected later; refreshSelectedGroup below sets
    // it again.
    product = skuIdOne

    contentViewStub = findViewById(R.id.vs_sub_config_content)
    // Inflating the stub first puts its layout into the hierarchy; the group, title and button
    // lookups come after it.
    contentViewStub.inflate()

    clGroupOne = findViewById(R.id.cl_sub_config_group_one)
    tvTitleOne = findViewById(R.id.tv_sub_config_title_one)
    tvSubtitleOne = findViewById(R.id.tv_sub_config_subtitle_one)
    clGroupTwo = findViewById(R.id.cl_sub_config_group_two)
    tvTitleTwo = findViewById(R.id.tv_sub_config_title_two)
    tvSubtitleTwo = findViewById(R.id.tv_sub_config_subtitle_two)
    layoutSubscribe = findViewById(R.id.cl_sub_config_button)
    lottieConfirm = findViewById(R.id.lottie_sub_config_confirm)

    ivClose = findViewById(R.id.iv_subscribe_close)
    findViewById<View>(R.id.tv_sub_config_title_one).setOnClickListener(this)
    ivClose.setOnClickListener(this)
    clGroupOne.setOnClickListener(this)
    clGroupTwo.setOnClickListener(this)
    layoutSubscribe.setOnClickListener(this)

    findViewById<View>(R.id.tv_restore).setOnClickListener(this)
    findViewById<View>(R.id.tv_terms_of_use).setOnClickListener(this)
    findViewById<View>(R.id.tv_privacy_policy).setOnClickListener(this)

    PromotionDialogManager.getInstance().show(this, null)
    skuList?.run {
      if (isNotEmpty()) {
        tvTitleOne.text = get(0).mainTitle
        if (get(0).subtitle.isNullOrEmpty()) {
          tvSubtitleOne.visibility = View.GONE
        } else {
          tvSubtitleOne.text = get(0).subtitle
        }
        // A single SKU hides option two entirely; with two or more, only the first two are shown.
        if (hasSingleSku()) {
          clGroupTwo.visibility = View.GONE
        } else if (hasSecondSku()) {
          tvTitleTwo.text = get(1).mainTitle
          if (get(1).subtitle.isNullOrEmpty()) {
            tvSubtitleTwo.visibility = View.GONE
          } else {
            tvSubtitleTwo.text = get(1).subtitle
          }
        }
      }
    }
    // Runs last, after the titles are filled, so the selected option and product match the
    // config's default flag.
    refreshSelectedGroup()
  }

  private fun isDefaultSku(): Boolean {
    // Null list or empty list both count as default, which selects option one.
    return skuList?.getOrNull(0)?.isDefault ?: true
  }

  private fun hasSecondSku(): Boolean {
    return skuList?.size!! >= 2
  }

  private fun hasSingleSku(): Boolean {
    return skuList?.size == 1
  }

  private fun hasVideo(): Boolean {
    return videoUrl.isNotEmpty()
  }

  private fun openWebPage(title: String, targetUrl: String) {
    RouterHelper.getInstance().build("/other/web")
      .withString("text", title)
      .withString("http", targetUrl)
      .navigateOptional(this)
  }

  private fun requestProductInfo() {
    BillingBlockManager.getInstance()
      .loadProductInfo(  // 1) 计费模块初始化
        BillingBlockKey.KEY_SUBSCRIBE, // 计费模块Name
        applicationContext,
        {  // 初始化完成的回调
          // Prices come back on the billing callback and are handed to lifecycleScope, so the view
          // update runs in a coroutine tied to this activity.
          BillingBlockManager.getInstance().queryProductInfo(  // 查询指定计费模块的价格数据
            BillingBlockKey.KEY_SUBSCRIBE, // 计费模块Name
          ) { priceList -> lifecycleScope.launch { updateProductPrice(priceList) } }  // 价格回调处理
        },
        {  // 初始化失败的回调
          // The failure callback is skipped once the activity is gone, then hops to the UI thread
          // for the toast and dialog.
          if (!isActivityDestroyed()) {
            Log.d("ProductPrice", "updateProductPrice:query  Failed")
            runOnUiThread {
              ToastUtils.showToast(
                applicationContext,
                R.string.str_network_error
              )
              showDialog()
            }
          }
        }
      )
  }

  private fun selectGroupOne() {
    // Selection is shown through isSelected on the containers; the bold title depends on the
    // variant check and the other option is always reset to plain.
    product = skuIdOne
    clGroupOne.isSelected = true
    tvTitleOne.typeface = if (FullscreenHelper.isVariantD()) {
      Typeface.DEFAULT
    } else {
      Typeface.DEFAULT_BOLD
    }
    clGroupTwo.isSelected = false
    tvTitleTwo.typeface = Typeface.DEFAULT
  }

  private fun selectGroupTwo() {
    product = skuIdTwo
    clGroupOne.isSelected = false
    tvTitleOne.typeface = Typeface.DEFAULT
    clGroupTwo.isSelected = true
    tvTitleTwo.typeface = if (FullscreenHelper.isVariantD()) {
      Typeface.DEFAULT
    } else {
      Typeface.DEFAULT_BOLD
    }
  }

  private fun applyTitleSize(tv: TextView) {
    // Uses a pixel dimension and sets it as raw pixels so the size is not scaled a second time.
    tv.setTextSize(
      TypedValue.COMPLEX_UNIT_PX,
      resources.getDimensionPixelSize(
        R.dimen.sub_config_title_selected_size
      ).toFloat()
    )
  }

  private fun showDialog() {
    // Built once and reused; the retry button calls requestProductInfo again, which can reopen
    // this same dialog on another failure.
    if (!::dialog.isInitialized) {
      dialog = FailDialog(
        this,
        resources.getDimension(R.dimen.dialog_fail_width)
          .toInt(),
        resources.getDimension(R.dimen.dialog_fail_height)
          .toInt()
      ).apply {
        setContentView(R.layout.dialog_load_failed)
        setCanceledOnTouchOutside(true)
        findViewById<TextView>(R.id.tv_sub_title)
          .setTextSize(16f)
        findViewById<TextView>(R.id.tv_dialog_skip)
          .setOnClickListener {
            dismissDialog()
            closePage()
          }
        findViewById<TextView>(R.id.tv_dialog_retry)
          .setOnClickListener {
            dismissDialog()
            requestProductInfo()
          }
      }

    }
    // Showing a dialog on a finishing or destroyed activity is avoided; if already visible, it is
    // dismissed and shown again.
    if (!isFinishing && !isDestroyed) {
      if (dialog.isShowing) {
        dialog.dismiss()
      }
      dialog.show()

    }
  }


  private fun dismissDialog() {
    if (::dialog.isInitialized) {
      dialog.dismiss()
    }
  }

  // 查询某些商品价格的回调，付费页面在拉取该数据后更新价格数据显示
  private fun updateProductPrice(priceList: List<ProductInfo>?) {
    Log.d("ProductPrice", "updateProductPrice:$priceList")
    // A null or empty price list is treated like a failed load: it logs IAP_price_error, then
    // shows the toast and the retry dialog.
    if (priceList.isNullOrEmpty()) {
      if (isActivityDestroyed()) {
        return
      }
      Analytics.logEvent("IAP_price_error")
      runOnUiThread {
        ToastUtils.showToast(
          applicationContext, R.string.str_network_error
        )
        showDialog()
      }
    } else {
      val bidiFormatter = BidiFormatter.getInstance()
      for (price in priceList) {
        val productId = price.productId
        // Wrapping keeps a price such as "$9.99" in one direction when inserted into text in
        // another.
        val priceText: String = bidiFormatter.unicodeWrap(price.price)  // 对价格字符串做双向文本包装
        if (productId == skuIdOne) {
          // The configured title serves as a format string, e.g. a title "%s / year" with price
          // "$9.99" becomes "$9.99 / year". Once formatted, a later call finds no specifier and
          // leaves the text as is.
          tvTitleOne.text = String.format(tvTitleOne.text.toString(), priceText)
        } else if (productId == skuIdTwo) {
          tvTitleTwo.text = String.format(tvTitleTwo.text.toString(), priceText)
        }
      }
    }
  }
}
