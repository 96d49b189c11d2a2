/*
 * Shows a two-column grid of template styles for the user to pick one, then opens either the
 * subscription route or the home route, passing the chosen group name. onCreate builds the grid,
 * loads data, starts the banner and, one second later, posts "close" on the "finishSplashLoading"
 * event channel. Styles come from cached data first, then from the server, and fall back to a
 * fixed preset list when offline, when a request fails or when no group survives filtering. The
 * `styles` list is read by both the adapter and the span lookup, and the adapter always adds one
 * footer item after it. The banner runs only when the app is not ad-free, and it is torn down
 * before navigating away and again in onDestroy.
 */
package com.cydelor.home.guide

import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics.Analytics
import category.CategoryUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.cydelor.base.AppConfigCache
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.RouterHelper
import com.cydelor.store.extension.model.TemplateGroup
import com.cydelor.base.engine.buildItemDecoration
import com.cydelor.base.isBannerGroup
import com.cydelor.base.manager.AppState
import com.cydelor.base.manager.TemplateListManager
import com.cydelor.base.manager.TemplateSourceManager
import com.cydelor.base.util.ARouterHelper
import com.cydelor.common.utils.ClickGuard
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.GroupNameUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.NetworkUtils
import com.cydelor.common.utils.PreferenceUtils
import com.cydelor.home.DialogResIds
import com.cydelor.home.HomeResourceIds
import com.cydelor.home.LayoutRes
import databinding.ActivityGuideStyleBinding
import kotlinx.coroutines.launch
import ads.AdEventListener
import ads.AdManager

class GuideStyleActivity : BaseEditActivity() {
    companion object {
        private const val TAG = "GuideStyleActivity"

        /**
         * Both spacings are read once, from the application context, when the companion object is
         * first initialised.
         */
        private val rowSpacing = AppContextHolder.getContext().resources
            .getDimensionPixelOffset(DialogResIds.guide_style_row_spacing)
        private val firstRowSpacing = AppContextHolder.getContext().resources
            .getDimensionPixelOffset(DialogResIds.guide_style_first_row_spacing)
        /**
         * These preset names serve as both the display name and the group name, each with id 0.
         */
        private val defaultStyles by lazy {
            listOf(
                "Hot",
                "Musclestyle",
                "AIBanner",
                "Fashion",
                "Hairstyle",
                "Christmas",
                "Characters",
                "StyleClothing",
                "Age",
                "Painting",
                "MagicEffects",
                "Anime",
                "ComicArt"
            )
        }
    }

    private val styleAdapter: StyleAdapter by lazy { StyleAdapter() }
    private val binding by lazy { ActivityGuideStyleBinding.inflate(layoutInflater) }

    private val isOpenAd: Boolean by lazy {
        !AppConfigCache.isAdFree(false)
    }
    /**
     * This defaults to false when the launching intent carries no such extra.
     */
    private val subscribeIntercepted: Boolean by lazy {
        intent.getBooleanExtra("style_intercept_subscribe", false)
    }

    private val adPlacementId = "101"

    private var styles: List<StyleBean>? = null

    private val isAdEnabled: Boolean
        get() = isOpenAd

    private val isSubscribeIntercepted: Boolean
        get() = subscribeIntercepted

    /**
     * The listener is nullable so that removeBanner can drop it. A loaded banner makes the layout
     * visible, and a failed show hides it again.
     */
    private var adListener: AdEventListener? = object : AdEventListener {
        override fun isHostAlive(): Boolean {
            return !this@GuideStyleActivity.isActivityDestroyed()
        }

        override fun onLoadSuccess() {
            Logger2.debug(TAG, "onLoadSuccess")
            binding.bannerLayout.visibility = View.VISIBLE
        }

        override fun onAdShowFailed() {
            Logger2.debug(TAG, "onAdShowFailed")
            binding.bannerLayout.visibility = View.GONE
        }

        override fun onAdHidden() {
            Logger2.debug(TAG, "onAdHidden")
        }

        override fun onAdShow() {
            Logger2.debug(TAG, "onAdShow.")
        }

        override fun onRewardAdGetReward() {
            Logger2.debug(TAG, "onRewardAdGetReward")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFinishAnim(false)
        setContentView(binding.root)

        initView()

        loadData()

        initBanner()

        // Posting through the root view runs the splash-finish event on the main thread after 1000
        // ms.
        binding.root.postDelayed({
            postFinishSplash()
        }, 1000)
    }

    private fun initView() {
        val statusBarHeightNotch: Int = getStatusBarHeightNotch()
        // The status bar spacer is resized only when no cached height exists or the cached height
        // differs from the notch-aware measurement.
        if (CategoryUtils.statusBarHeight == null || statusBarHeightNotch != CategoryUtils.statusBarHeight) {
            binding.statusBarView.layoutParams.height = getStatusBarHeightNotch()
        }

        binding.btnNext.setOnClickListener(::onGoClick)
        // Starting with an empty list makes the grid show only the footer until data arrives.
        styles = mutableListOf<StyleBean>()

        binding.rvStyles.run {
            val layoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
            this.layoutManager = layoutManager
            adapter = styleAdapter
            // The footer item takes the whole row
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Any position past the last style is the footer. With 5 styles, positions 0–4
                    // each span one column, and position 5 spans both.
                    return if (position < 0 || position >= (styles?.size ?: 0)) 2 else 1
                }
            }
            addItemDecoration(createItemDecoration(this))
        }
    }

    private fun createItemDecoration(recyclerView: RecyclerView): RecyclerView.ItemDecoration {
        // Positions 0 and 1 form the first row and get firstRowSpacing. Every later item gets
        // rowSpacing.
        return recyclerView.buildItemDecoration { outRect: Rect, position: Int ->
            outRect.top = if (position > 1) rowSpacing else firstRowSpacing
        }
    }

    private fun onGoClick(view: View) {
        // ClickGuard decides whether this tap is allowed, so rapid repeated taps do not navigate
        // twice.
        if (ClickGuard.canClick()) {
            goToNextPage()
        }
    }

    private fun loadData() {
        // Loading hides the grid and disables Next. Every path below ends by calling
        // setLoading(false), directly or through requestServerData.
        setLoading(true)
        if (!NetworkUtils.isNetworkAvailable(this@GuideStyleActivity)) {
            setLoading(false)
            showPresetStyles()
            return
        }
        lifecycleScope.launch {
            // The first callback receives the cached groups and the second runs on failure. An
            // empty cache falls through to a server request. Both callbacks do nothing once the
            // activity is destroyed.
            TemplateSourceManager.getInstance().loadCacheData(this@GuideStyleActivity, { data ->
                if (!this@GuideStyleActivity.isActivityDestroyed()) {
                    if (data.isNotEmpty()) {
                        Logger2.debug(TAG, "Cache data take effect.")
                        setLoading(false)
                        applyTemplateGroups(data)
                    } else {
                        requestServerData()
                    }
                }
            }, {
                if (!this@GuideStyleActivity.isActivityDestroyed()) {
                    requestServerData()
                }
            })
        }
    }

    private fun postFinishSplash() {
        LiveEventBus.get("finishSplashLoading", String::class.java).post("close")
    }

    private fun showPresetStyles() {
        Logger2.debug("GuideStyleActivity", "Preset data take effect.")
        styles = defaultStyles.map { StyleBean(0, it, it) }
        styleAdapter.notifyDataSetChanged()
    }

    /**
     * The loop walks from the last group to the first, so the output is reversed. Input [A, B, C],
     * all valid, gives styles [C, B, A].
     */
    private fun applyTemplateGroups(groups: List<TemplateGroup>) {
        var cnt = groups.size
        val updatedGroups = mutableListOf<StyleBean>()
        while (--cnt >= 0) {
            val group = groups[cnt]
            // Groups are skipped if they have no resources, have type 121, are banner groups, have
            // no name, or are named "Recent" or "LocalStore".
            if (group.resourceList.isNullOrEmpty() ||
                group.groupType == 121 || group.isBannerGroup() ||
                group.groupName == null || group.groupName == "Recent" ||
                group.groupName == "LocalStore"
            ) {
                continue
            }
            // The filtered list replaces the resourceList on the group object that was passed in.
            // A group whose list ends up empty is skipped.
            group.resourceList = TemplateListManager.filterList(
                group.resourceList,
                3
            ).toMutableList()
            if (group.resourceList.isNullOrEmpty()) {
                continue
            }
            updatedGroups.add(
                StyleBean(
                    group.id,
                    GroupNameUtils.getDisplayName(group.showName, false) ?: continue,
                    group.groupName
                )
            )
        }
        // If every group was filtered out, the preset list is shown instead, so the grid is never
        // left with only the footer.
        if (updatedGroups.isNotEmpty()) {
            styles = updatedGroups.toList()
            styleAdapter.notifyDataSetChanged()
        } else {
            showPresetStyles()
        }
    }

    private fun requestServerData() {
        // The first callback handles failure and shows the presets. The second callback receives
        // the server groups.
        TemplateSourceManager.getInstance().requestServerData(applicationContext, {
            if (!this@GuideStyleActivity.isActivityDestroyed()) {
                setLoading(false)
                showPresetStyles()
            }
        }, { data ->
            if (!this@GuideStyleActivity.isActivityDestroyed()) {
                if (data.isNotEmpty()) {
                    Logger2.debug(TAG, "Server data take effect.")

                    // The current time is stored under the preference key once the main queue goes
                    // idle. Returning false removes the handler after that single run.
                    Looper.myQueue().addIdleHandler {
                        PreferenceUtils.put(
                            this@GuideStyleActivity,
                            "SP_KEY_AI_PHOTO_HOME_LIST",
                            System.currentTimeMillis()
                        )
                        false
                    }

                    setLoading(false)
                    applyTemplateGroups(data)
                } else {
                    setLoading(false)
                    showPresetStyles()
                }
            }
        })
    }

    private fun initBanner() {
        if (!isAdEnabled) {
            binding.bannerLayout.visibility = View.GONE
            return
        }
        if (AdManager.isPlacementReady(adPlacementId)) {
            AdManager.showBanner(adPlacementId, adListener, binding.bannerContainer)
        }
    }

    private fun goToNextPage() {
        // If no item is selected, the group name is an empty string, and that empty name is both
        // logged and passed on.
        val styleName = styleAdapter.getSelectedItem()?.groupName.orEmpty()
        Analytics.logEvent("style_select_show", "group", styleName)
        // The banner is removed before navigation. The route call's final true argument is passed
        // on unchanged.
        removeBanner()
        if (isSubscribeIntercepted) {
            // The network flag is set to true before the subscribe route is opened, and only on
            // this branch.
            AppState.networkAvailable = true
            ARouterHelper.navigateOptional(
                RouterHelper.getInstance().build("/other/subscribe")
                    .withString("open_from", "splash")
                    .withString("home_preset_group_name", styleName),
                this,
                true
            )
        } else {
            ARouterHelper.navigateOptional(
                RouterHelper.getInstance().build("/home/main")
                    .withString("home_preset_group_name", styleName),
                this,
                true
            )
        }
    }

    private fun setLoading(loading: Boolean) {
        if (loading) {
            // INVISIBLE rather than GONE keeps the grid's layout space while the loading view is
            // shown.
            binding.rvStyles.visibility = View.INVISIBLE
            binding.loadingView.visibility = View.VISIBLE
            binding.btnNext.isEnabled = false
        } else {
            binding.rvStyles.visibility = View.VISIBLE
            binding.loadingView.visibility = View.GONE
            binding.btnNext.isEnabled = true
        }
    }

    /**
     * This runs from both goToNextPage and onDestroy, so it can run twice. When ads are disabled,
     * it returns without touching the container.
     */
    private fun removeBanner() {
        if (!isAdEnabled) {
            return
        }
        adListener = null
        binding.bannerContainer.removeAllViews()
        AdManager.destroyBanner(adPlacementId)
    }

    /**
     * The banner is paused and resumed with the activity only when ads are enabled.
     */
    override fun onPause() {
        super.onPause()
        if (!isAdEnabled) {
            return
        }
        AdManager.pauseBanner(adPlacementId)
    }

    override fun onResume() {
        super.onResume()
        if (!isAdEnabled) {
            return
        }
        AdManager.resumeBanner(adPlacementId)
    }

    override fun onDestroy() {
        removeBanner()
        super.onDestroy()
    }

    /**
     * The footer holder only wraps its inflated view, and nothing is bound to it.
     */
    class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private inner class StyleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(HomeResourceIds.tv_title)
    }

    private inner class StyleAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Index 0 preselects the first style. The index is not reset when styles is replaced, and
         * getSelectedItem returns null if it is out of range.
         */
        private var selectedIndex = 0

        fun getSelectedItem(): StyleBean? {
            return styles?.getOrNull(selectedIndex)
        }

        private fun onItemClick(position: Int, view: View) {
            setSelectedPosition(position)
        }

        /**
         * Both the old and the new positions are refreshed so that the previous item loses its
         * selected state.
         */
        fun setSelectedPosition(value: Int) {
            val prevIndex = selectedIndex
            selectedIndex = value
            notifyItemChanged(prevIndex)
            notifyItemChanged(value)
        }

        /**
         * The extra 1 is the footer, so an empty or null list still yields one item.
         */
        override fun getItemCount(): Int {
            return (styles?.size ?: 0) + 1
        }

        override fun getItemViewType(position: Int): Int {
            // Type 2 marks the footer at the position equal to the style count. Every other
            // position is type 1.
            return if (position == (styles?.size ?: 0)) 2 else 1
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return if (viewType == 2) {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(LayoutRes.item_style_footer, parent, false)
                FooterViewHolder(itemView)
            } else {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(LayoutRes.item_guide_style, parent, false)
                StyleViewHolder(itemView)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The footer holder has nothing to bind, so it returns early. Any other position is
            // below styles.size.
            if (holder !is StyleViewHolder) return
            holder.titleView.text = styles!![position].name()
            holder.itemView.isSelected = selectedIndex == position
            // The listener captures the position at bind time, and a tap selects that position.
            holder.itemView.setOnClickListener { view ->
                onItemClick(position, view)
            }
        }
    }
}
