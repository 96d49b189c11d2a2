/*
 * Runs the page shown after a creation is saved, letting the user share the media file it was
 * handed. onCreate reads the media path and template details from the intent and logs the save. It
 * then picks a share view through mvFrom: a NewStyleShareView with recommended templates, or a
 * ShareVideoPlayView when there are no recommendations or the origin is my_story or
 * aigc_roop_edit. Banner ads are loaded on each resume, paused on pause and released on exit.
 * Persisted counters decide when a rating dialog appears. The binding must be inflated before any
 * other step, and an empty path ends the page at once.
 */
package com.cydelor.edit.save

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import analytics.Analytics
import toast.ToastUtils
import category.CategoryUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.cydelor.base.AppConfigCache
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.KeyValueStore
import com.cydelor.base.RouterHelper
import com.cydelor.store.extension.model.TemplateGroup
import com.cydelor.base.manager.AppState
import com.cydelor.base.other.PerformanceTracer
import com.cydelor.base.recommend.RecoAlgorithm
import com.cydelor.base.recommend.RecommendTracker
import com.cydelor.base.util.RateAppHelper
import com.cydelor.base.util.buildAppHashtag
import com.cydelor.base.util.navigateOptional
import com.cydelor.base.view.ViewEffects
import com.cydelor.common.utils.Logger2
import com.cydelor.edit.R
import com.cydelor.edit.save.view.NewStyleShareView
import com.cydelor.edit.save.view.ShareVideoPlayView
import com.cydelor.mediabridgelib.util.CommonUtil
import edit.binding.ActivityCombineShareBinding
import ads.AdEventListener
import ads.AdManager
import immersion.ImmersionCallback

class CombineShareActivity : BaseEditActivity(), ImmersionCallback {

    private val TAG = "CombineShareActivity"

    private lateinit var binding: ActivityCombineShareBinding

    /**
     * Path of the media being shared; when the intent carries a photo path list, it is replaced by
     * the first entry of that list.
     */
    private var mvPath: String? = null
    /**
     * Read only by initVideoShareView for the aigc_roop_edit origin, where it is dereferenced with
     * !!, so that origin needs the "intent_photo_path" extra.
     */
    private var photoPaths: List<String>? = null
    /**
     * Origin tag that chooses the share view, the analytics values, the home button label and
     * whether the save rating prompt runs.
     */
    private var mvFrom: String? = null

    /**
     * Holds whichever view is current, while shareStyleView is set only for the recommendation
     * view, which dislike events refresh.
     */
    private var shareView: ShareSurface? = null
    private var shareStyleView: NewStyleShareView? = null

    /**
     * Kept so that onDestroy can unregister it, because observeForever is not bound to the
     * lifecycle.
     */
    private var dislikeObserver: Observer<String>? = null
    /**
     * Run by the next onResume and then cleared, so it runs at most once.
     */
    private var pendingAction: Runnable? = null

    private var templateRatio = CategoryUtils.DEFAULT_RATIO
    private var templateId: String = "0"
    private var templateGroup: String = "0"
    private var templateCategory = 0

    /**
     * Lazy, so it is built on first access and must only be read after onCreate has set
     * templateGroup and templateId; e.g. group "Summer Fun" with id "42" gives "Summer_Fun_42".
     */
    private val templateName by lazy {
        "${templateGroup.replace(" ", "_")}_${templateId}"
    }

    /**
     * While false, each onResume without a pending action logs the share-resume events.
     */
    private var resumeSkipped = false

    interface ShareSurface

    /**
     * Answers the immersion default-show hook by calling the base class's imply-hide state.
     */
    override fun fullscreenDefaultShowState() {
        super.fullscreenImplyHideState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PerformanceTracer.stopTrace("gx-custom-aigc-perf")
        RecommendTracker.attach(this)
        binding = ActivityCombineShareBinding.inflate(layoutInflater)
        setContentView(binding.rootLayout)

        mvPath = intent.getStringExtra("key_mv_path")
        // A photo list takes precedence over key_mv_path; an empty list sets mvPath to null, which
        // then fails the check below.
        intent.getStringArrayListExtra("intent_photo_path")?.let { pathList ->
            photoPaths = pathList
            mvPath = pathList.firstOrNull()
        }
        Logger2.d(TAG, "To share $mvPath.")
        mvFrom = intent.getStringExtra("key_mv_from")
        templateRatio = intent.getFloatExtra("template_ratio", CategoryUtils.DEFAULT_RATIO)
        templateId = intent.getStringExtra("template_id") ?: "0"
        templateGroup = intent.getStringExtra("template_group") ?: "0"
        templateCategory =
            intent.getIntExtra("template_category", 0)

        // Only saves coming from edit_page are logged: category 100 gives "MV", 110 or 1800 gives
        // "picture", and any other value, including the default 0, gives "face".
        if (mvFrom == "edit_page") {
            when (templateCategory) {
                100 -> {
                    Analytics.logEventWithParam("template_save_success", "type", "MV")
                }

                110,
                1800 -> {
                    Analytics.logEventWithParam("template_save_success", "type", "picture")
                }

                else -> {
                    Analytics.logEventWithParam("template_save_success", "type", "face")
                }
            }
        }

        // Both share views dereference mvPath with !!, so without a path the page shows a toast
        // and closes, and the return keeps the rest of setup from running.
        if (mvPath.isNullOrEmpty()) {
            ToastUtils.show(this, R.string.share_failed)
            finish()
            return
        }

        // The spacer is resized only when the notch-aware height differs from the cached status
        // bar height.
        if (getStatusBarHeightNotch() != CategoryUtils.statusBarHeight) {
            // Adapt notch screen.
            binding.statusBarSpace.layoutParams.height = getStatusBarHeightNotch()
        }

        stopLottieAnimation()

        ViewEffects.bindPressEffect(binding.backButton, 1.0f)
        binding.backButton.setOnClickListener {
            releaseBannerAd()
            onBackPressed()
        }

        mvPath?.let { path ->
            handleMediaPath(path)
        }

        AppConfigCache.appStorage.apply {
            if (isSalesPromotionOpened) {
                Analytics.logEvent("share_banner_show")
            }
        }

        initSharePage()

        bindEvents()

        // Preloads ad "17" for non-VIP users when it is not already ready; this class never shows
        // it.
        if (!AppConfigCache.appStorage.isVip(false) && !AdManager.isAdReady("17")) {
            AdManager.loadAd("17", null)
        }

        if (mvFrom != "my_story") {
            showRateAppFromSave()
        }
    }

    /**
     * Nullable so that releaseBannerAd can drop it. The host counts as alive until the activity is
     * destroyed, and the banner layout is shown only when slot "31" or "105" reports ready.
     */
    private var bannerAdListener: AdEventListener? = object : AdEventListener {
        override fun isHostAlive(): Boolean {
            return !isActivityDestroyed()
        }

        override fun onBannerAdLoaded() {
            Logger2.d(TAG, "onBannerAdLoaded")
            if (!isActivityDestroyed() && (AdManager.isBannerReady("31") || AdManager.isBannerReady("105"))) {
                binding.bannerLayout.visibility = View.VISIBLE
            }
        }

        override fun onAdClose() {}

        override fun onAdShowFailed() {
            Logger2.d(TAG, "onAdShowFailed")
        }

        override fun onAdShow() {
            Logger2.d(TAG, "onAdShow")
        }

        override fun onAdClick() {}
    }

    /**
     * Puts the app hashtag on the clipboard as plain text labelled "hashtag"; any exception is
     * swallowed so that building the share page goes on.
     */
    private fun copyHashtagToClipboard() {
        try {
            val cmb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cmb.setPrimaryClip(ClipData.newPlainText("hashtag", buildAppHashtag(this)))
        } catch (e: Exception) {
        }
    }

    private fun initSharePage() {
        // A null origin builds no share view and leaves the container empty. my_story and
        // aigc_roop_edit go straight to the video view, and every other origin tries
        // recommendations first.
        when (mvFrom) {
            null -> {}

            "my_story" -> {
                initVideoShareView()
            }

            "aigc_roop_edit" -> {
                initVideoShareView()
            }

            else -> {
                fetchRecommendList()
            }
        }
    }

    private fun stopLottieAnimation() {
        // The spinner is hidden only if it is still animating; otherwise its visibility is left as
        // it is.
        if (binding.lottieLoading.isAnimating) {
            binding.lottieLoading.cancelAnimation()
            binding.lottieLoading.visibility = View.GONE
        }
    }

    private fun bindEvents() {
        // 监听点击不喜欢
        dislikeObserver = Observer<String> {
            shareStyleView?.refreshRecommend()
        }
        // Dislike events refresh the recommendations only when the recommendation view exists; the
        // safe call makes the event a no-op otherwise.
        LiveEventBus.get<String>("event_refresh_dislike").observeForever(dislikeObserver!!)

        // Bound to this activity's lifecycle, the face-fusion back-home event simulates a tap on
        // the home button.
        LiveEventBus.get<Any>("event_face_fusion_back_home").observe(this, {
            binding.homeButton.performClick()
        })

        ViewEffects.bindPressEffect(binding.homeButton, 1.0f)
        // Sets AppState.lastIndex to 1, releases the banner and routes to /home/main with
        // FLAG_ACTIVITY_CLEAR_TOP.
        binding.homeButton.setOnClickListener {
            AppState.lastIndex = 1
            if (isAigcRoopEdit()) {
                releaseBannerAd()
                RouterHelper.getInstance().build("/home/main").withString("open_from", "COMBINESHARE")
                    .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .navigateOptional(this, true)
            } else {
                releaseBannerAd()
                RouterHelper.getInstance().build("/home/main").withString("open_from", "COMBINESHARE")
                    .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .navigateOptional(this, true)
            }
        }
    }

    /**
     * Both shareView and shareStyleView point to the new view. setData runs before
     * initShareChannel and showContent, and the height lambda gives the root layout height when
     * the view asks for it.
     */
    private fun initRecommendShareView(data: TemplateGroup) {
        binding.shareContainer.removeAllViews()
        NewStyleShareView(this).also {
            shareStyleView = it
            shareView = it
            shareStyleView!!.setData(
                mvPath!!, templateName, mvFrom, templateRatio, templateCategory
            )
            shareStyleView!!.initShareChannel()
            shareStyleView!!.showContent(false, true)
            shareStyleView!!.setRecommendData(data) {
                binding.rootLayout.height
            }
            lifecycle.addObserver(it)
            binding.shareContainer.addView(it)
            shareStyleView!!.setScrollListener(object : NewStyleShareView.ScrollListener {
                override fun onScroll(scrollY: Int, range: Int) {
                    // Scroll progress is clamped at 1; e.g. scrollY 150 over range 300 gives 0.5,
                    // so the home icon and text are half visible and the title is half faded.
                    var progress = scrollY.toFloat() / range
                    if (progress > 1f) progress = 1f
                    binding.homeIcon.alpha = progress
                    binding.homeText.alpha = progress
                    binding.titleText.alpha = 1 - progress
                }
            })
        }
        if (mvFrom != "my_story") {
            binding.homeText.text = getString(R.string.vidma_home)
            binding.homeIcon.visibility = View.VISIBLE
        }
        copyHashtagToClipboard()
    }

    /**
     * Builds the plain video share view; its fifth setData argument is true for every origin
     * except aigc_roop_edit.
     */
    private fun initVideoShareView() {
        binding.shareContainer.removeAllViews()
        ShareVideoPlayView(this).also {
            shareView = it
            // The roop origin shares the whole photo list, while any other origin shares the
            // single mvPath.
            val paths = if (isAigcRoopEdit()) photoPaths!! else listOf(mvPath!!)
            it.setData(paths, templateName, mvFrom, templateRatio,
                mvFrom != "aigc_roop_edit", templateCategory)

            it.initShareChannel()
            it.showContent(true, true)
            lifecycle.addObserver(it)
            binding.shareContainer.addView(it)

            copyHashtagToClipboard()

            // Reads key_mv_from straight from the intent; only the aigc_creation origin hides the
            // logo.
            val aigcCreation = intent?.getStringExtra("key_mv_from")
            if ("aigc_creation" == aigcCreation) {
                it.hideLogo()
            }
        }

        // my_story gets a close label and no home icon, while every other origin gets the home
        // label with its icon.
        if (mvFrom != "my_story") {
            binding.homeText.text = getString(R.string.vidma_home)
            binding.homeIcon.visibility = View.VISIBLE
        } else {
            binding.homeText.text = getString(R.string.rate_app_close)
            binding.homeIcon.visibility = View.GONE
        }
    }

    private fun isAigcRoopEdit(): Boolean = mvFrom == "aigc_roop_edit"

    private fun handleMediaPath(mediaPath: String) {}

    /**
     * Wraps the recommendations in an "algorithm" TemplateGroup whose createTime is in epoch
     * seconds, leaving out the current template by resId. templateId must parse as an Int, and the
     * default "0" does.
     */
    private fun fetchRecommendList() {
        val data = TemplateGroup().apply {
            createTime = (System.currentTimeMillis() / 1000).toInt()
            groupName = "algorithm"
            resourceList = ArrayList()
        }
        Logger2.d(
            "RecoAlgorithm before", "${RecoAlgorithm.getRecommendList().size},templateId:$templateId"
        )
        val filteredData = RecoAlgorithm.getRecommendList().filter { it.resId != templateId.toInt() }
        Logger2.i("RecoAlgorithm after", filteredData.size)
        data.resourceList!!.addAll(filteredData)

        // If filtering leaves nothing, e.g. the only recommendation was the current template, the
        // page falls back to the video view.
        if (data.resourceList.isNullOrEmpty()) {
            Logger2.d(TAG, "tm::fetchRecommendList data null")
            stopLottieAnimation()
            initVideoShareView()
        } else {
            Logger2.d(TAG, "tm::fetchRecommendList data is not null")
            stopLottieAnimation()
            initRecommendShareView(data)
        }
    }

    /**
     * The roop origin logs only roop_share_show. Other origins log an extra event for category
     * 1401 or 1414, then share_onresume, whose "from" value is checked in order: mystory_save,
     * then banner, then other.
     */
    private fun trackShareResume() {
        if (isAigcRoopEdit()) {
            Analytics.logEvent("roop_share_show")
        } else {
            when (templateCategory) {
                1401 -> {
                    Analytics.logEventWithParams("tools_share_onresume_show",
                        mapOf("templates" to templateName))
                }

                1414 -> {
                    Analytics.logEventWithParams("aivideo_share_onresume_show",
                        mapOf("templates" to templateName))
                }
            }
            Analytics.logEventWithParams("share_onresume",
                mapOf("templates" to templateName, "from" to when {
                    "my_story" == mvFrom -> "mystory_save"
                    AppConfigCache.appStorage.isSalesPromotionOpened -> "banner"
                    else -> "other"
                }))
        }
    }

    override fun onResume() {
        super.onResume()
        Logger2.d(TAG, "onResume. ${pendingAction != null}")
        // With a pending action, the events are logged before it runs; it is cleared either way.
        // The banner load and resumeAd("31") then run on every resume.
        if (pendingAction != null) {
            trackShareResume()
            pendingAction?.run()
        } else if (!resumeSkipped) {
            trackShareResume()
        }
        pendingAction = null
        showRateAppFromShare()
        loadBannerAd()
        AdManager.resumeAd("31")
    }

    private fun loadBannerAd() {
        // The banner is shown only when slot "31" is enabled and the user is not VIP; "105" is
        // passed as the second slot.
        if (!AdManager.isAdEnabled("31") || AppConfigCache.appStorage.isVip(false)) return
        AdManager.showBanner("31",
            bannerAdListener,
            binding.bannerContainer,
            "105")
    }

    /**
     * Counter rule: at 0, 2 or 4 the dialog is shown and the counter is raised only when the
     * network is available, so an offline save at 0 stays at 0; any other value is raised without
     * a dialog, e.g. 1 becomes 2. When rating is skipped, the counter is not touched.
     */
    private fun showRateAppFromSave() {
        val count = AppConfigCache.appStorage.getCountCount(0)
        Logger2.d("showRateAppViewFromSave", "count = $count")
        if (KeyValueStore.getInstance().shouldSkipRating(this)) {
            return
        }
        when (count) {
            0 -> {
                if (CommonUtil.isNetworkAvailable(this)) {
                    RateAppHelper.showRateDialog(this, "sharepage", count)
                    AppConfigCache.appStorage.setCountCount(count + 1)
                }
            }

            2, 4 -> {
                if (CommonUtil.isNetworkAvailable(this)) {
                    RateAppHelper.showRateDialog(this, "sharepage", count)
                    AppConfigCache.appStorage.setCountCount(count + 1)
                }
            }

            else -> {
                AppConfigCache.appStorage.setCountCount(count + 1)
            }
        }
    }

    /**
     * Shows the dialog at most once, when the share count is 1 and isShareFirst is set; the flag
     * is cleared even when offline. This class never changes the share count.
     */
    private fun showRateAppFromShare() {
        val count = AppConfigCache.appStorage.getShareCount(0)
        Logger2.d("showRateAppViewFromShare", "count = $count")
        if (KeyValueStore.getInstance().shouldSkipRating(this)) {
            return
        }
        when (count) {
            1 -> {
                if (AppConfigCache.appStorage.isShareFirst) {
                    if (CommonUtil.isNetworkAvailable(this)) {
                        RateAppHelper.showRateDialog(this, "sharepage", count)
                    }
                    AppConfigCache.appStorage.markShareNotFirst()
                }
            }
        }
    }

    private fun releaseBannerAd() {
        // VIP users return early, keeping the listener and container. Otherwise the listener is
        // dropped, so a later onResume passes null to showBanner.
        if (AppConfigCache.appStorage.isVip(false)) return
        bannerAdListener = null
        binding.bannerContainer.removeAllViews()
        AdManager.destroyAd("31")
        AdManager.destroyAd("105")
    }

    /**
     * Runs on every exit path, including the early exit on an empty path, so the tracker is
     * detached and the banner released before the base finish.
     */
    override fun finish() {
        RecommendTracker.detach(this)
        releaseBannerAd()
        super.finish()
    }

    override fun onPause() {
        // AppState.premium is set here only for the roop origin, while templateReady and localPath
        // are written on every pause.
        if (isAigcRoopEdit()) {
            AppState.premium = true
        }
        AppState.templateReady = true
        AppState.localPath = "CombineShareActivity"
        if (binding.lottieLoading.isAnimating) binding.lottieLoading.pauseAnimation()
        AdManager.pauseAd("31")
        super.onPause()
    }

    override fun onDestroy() {
        // Unlike onPause, premium is set true whatever the origin.
        AppState.premium = true
        binding.lottieLoading.cancelAnimation()
        // (the recommendation list's reported positions live in TemplateListAdapter, not in the build)
        if (dislikeObserver != null) {
            LiveEventBus.get<String>("event_refresh_dislike")
                .removeObserver(dislikeObserver!!)
        }
        super.onDestroy()
    }

    override fun getPagePath(): String {
        return "/edit/combineshare"
    }
}
