/*
 * Shows a promotion page for a template group passed in the intent: onCreate resolves the group,
 * then requestPromotionDetails downloads its image bundle through BeatPromotionPicDownload behind
 * a loading dialog. On success the page loads four images from the extracted folder and builds a
 * PromotionAdapter; after three non-empty layout changes on the image views, the two-column grid
 * is attached and the bottom and social views are revealed. An item click may first show an
 * interstitial ad, with pendingAction holding the navigation to run afterwards. A dislike event
 * re-filters the list, and onDestroy removes the observer, dismisses the dialog and cancels the
 * scope.
 */
package com.cydelor.home.promotion

import android.app.Dialog
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.jeremyliao.liveeventbus.LiveEventBus
import com.cydelor.base.AppConfigCache
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.CountryCodeStore
import com.cydelor.base.RouterHelper
import com.cydelor.store.extension.model.TemplateGroup
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.manager.TemplateListManager
import com.cydelor.base.util.UrlNavigator
import com.cydelor.base.util.navigateWithTransition
import com.cydelor.base.view.DialogHelper
import com.cydelor.base.view.banner.BannerDataManager
import com.cydelor.common.utils.ClickGuard
import com.cydelor.common.utils.Logger2
import picture.editor.pictureeditor.pics.fx.R

import category.CategoryUtils
import analytics.Analytics
import ads.AdListener2
import ads.AdManager
import immersion.ImmersionCallback
import databinding.HomeActivityPromotionBinding
import imageloader.ImageLoader

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 节奏卡点的包装页
 */
class BeatSalesPromotionActivity : BaseEditActivity(), View.OnClickListener, ImmersionCallback {
    /**
     * Runs on the main dispatcher; download callbacks relaunch here so view changes happen on the
     * main thread, and onDestroy cancels it.
     */
    private val scope: CoroutineScope = MainScope()
    /**
     * Null when the intent carries no group; requestPromotionDetails then shows the error layout
     * instead of downloading.
     */
    private var templateGroup: TemplateGroup? = null
    private lateinit var binding: HomeActivityPromotionBinding
    private var adapter: PromotionAdapter? = null
    private var loadingDialog: Dialog? = null
    private var picDownload: BeatPromotionPicDownload? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var networkErrorLayout: View
    private lateinit var promotionLayout: View
    /**
     * Kept so onDestroy can remove this same instance, because observeForever is not tied to the
     * activity lifecycle.
     */
    private var dislikeObserver: Observer<String>? = null
    /**
     * Navigation waiting for an ad to finish; each item click overwrites it, and adListener runs
     * whatever is stored.
     */
    private var pendingAction: Runnable? = null

    /**
     * Added to the top, bottom and social image views by loadImageInto, so their layout passes
     * drive pendingLayoutCount.
     */
    private val layoutChangeListener = View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        // View layout changed
        onRootLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
    }

    private fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
    }

    /**
     * Each layout change with non-zero width or height decrements this, whichever view fires it:
     * 3, 2, 1, then 0 triggers setupRecyclerView.
     */
    private var pendingLayoutCount = 3

    /**
     * Closing and failing both run the pending action, so the user still reaches the detail page
     * when the ad does not complete.
     */
    private val adListener: AdListener2 = object : AdListener2 {
        override fun onAdClosed() {
            pendingAction?.run()
        }

        override fun onAdClicked() {
        }

        override fun onAdFailed() {
            pendingAction?.run()
        }

        override fun onAdShown() {
            Analytics.onEvent("ad_template_preview_int_show")
            Analytics.flush()
        }
    }

    override fun fullscreenDefaultShowState() {
        fullscreenImplyHideState()
    }

    private fun registerDislikeObserver() {
        dislikeObserver = Observer { handleDislikeRefresh(it) }
        LiveEventBus.get<String>("event_refresh_dislike").observeForever(dislikeObserver!!)
    }

    /**
     * The event payload is not used; the current items are refiltered, and an empty result closes
     * the page because nothing is left to show.
     */
    private fun handleDislikeRefresh(it: String) {
        adapter?.takeIf { promotionAdapter -> promotionAdapter.items != null }?.let { promotionAdapter ->
            promotionAdapter.items = TemplateListManager.filterList(promotionAdapter.items, 2, true)
            if (promotionAdapter.items!!.isEmpty()) {
                finish()
            }
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Runs once, from onRootLayoutChange; attachTo gives the adapter the RecyclerView it now
     * belongs to.
     */
    private fun setupRecyclerView() {
        // 初始化RecyclerView
        recyclerView.apply {
            layoutManager = GridLayoutManager(context, 2)
            adapter = this@BeatSalesPromotionActivity.adapter
            this@BeatSalesPromotionActivity.adapter?.attachTo(this)
            // 计算间距 span
            addItemDecoration(GridSpacingItemDecoration(this))
            // Posting defers the reveal until after this message, so the grid is attached before
            // the animation starts; if mHandler is null, the reveal never runs.
            mHandler?.post {
                revealPromotionViews()
            }
        }
    }

    /**
     * The bottom and social views become visible here, together with the adapter's animation.
     */
    private fun revealPromotionViews() {
        findViewById<View>(R.id.bottom).visibility = View.VISIBLE
        findViewById<View>(R.id.social).visibility = View.VISIBLE
        adapter?.playAnimation()
    }

    private fun adjustStatusBarHeight() {
        // 状态栏高度与默认值不同时，用实际高度设置占位视图
        if (statusBarHeightNotch != CategoryUtils.defaultStatusBarHeight) {
            binding.viewStatus.layoutParams.height = statusBarHeightNotch
        }
    }

    override fun getRoutePath(): String {
        return "/home/promotion"
    }

    //RecyclerView的item之间Divider
    private class GridSpacingItemDecoration internal constructor(view: RecyclerView) : RecyclerView.ItemDecoration() {
        /**
         * The dimension in pixels, truncated to an Int.
         */
        private val spacing: Int = view.resources.getDimension(R.dimen.promotion_item_spacing).toInt()

        /**
         * With spacing 8, the left column gets right 8 and the right column left 8, so the gap
         * between columns is 16 and both outer edges stay at 0.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val gridLayoutManager = view.layoutParams as GridLayoutManager.LayoutParams
            // 每行第1个只设右间距，其余只设左间距
            if (gridLayoutManager.spanIndex == 0) {
                outRect.left = 0
                outRect.right = spacing
            } else {
                outRect.left = spacing
                outRect.right = 0
            }
        }
    }

    private fun onRootLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Passes with zero width and zero height are ignored; one positive dimension is enough to
        // count.
        if (right - left > 0 || bottom - top > 0) {
            pendingLayoutCount--
            if (pendingLayoutCount <= 0 && !isActivityDestroyed) {
                pendingLayoutCount = Int.MAX_VALUE //MAX Val, 不触发后续逻辑
                setupRecyclerView()
            }
        }
    }

    /**
     * The listener is added before the load starts, so the layout caused by the loaded bitmap is
     * counted.
     */
    private fun loadImageInto(file: File, view: ImageView) {
        view.addOnLayoutChangeListener(layoutChangeListener)
        ImageLoader.with(this).asBitmap().load(file).into(view)
    }

    /**
     * Expects the extracted folder to hold these four fixed file names; a missing file simply
     * leaves its view without an image.
     */
    private fun loadPromotionImages(path: String) {
        val topPath = File(path, "top.png")
        val centerPath = File(path, "center.png")
        val bottomPath = File(path, "bottom.png")
        val socialPath = File(path, "social.png")

        // 顶部图片
        val topImageView = findViewById<ImageView>(R.id.top)

        loadImageInto(topPath, topImageView)

        // 中部背景
        ImageLoader.with(this).asDrawable().load(centerPath).into(object : CustomTarget<Drawable>() {
            // Nothing to release; the background set earlier stays in place.
            override fun onLoadCleared(placeholder: Drawable?) {}
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                recyclerView.background = resource
            }
        })
        // 底部图片
        val bottomImageView = findViewById<ImageView>(R.id.bottom)

        loadImageInto(bottomPath, bottomImageView)

        // 关注
        val followImageView = findViewById<ImageView>(R.id.social)
        loadImageInto(socialPath, followImageView)
    }

    private fun showNetworkErrorLayout() {
        networkErrorLayout.visibility = View.VISIBLE
        promotionLayout.visibility = View.GONE
    }

    private fun showPromotionLayout(path: String) {
        networkErrorLayout.visibility = View.GONE
        promotionLayout.visibility = View.VISIBLE

        loadPromotionImages(path)

        // A new adapter is created on each successful download; setupRecyclerView later attaches
        // whichever adapter is current.
        adapter = PromotionAdapter(object : PromotionAdapter.OnItemClickListener {
            override val isActivityDestroyed: Boolean
                get() = this@BeatSalesPromotionActivity.isDestroyed

            override fun onItemClick(position: Int, item: TemplateItem) {
                Analytics.onEventWithParam("activity_banner_template_click", "template", item.resId.toString())
                // Stored before the branch so the ad callbacks can run it later.
                pendingAction = Runnable { openDetail(position) }
                // VIP users skip the ad; other users see it only if the slot is ready, otherwise
                // they navigate at once.
                if (AppConfigCache.isVip(false)) {
                    pendingAction?.run()
                } else {
                    if (AdManager.isAdReady("13")) {
                        AdManager.showAd("13", adListener)
                    } else {
                        pendingAction?.run()
                    }
                }
            }

            private fun openDetail(position: Int) {
                // Hands the detail page a copy of the current items and the clicked position; null
                // items become an empty list.
                TemplateListManager.prepareTransfer(ArrayList(this@BeatSalesPromotionActivity.adapter?.items.orEmpty()), position)
                RouterHelper.getInstance().build("/home/detail")
                    .withInt("detail_height", findViewById<View>(R.id.tv_follow_douyin).height)
                    .withString("key_mv_from", "from_promotion")
                    .navigateWithTransition(this@BeatSalesPromotionActivity, 100)
            }
        })

        // Stays null if the group has no resourceList.
        adapter?.items = templateGroup?.resourceList
        adapter?.setImagePath(path)
    }

    /**
     * Also the retry path from tv_follow; shopImgUrl must be non-null or the !! throws.
     */
    private fun requestPromotionDetails() {
        if (templateGroup == null) {
            networkErrorLayout.visibility = View.VISIBLE
            promotionLayout.visibility = View.GONE
            return
        }

        showLoading()

        // Each call builds a new downloader bound to the activity scope, so cancelling the scope
        // stops pending callbacks.
        picDownload = BeatPromotionPicDownload(this.scope)
        val group = this.templateGroup!!
        Logger2.i(TAG, "id = ${group.id}   zipUrl = ${group.shopImgUrl}")
        picDownload?.startDownLoad(
            this,
            promotionId = group.id.toString(),
            zipUrl = group.shopImgUrl!!,
            listener = object : BeatPromotionPicDownload.Listener {
                override fun onSuccess(path: String) {
                    scope.launch {
                        dismissLoadingDialog()
                        showPromotionLayout(path)
                    }
                }

                override fun onFailure() {
                    scope.launch {
                        dismissLoadingDialog()
                        showNetworkErrorLayout()
                    }
                }
            })
    }

    /**
     * Created lazily and reused across retries.
     */
    private fun showLoading() {
        if (loadingDialog == null) {
            loadingDialog = DialogHelper.createLoadingDialog(this)
        }
        loadingDialog?.show()
    }

    override fun onClick(v: View?) {
        if (v == null) return
        // Drops clicks that ClickGuard rejects as too soon after a previous one.
        if (!ClickGuard.canClick()) {
            return
        }
        val viewId = v.id
        if (viewId == R.id.back) {
            finish()
        } else if (viewId == R.id.tv_follow) {
            requestPromotionDetails()
        } else if (viewId == R.id.social) {
            //点击关注跳转主页
            val userUrl = AppConfigCache.tiktokLink
            val countryCodeStore = CountryCodeStore.getInstance(this@BeatSalesPromotionActivity)
            // 按国家码区分
            if ("IN".equals(countryCodeStore?.getCountryCode(), ignoreCase = true)) {
                val ttDefaultUrl = "snssdk1233://user/profile/1234567890123456789"
                UrlNavigator.open(this, ttDefaultUrl)
            } else {
                val aweUrl = "snssdk1233://user/profile/1234567890123456789"
                // Uses the configured link when it is not empty; if it cannot be opened, the
                // callback falls back to aweUrl.
                val defaultUrl = if (TextUtils.isEmpty(userUrl)) aweUrl else userUrl
                UrlNavigator.openWithCallback(this, defaultUrl) { isOpen ->
                    if (!isOpen) {
                        UrlNavigator.openFallback(this, aweUrl)
                    }
                }
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        binding = HomeActivityPromotionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Set on creation and cleared in onDestroy, so it stays true only while this page exists.
        AppConfigCache.setInPromotionPage(true)

        templateGroup = intent.getParcelableExtra(EXTRA_KEY_PROMOTION)
        // Re-resolved through BannerDataManager; with no group, bannerId becomes the string
        // "null".
        templateGroup = if (templateGroup != null) BannerDataManager.resolveTemplateGroup(templateGroup!!) else null
        val bannerId = templateGroup?.id.toString()
        Analytics.onEventWithParam("activity_banner_show", "bannerID", bannerId)
        recyclerView = binding.promotionTemplates

        // 沉浸式UI
        adjustStatusBarHeight()

        // 设置点击监听
        findViewById<View>(R.id.back).setOnClickListener(this)
        findViewById<View>(R.id.tv_follow).setOnClickListener(this)
        findViewById<View>(R.id.social).setOnClickListener(this)

        networkErrorLayout = findViewById(R.id.network_error_layout)
        promotionLayout = findViewById(R.id.promotion)

        // The download starts before the dislike observer is registered.
        requestPromotionDetails()
        registerDislikeObserver()
    }

    override fun onDestroy() {
        super.onDestroy()
        dislikeObserver?.let {
            LiveEventBus.get<String>("event_refresh_dislike").removeObserver(it)
        }
        AppConfigCache.setInPromotionPage(false)
        dismissLoadingDialog()
        // Cancelled last, so callbacks that would launch after destruction never run.
        scope.cancel()
    }

    companion object {
        private const val TAG = "SalesPromotionActivity"

        private const val EXTRA_KEY_PROMOTION = "intent_extra_key_promotion"
    }
}
