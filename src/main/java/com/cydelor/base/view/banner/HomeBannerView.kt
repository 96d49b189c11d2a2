/*
 * Shows the home screen's image carousel, picks cached or server data to fill it, and turns a tap
 * on a slide into in-app navigation, optionally after an ad. loadData chooses the source, and both
 * load paths end in either showErrorState, which hides the view and calls ReqCallBack.onFail, or
 * bindBanners, which filters, shows and tracks the list and then calls onSuccess. The page
 * listener and the adapter hooks share one image lifecycle: onBindView only stores a URL tag,
 * attach loads it with Glide and starts the drawable animation, and detach or recycle stops and
 * clears it. The lifecycle methods run only if a host registers this view as an observer, and they
 * pause, resume or destroy auto-looping.
 */
package com.cydelor.base.view.banner

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.jeremyliao.liveeventbus.LiveEventBus
import com.cydelor.base.AppConfigCache
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.Drawables
import com.cydelor.base.Ids
import com.cydelor.base.LayoutIds
import com.cydelor.base.RouterHelper
import com.cydelor.base.getCountry2
import com.cydelor.base.album.AlbumBannerData
import com.cydelor.base.bean.BannerItem
import com.cydelor.base.component.ComponentAutoEffectJob
import com.cydelor.base.engine.ImageEngine
import com.cydelor.base.manager.AutoEffectNavigator
import com.cydelor.base.manager.TemplateListManager
import com.cydelor.base.util.VibeBitmapServerUtil
import com.cydelor.base.util.navigateOptional
import com.cydelor.base.util.startDrawableAnimation
import com.cydelor.base.util.stopDrawableAnimation
import com.cydelor.base.view.aiface.AiFaceState
import com.cydelor.base.view.aiface.FaceDialogManager
import com.cydelor.base.view.aitask.DialogType
import com.cydelor.base.view.aitask.TaskStateAlterDialog
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.DensityUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.PreferenceUtils
import com.cydelor.mediabridgelib.util.CommonUtil
import analytics.Analytics
import app.ads.AdEvents
import ads.AdListener2
import ads.AdManager
import banneradapter.BaseBannerAdapter
import bannerholder.ImageHolder
import indicator.DotIndicator
import listener.OnBannerListener
import listener.OnPageChangeListener

/**
 * 首页Banner
 */
@Suppress("UNUSED_PARAMETER")
class HomeBannerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : RelativeLayout(context, attrs, defStyleAttr), OnBannerListener<BannerItem>, LifecycleObserver {

    /**
     * Created in initView, which runs from init, so it is set before any other method can use it.
     */
    private lateinit var adapter: BannerAdapter
    private var bannerView: Banner<BannerItem, BannerAdapter>? = null
    /**
     * The deferred routing for the last ad-gated tap; the ad listener runs it when the ad closes
     * or fails to show.
     */
    private var pendingClick: Runnable? = null
    var reqCallBack: ReqCallBack? = null
    /**
     * Defaults to expanded; while false, page changes send no show event.
     */
    private var appBarisExpand: Boolean = true

    interface ReqCallBack {
        fun onFail()
        fun onSuccess()
    }

    private val pageListener = object : OnPageChangeListener {
        override fun onPageSelected(position: Int) {
            // Show events are sent only for pages selected while the app bar is expanded.
            if (appBarisExpand) {
                trackBannerShow(position)
            }
        }

        override fun onPageScrollStateChanged(state: Int) {}

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        // Frees the image of a recycled holder: the animation is stopped and the Glide request
        // cleared, so the view does not keep a stale load.
        override fun onViewRecycled(holder: RecyclerView.ViewHolder?) {
            if (holder is ImageHolder) {
                Logger2.log(TAG, "hb::recycler case position：${holder.adapterPosition}")
                val delIv = holder.imageView
                delIv.stopDrawableAnimation()
                Glide.with(context).clear(holder.imageView)
            }
        }
    }

    init {
        LayoutInflater.from(context).inflate(LayoutIds.viewHomeBanner, this)
        hideBanner()
        initView()
    }

    /**
     * Notifies the callback before hiding, so the caller learns of the failure even though the
     * view becomes GONE.
     */
    private fun showErrorState(errorMsg: String) {
        val errCall = reqCallBack
        if (errCall != null) {
            errCall.onFail()
        }
        Logger2.log(TAG, "hb::errorMsg:$errorMsg")
        hideBanner()
    }

    fun onRecycle() {
    }

    fun setAppBarisExpand(expand: Boolean) {
        appBarisExpand = expand
    }

    /**
     * If the adapter list is non-null and empty, nothing changes. If it is null, the size passes
     * as 0, which hides the view, and null is handed to setBannerData.
     */
    fun refreshBanner() {
        val list = adapter.getItemList()
        if (list != null && list.isEmpty()) {
            return
        }
        updateIndicatorVisibility(list?.size ?: 0)
        bannerView?.setBannerData(list)
    }

    private fun hideBanner() {
        visibility = GONE
        bannerView?.stopLoop()
    }

    private fun initView() {
        adapter = BannerAdapter()
        bannerView = findViewById(Ids.bannerContainer)
        Logger2.log(TAG, "hb::initView,bannerContainer:$bannerView")

        bannerView?.apply {
            addOnPageChangeListener(pageListener)
            setIndicator(DotIndicator(context))
        }
    }

    private fun routeBannerClick(item: BannerItem) {
        val destinationUrl = item.destinationUrl
        val useinGrowth = item.data.isUseinGrowth
        Logger2.log(TAG, "judgeRouter: $destinationUrl")
        Logger2.log(TAG, "isUseinGrowth: $useinGrowth")
        // The type is "diversion" when isUseinGrowth is set and "activity" otherwise; the country
        // falls back to an empty string.
        val params = HashMap<String, String>(3)
        params["type"] = if (useinGrowth) "diversion" else "activity"
        params["country"] = context.getCountry2() ?: ""
        params["scm"] = item.scm
        Analytics.logEventParams("main_banner_click", params)
        when (destinationUrl) {
            "/home/promotion" -> {
                // A promotion without groups is ignored. Otherwise only the first group is passed
                // on to the promotion page.
                if (item.data?.groupList.isNullOrEmpty()) {
                    return
                }
                RouterHelper.getInstance().build("/home/promotion")
                    .withExtra(
                        "intent_extra_key_promotion",
                        item.data?.groupList?.get(0)
                    )
                    .navigateOptional(context as Activity)
                return
            }
            "/gallery/gallery" -> {
                // With no template, nothing opens, but the click event above has already been
                // logged.
                val template = item.data.template
                if (template != null) {
                    RouterHelper.getInstance().build("/gallery/gallery")
                        .withExtra(
                            "key_banner_single_data", AlbumBannerData(
                                template,
                                item.data.combineType,
                                item.data.aiType.toString(),
                                item.data.secondDestinationUrl
                            )
                        )
                        .navigateOptional(context as Activity)
                }
                return
            }
            "/other/filmorago" -> {
                // This route opens no page; for growth items it only logs the event and posts a
                // message on the bus.
                if (useinGrowth){
                    Analytics.logEventParam("diversion_click","from","main_banner")
                    LiveEventBus.get<String>("home_list_to_filmora_diversion").post("toFilmora")
                }
                return
            }
        }
        // Destinations without a special case go here: https URLs open the in-app web page, and
        // any other string is used as a router path.
        if (item.destinationUrl!!.startsWith("https")) {
            RouterHelper.getInstance().build("/other/web")
                .withString("http", item.destinationUrl)
                .withString("from", "banner")
                .navigateOptional(context as Activity)
            Analytics.logEvent("gamebanner_mian_click")
        } else {
            RouterHelper.getInstance().build(destinationUrl).navigation()
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun onDestroy() {
        Logger2.log(TAG, "hb::onDestroy")
        bannerView?.destroy()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private fun onPause() {
        Logger2.log(TAG, "hb::onPause")
        bannerView?.stopLoop()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private fun onResume() {
        Logger2.log(TAG, "hb::onResume")
        bannerView?.startLoop()
    }

    private fun loadCacheData() {
        Logger2.log(TAG, "To load cache data!")
        // The first callback takes the cache failure and falls back to the server load. The second
        // callback gets the cached list, and null or empty counts as an error.
        BannerDataManager.loadCacheBanners({
            Logger2.log(TAG, "hb::$it")
            loadServerData()
        }, {
            if (it.isNullOrEmpty()) {
                showErrorState("home banner cache is null list")
            } else {
                Logger2.log(TAG, "hb::home banner cache success,list:${it.size}")
                bindBanners(it)
            }
        })
    }

    private fun loadServerData() {
        // Without a network the request is skipped and the error path runs at once.
        if (!CommonUtil.isNetworkAvailable(context)) {
            showErrorState("network error")
            return
        }
        Logger2.log(TAG, "To load server data!")
        BannerDataManager.loadServerBanners({
            showErrorState(it)
        }, {
            if (it.isNullOrEmpty()) {
                showErrorState("home banner is null list")
            } else {
                // The time stamp is written only after a non-empty server reply, so loadData
                // trusts the cache for 24 hours from that moment.
                DensityUtils.runOnWorkThread {
                    PreferenceUtils.putValue(context, "home_banner_cache_time", System.currentTimeMillis())
                }
                Logger2.log(TAG, "hb::home banner server success,,list:${it.size}")
                bindBanners(it)
            }
        })
    }

    fun loadData() {
        // With no stored time the default of -1 makes the difference huge, so the server is used.
        // Example: a save 10 hours ago gives 36,000,000 ms, less than 86,400,000, so the cache is
        // loaded.
        val cacheSaveTime = PreferenceUtils.getValue(context, "home_banner_cache_time", -1L) as Long
        if (System.currentTimeMillis() - cacheSaveTime < 24L * 60 * 60 * 1000) {
            loadCacheData()
        } else {
            loadServerData()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        adapter.release()
    }

    /**
     * The checks run in order: the context must be an Activity, then a pending face result shows
     * its dialog, then a running auto-effect task shows a dialog that opens face combine. Only
     * after these does routing happen.
     */
    override fun OnBannerClick(bannerBean: BannerItem, position: Int) {
        if (context == null || context !is Activity) {
            return
        }
        if (AiFaceState.hasPendingResult()) {
            FaceDialogManager.showStartDialog(context as FragmentActivity).show()
            return
        }
        if (ComponentAutoEffectJob.isTaskRunning()) {
            TaskStateAlterDialog(context, DialogType.Running) {
                AutoEffectNavigator.openFaceCombine(context as BaseEditActivity)
            }.show()
            return
        }
        if (bannerBean == null) {
            return
        }
        // Chat-home and https destinations never wait for an ad; every other destination may go
        // through ad slot "46".
        if (bannerBean.destinationUrl != "/chat/chathome" && bannerBean.destinationUrl?.startsWith("https") != true) {
            // When an ad can be shown, the click is routed once the ad has been handled
            if (!AppConfigCache.shouldSkipAd(false) && AdManager.isEnabled("46")) {
                // The route is stored first so the ad listener can run it after the ad. If the ad
                // is not ready, it runs at once here.
                pendingClick = Runnable { routeBannerClick(bannerBean) }
                if (AdManager.isReady("46")) {
                    AdManager.show("46", bannerListener)
                } else {
                    pendingClick?.run()
                }
            } else {
                routeBannerClick(bannerBean)
            }
        } else {
            routeBannerClick(bannerBean)
        }
    }

    /**
     * For promotion banners, each group's resource list is filtered with
     * TemplateListManager.filterList(…, 2). Example: groups A with 3 items leaving 2 and B with 1
     * item leaving 0 cause the whole banner to be removed at B. Promotion banners with no groups
     * are kept.
     */
    private fun removeExpiredPromotions(banners: MutableList<BannerItem>) {
        if (banners.isNullOrEmpty()) return

        val iterator = banners.iterator()
        while (iterator.hasNext()) {
            val banner = iterator.next()
            if (banner.destinationUrl == "/home/promotion") {
                val groupList = banner.data.groupList
                if (groupList.isNullOrEmpty()) {
                    continue
                }
                for (templateGroup in groupList) {
                    if (!templateGroup.resourceList.isNullOrEmpty()) {
                        templateGroup.resourceList = TemplateListManager.filterList(
                            templateGroup.resourceList, 2
                        ).toMutableList()
                    }
                    if (templateGroup.resourceList.isNullOrEmpty()) {
                        // The banner is removed through the iterator, which is allowed during
                        // iteration, and break stops checking its other groups.
                        iterator.remove()
                        break
                    }
                }
            }
        }
    }

    /**
     * Positions outside 0 until the list size are ignored. The type is "diversion" only when data
     * exists and isUseinGrowth is true.
     */
    private fun trackBannerShow(position: Int) {
        if (adapter != null && adapter.getItemList() != null && position >= 0) {
            val items = adapter.getItemList()
            if (position < items.size) {
                val banner = items[position]
                val params = HashMap<String, String>(3)
                params["type"] =
                    if (items[position]?.data == null) "activity" else if (items[position]?.data?.isUseinGrowth == true) "diversion" else "activity"
                params["country"] = context.getCountry2() ?: ""
                params["bannerID"] = banner.scm
                Analytics.logEventParams("main_banner_show", params)
            }
        }
    }

    /**
     * Any item makes the view visible. The dot indicator shows and true goes to bindAdapter only
     * for more than one item. Example: 1 item gives visible, indicator GONE and false.
     */
    private fun updateIndicatorVisibility(listSize: Int) {
        val showIndicator = listSize > 1
        visibility = if (listSize > 0) VISIBLE else GONE
        if (showIndicator) {
            adapter.let { bannerView?.bindAdapter(it,true) }
            bannerView?.indicator?.indicatorView?.visibility = VISIBLE
        } else {
            adapter.let { bannerView?.bindAdapter(it,false) }
            bannerView?.indicator?.indicatorView?.visibility = GONE
        }
        // The click listener is set again on each bind so taps reach OnBannerClick.
        bannerView?.setOnBannerListener(this)
    }

    private fun bindBanners(list: MutableList<BannerItem>) {
        // Filtering comes first, so the indicator count, the shown data and the show events all
        // use the pruned list.
        removeExpiredPromotions(list)
        updateIndicatorVisibility(list.size)
        bannerView?.setBannerData(list)

        bannerView?.apply {
            val currentItem = this.currentItem
            // currentItem is the pager index, and getRealPosition converts it to a list index
            // before tracking.
            trackBannerShow(this@HomeBannerView.adapter.getRealPosition(currentItem))
        }

        // The stored web URL is reset and then set for each https item, so the last https item in
        // the list wins; every https item logs one show event.
        AppConfigCache.setWebBannerUrl("")
        for (bannerItem in list) {
            if (bannerItem.destinationUrl.startsWith("https")) {
                AppConfigCache.setWebBannerUrl(bannerItem.destinationUrl)
                Analytics.logEvent("gamebanner_main_show")
            }
        }
        reqCallBack?.onSuccess()
    }

    /**
     * Routing resumes whether the ad closes or fails to show; a click on the ad itself does
     * nothing here.
     */
    private val bannerListener = object : AdListener2 {
        override fun onAdShown() {
            AdEvents.reportShow("homeBanner")
            Analytics.logAdShow()
        }

        override fun onAdShowFailed() {
            pendingClick?.run()
        }

        override fun onAdClosed() {
            pendingClick?.run()
        }

        override fun onAdClicked() {}
    }

    inner class BannerAdapter : BaseBannerAdapter<BannerItem, ImageHolder>() {
        override fun onCreateHolder(parent: ViewGroup?, viewType: Int): ImageHolder {
            // Each page is a new ImageView that fills its parent and stretches its image with
            // FIT_XY.
            with(parent!!) {
                val view = ImageView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    scaleType = ImageView.ScaleType.FIT_XY
                }
                return ImageHolder(view)
            }
        }

        @SuppressLint("CheckResult")
        override fun onViewAttachedToWindow(holder: ImageHolder) {
            super.onViewAttachedToWindow(holder)
            Logger2.log(
                TAG,
                "hb::attach,holderPosition:${holder.adapterPosition},realPosition:${holder.imageView.getTag(Ids.bannerRealPosition)}"
            )
            // Nothing loads into a destroyed activity.
            if (context is Activity) {
                if (ImageEngine.isActivityDestroyed(context as Activity)) {
                    return
                }
            }
            // The URL comes from the tag set in onBindView; without that tag the view keeps its
            // content and starts no animation.
            val url = holder.imageView.getTag(Ids.bannerImageUrl) as? String ?: return
            Glide.with(context).load(url)
                .placeholder(Drawables.bannerDefault)
                .into(holder.imageView)
            holder.imageView.startDrawableAnimation()
        }

        override fun onViewDetachedFromWindow(holder: ImageHolder) {
            super.onViewDetachedFromWindow(holder)
            Logger2.log(
                TAG,
                "hb::detach,holderPosition:${holder.adapterPosition},realPosition:${holder.imageView.getTag(Ids.bannerRealPosition)}"
            )
            holder.imageView.stopDrawableAnimation()
            // The animation is stopped even when the activity is destroyed; only the Glide clear
            // is skipped.
            if (context is Activity) {
                if (ImageEngine.isActivityDestroyed(context as Activity)) {
                    return
                }
            }
            Glide.with(context).clear(holder.imageView)
        }

        /**
         * Only computes and stores the URL; loading waits for attach. Items with a null or empty
         * image do not get a tag.
         */
        override fun onBindView(holder: ImageHolder?, bannerBean: BannerItem?, position: Int, size: Int) {
            if (holder == null || bannerBean == null || holder.imageView == null) {
                return
            }
            if (bannerBean.bannerImg.isNullOrEmpty()) return
            // The URI is sized to the screen width of the application context.
            var url =
                VibeBitmapServerUtil.resolveResizedUri(false, bannerBean.bannerImg!!, DensityUtils.getScreenWidth(AppContextHolder.getAppContext()))!!
            if (url.contains(".webp")) {
                if (url.startsWith("http://")) {
                    url = url.replace("http://", "https://")
                }
                url += "?cp=" + holder.imageView.context.packageName + "&platform=1"
            }
            holder.imageView.setTag(Ids.bannerImageUrl, url)
        }
    }

    companion object {
        private const val TAG = "HomeBannerView"
    }
}
