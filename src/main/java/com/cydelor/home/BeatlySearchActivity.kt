/*
 * Runs the template search screen. On creation it builds a lookup from search keys to templates:
 * each template's resId as text and every localized display name. As the user types, the lookup is
 * filtered into highlighted suggestions in a linear list. On submit, the same RecyclerView
 * switches to a two-column staggered grid of matches, followed by a full-span banner when the
 * banner is enabled. Search history is shown as tags, capped at 20 entries and saved as JSON, and
 * two featured templates are offered when idle or when nothing matches. The lookup, history and
 * featured templates live in the companion object and are cleared in onDestroy.
 */
package com.cydelor.home

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bumptech.glide.integration.webp.decoder.WebpDrawable
import com.google.gson.Gson
import com.jeremyliao.liveeventbus.LiveEventBus
import com.cydelor.base.AppConfigCache
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.CountryCodeStore
import com.cydelor.base.FullscreenHelper
import com.cydelor.base.RouterHelper
import com.cydelor.base.bean.DiversionFilmoraBean
import com.cydelor.base.bean.RecentData
import com.cydelor.store.extension.model.TemplateGroup
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.engine.ImageEngine
import com.cydelor.base.manager.TemplateListManager
import com.cydelor.base.util.ARouterHelper
import com.cydelor.base.util.VibeBitmapServerUtil
import com.cydelor.base.view.GradientColorTextView
import com.cydelor.base.view.TagLayout
import com.cydelor.common.utils.DensityUtils
import com.cydelor.common.utils.DisplayUtils
import com.cydelor.common.utils.GroupNameUtils
import com.cydelor.common.utils.KeyboardUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.PreferenceUtils
import databinding.SearchActivityBinding
import device.DeviceLevel
import imageloader.ImageLoader
import org.json.JSONObject
import immersion.ImmersionCallback
import analytics.Analytics
import target.BaseTarget
import category.CategoryUtils
import java.util.ArrayList
import java.util.LinkedHashSet
import kotlin.math.max
import kotlin.math.min

class BeatlySearchActivity : BaseEditActivity(), ImmersionCallback {
    private lateinit var binding: SearchActivityBinding

    private var dislikeObserver: Observer<String>? = null

    /**
     * Read once in onCreate. When true, ResultAdapter adds one extra item after the results for
     * the banner, and banner impressions are tracked.
     */
    var isBannerOpen = false
        private set

    /**
     * Set true while the result grid is dragged or settling and cleared on idle, so the idle
     * handler checks the banner only after a real scroll.
     */
    var isScrolling = false

    /**
     * Once any scroll starts, this stays true until showResultList resets it, which stops
     * ResultAdapter from logging banner impressions on attach.
     */
    var isUserScrolling = false

    /**
     * True while the query text is non-empty. Both banner impression paths require it.
     */
    var hasResults = false

    /**
     * Each layout manager and decoration is created once and swapped on the same RecyclerView:
     * linear plus divider for suggestions, staggered plus spacing for results.
     */
    private lateinit var staggeredGridLayoutManager: StaggeredGridLayoutManager
    private lateinit var linearLayoutManager: LinearLayoutManager

    private lateinit var dividerItemDecoration: DividerItemDecoration
    private lateinit var staggeredItemDecoration: RecyclerView.ItemDecoration

    /**
     * Rebuilt on every text change from matching lookup keys. suggestKeys keeps the same order as
     * the map so SuggestionAdapter can read a key by position.
     */
    private val suggestMap = mutableMapOf<String, TemplateItem>()
    private val suggestKeys = mutableListOf<String>()

    /**
     * A var because onDislikeRefresh replaces it with a filtered copy. The adapters always read
     * this field, so they see the new list.
     */
    private var searchResults = mutableListOf<TemplateItem>()
    private var searchWatcher: TextWatcher? = null
    private var resultScrollListener: RecyclerView.OnScrollListener? = null
    /**
     * The last typed text. SuggestionAdapter highlights it inside each suggestion.
     */
    private var query = ""

    /**
     * pendingNoResultQuery is the no-match query waiting to be reported, and reportedNoResultQuery
     * is the last one sent. See showNoResult and reportNoResult for how they advance.
     */
    private var pendingNoResultQuery = ""
    private var reportedNoResultQuery = ""

    private val suggestAdapter = SuggestionAdapter()
    private val resultAdapter = ResultAdapter()

    /**
     * The adapter position at which the banner impression was last logged. It is reset to -1 for
     * each new result list, and an event fires only when the banner position differs from it.
     */
    var bannerPosition = -1

    override fun getPagePath(): String = "/home/search"

    /**
     * loadTemplateData must run before bindListeners, because bindListeners shows history tags and
     * featured cards that come from the loaded history and templates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SearchActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        isBannerOpen = DiversionFilmoraBean.isSearchBannerOpen()

        staggeredGridLayoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

        linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        dividerItemDecoration = DividerItemDecoration(this, RecyclerView.VERTICAL).apply {
            setDrawable(resources.getDrawable(DrawableRes.search_divider, null))
        }
        // The spacing decoration pads every side by 8dp, so neighbouring grid cells end up 16dp
        // apart.
        val dp8 = DensityUtils.dp2px(applicationContext, 8.0f)
        staggeredItemDecoration = ItemSpacingDecoration(dp8)

        loadTemplateData()
        bindListeners()
        observeDislikeEvents()
    }

    /**
     * The pending no-result query is reported before the state is lost. The bus observer was
     * registered with observeForever, so it must be removed here by hand. The companion
     * collections outlive this instance, so they are emptied.
     */
    override fun onDestroy() {
        reportNoResult()
        dislikeObserver?.let {
            LiveEventBus.get<String>("event_refresh_dislike").removeObserver(it)
        }
        suggestMap.clear()
        suggestKeys.clear()
        historyList.clear()
        searchResults.clear()
        topTemplate = null
        secondTemplate = null
        templateByName.clear()
        historyList.clear()
        binding.etSearch.onFocusChangeListener = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * Dark and deep themes use the deep status bar variant. Other themes keep the default.
     */
    override fun fullscreenDefaultShowState() {
        if (FullscreenHelper.isDarkTheme() || FullscreenHelper.isDeepTheme()) {
            fullscreenImplyShowStateWithDeepStatus()
        } else {
            super.fullscreenDefaultShowState()
        }
    }

    override fun onResume() {
        super.onResume()
        Analytics.trackPage("Search_show")
    }

    /**
     * Fills the companion lookup and history. Each template is stored under its resId text and,
     * when resShowName parses as a JSON object, under every value. For example,
     * {"en":"Love","fr":"Amour"} maps both "Love" and "Amour" to the same item. A later template
     * with the same name overwrites an earlier one.
     */
    private fun loadTemplateData() {
        val list = TemplateListManager.filterList(TemplateListManager.templateItems, 3)

        for (item in list) {
            templateByName[item.resId.toString()] = item

            //使用多语言字段形式保存
            try {
                val json = JSONObject(item.resShowName)
                val names = json.names()
                if (names != null && names.length() > 0) {
                    for (i in 0 until names.length()) {
                        val key = names.getString(i)
                        if (!TextUtils.isEmpty(key)) {
                            val value = json.getString(key)
                            templateByName[value] = item
                        }
                    }
                }
            } catch (e: Exception) {
                // When resShowName is not JSON, the localized name from CountryCodeStore becomes
                // the key. A null name adds nothing.
                e.printStackTrace()
                //这里兼容之前本地语言文件里查找TemplateName的逻辑
                val templateName = CountryCodeStore.getLocalizedName(this, item.resShowName)
                if (templateName != null) {
                    templateByName[templateName] = item
                }
            }

        }

        // The featured templates are the 6th and 7th entries of the filtered list, so a list
        // shorter than six leaves both null.
        if (list.size >= 6) topTemplate = list[5]
        if (list.size >= 7) secondTemplate = list[6]

        // History is saved as {"history":[...]} by saveHistory. After parsing, the list may be
        // null, which this check guards against.
        val historyJson = AppConfigCache.getHistorySearch()
        if (!TextUtils.isEmpty(historyJson)) {
            val history = Gson().fromJson(historyJson, SearchHistory::class.java)
            if (history != null && !history.history.isNullOrEmpty()) {
                historyList.addAll(history.history!!)
            }
        }
    }

    private fun observeDislikeEvents() {
        // Each dislike event carries a uuid that is dropped from the lookup before the result list
        // is filtered again.
        dislikeObserver = Observer { uuid ->
            onDislikeRefresh(uuid)
        }
        LiveEventBus.get<String>("event_refresh_dislike").observeForever(dislikeObserver!!)
    }

    private fun onDislikeRefresh(uuid: String) {
        // This removes an entry only when some key equals the uuid text exactly. Templates stored
        // under names stay findable.
        templateByName.remove(uuid)
        // filterList returns a new list, so searchResults is reassigned rather than changed in
        // place.
        searchResults = TemplateListManager.filterList(searchResults, 2, true).toMutableList()
        resultAdapter.notifyDataSetChanged()
    }

    private fun bindListeners() {
        val statusHeight = statusBarHeightNotch
        // The status bar spacer is resized only when no height is cached or the notch-aware height
        // differs from the cached value.
        if (CategoryUtils.statusBarHeight == null || statusHeight != CategoryUtils.statusBarHeight!!.toInt()) {
            binding.viewStatusBar.layoutParams.height = statusBarHeightNotch
        }

        binding.ivBack.setOnClickListener {
            onBackPressed()
        }

        binding.ivClear.setOnClickListener {
            // Setting empty text triggers the watcher's empty branch, which shows previous results
            // or the idle page.
            binding.etSearch.setText("")
            binding.etSearch.requestFocus()
        }

        binding.tvSearch.setOnClickListener {
            search(binding.etSearch.text.toString())
        }

        // saveHistory hides the history section and saves the empty list.
        binding.ivDeleteHistory.setOnClickListener {
            Analytics.onEvent("Search_history_delete")
            historyList.clear()
            saveHistory()
        }

        binding.tagHistory.maxLines = 2
        refreshHistoryTags()

        binding.tagHistory.setOnTagItemSelectedListener(object : TagLayout.OnTagItemSelectedListener {
            override fun onTagClick(position: Int) {
                // This guards against a tag index that is stale after the history list changed.
                if (historyList.size > position) {
                    Analytics.onEvent("Search_history_click")
                    search(historyList[position])
                }
            }
        })

        bindFeaturedCards()

        searchWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // The watcher runs on typing but not during search(), which detaches it while setting
            // text. Non-empty text rebuilds suggestions. Empty text returns to previous results or
            // the idle page.
            override fun afterTextChanged(s: Editable?) {
                if (s?.length!! > 0) {
                    hasResults = true
                    binding.ivClear.visibility = View.VISIBLE
                    binding.tvSearch.visibility = View.VISIBLE

                    suggestMap.clear()
                    suggestKeys.clear()

                    query = s.toString()

                    // This is a case-insensitive substring match over every key, resId texts
                    // included. For example, "lo" matches both "Love" and "Glow". filterKeys keeps
                    // the lookup's order.
                    val matchMap = templateByName.filterKeys {
                        it.contains(query, true)
                    }

                    if (matchMap.isNotEmpty()) {
                        suggestMap.putAll(matchMap)
                        suggestKeys.addAll(matchMap.keys)
                        showSuggestions()
                    } else {
                        // With no matching key, the no-result view is shown and the query may
                        // become pending for analytics.
                        showNoResult(s.toString())
                    }

                } else {
                    hasResults = false
                    binding.ivClear.visibility = View.GONE
                    binding.tvSearch.visibility = View.GONE

                    if (searchResults.size > 0) {
                        showResultList()
                    } else {
                        resetToIdleState()
                    }
                }
            }
        }
        binding.etSearch.addTextChangedListener(searchWatcher)
        // The keyboard's search action and Enter both call search() through this listener.
        binding.etSearch.setOnEditorActionListener(EditorActionListener(binding,
            this@BeatlySearchActivity))

        // search() clears focus, which takes the else branch and hides the keyboard.
        binding.etSearch.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                showKeyboard()
            } else {
                hideKeyboard(view)
            }
        }

        // below Android 6.0, re-apply the immersive status bar when the keyboard shows
        if (Build.VERSION.SDK_INT < 23) {
            KeyboardUtils.addListener(this, object : KeyboardUtils.KeyboardListener {
                override fun onKeyboardHidden(visibleHeight: Int) {}
                override fun onKeyboardShown(visibleHeight: Int) {
                    setImmersionStatusBar()
                }
            })
        }
    }

    /**
     * internal so EditorActionListener can call it. Matching is the same substring test as the
     * watcher, but it shows the full grid of results instead of suggestions. An empty value would
     * match every key, because every string contains "".
     */
    internal fun search(value: String) {
        binding.etSearch.clearFocus()

        // The watcher is detached while the field text is replaced, so the programmatic change
        // does not rebuild suggestions on top of the results.
        binding.etSearch.removeTextChangedListener(searchWatcher)
        binding.etSearch.setText(value)
        binding.etSearch.addTextChangedListener(searchWatcher)

        val matchMap = templateByName.filterKeys { it.contains(value, true) }

        if (matchMap.isNotEmpty()) {
            Analytics.onEventWithParam("Search_success", "cause", value)

            searchResults.clear()
            searchResults.addAll(matchMap.map { it.value })
            hasResults = value.isNotEmpty()
            showResultList()

            // Only successful queries enter history. An existing entry is moved to the front, so
            // the list stays free of duplicates and newest first.
            if (historyList.contains(value)) {
                historyList.remove(value)
            }
            historyList.add(0, value)

            saveHistory()
        }  else {
            showNoResult(value)
        }
    }

    /**
     * Opens the detail page for a result with its whole group as the pager list. The item counts
     * as "Recent" when its resId is in the saved recent list. The method does nothing when no
     * group matches or the content layout is missing.
     */
    private fun openDetail(item: TemplateItem) {
        var groupName = item.groupName
        if (groupName != "Recent") {
            val recentJson = AppConfigCache.getRecentJson()
            val recentSet: MutableSet<Int> = LinkedHashSet()

            if (!TextUtils.isEmpty(recentJson)) {
                val data = Gson().fromJson(recentJson, RecentData::class.java)
                if (data != null && !data.resids.isNullOrEmpty()) {
                    recentSet.addAll(data.resids!!)
                }
            }

            if (recentSet.contains(item.resId)) {
                groupName = "Recent"
            }
        }

        val list = TemplateListManager.templateGroups
        var group: TemplateGroup? = null
        // Groups are scanned from last to first and the first whose name starts with groupName
        // wins. For example, "Pop" picks a later "Popular" over an earlier "Pop".
        for (i in list.indices.reversed()) {
            val onlineGroup = list[i]
            if (groupName != null && onlineGroup.groupName?.startsWith(groupName) == true) {
                group = onlineGroup
                break
            }
        }
        if (group == null) return

        var startIndex = 0
        if (!group.resourceList.isNullOrEmpty()) {
            // indexOf gives -1 when the item is not in the group's list. That value is passed on
            // unchanged.
            startIndex = group.resourceList!!.indexOf(item)
        }

        val detailHeight = binding.layoutContent?.height ?: return

        // The detail page must have the group list and start index before navigation, because
        // prepareTransfer is called first. Request code 100 identifies the returned result.
        TemplateListManager.prepareTransfer(group.resourceList as ArrayList<TemplateItem>, startIndex)
        Log.e("SearchDetail",">>>>>>>${group.resourceList!!.size}")
        group.resourceList!!.forEach {
            Log.e("SearchDetail","id---${it.resId}")
        }
        ARouterHelper.navigate(RouterHelper.getInstance()
            .build("/home/detail")
            .withInt("detail_height", detailHeight)
            .withString("key_mv_from", ""), this@BeatlySearchActivity, 100)
    }

    /**
     * Creates the tag adapter on first use. Later calls only notify it, because it reads the
     * shared history list directly.
     */
    private fun refreshHistoryTags() {
        if (historyList.size > 0) {
            binding.layoutHistory.visibility = View.VISIBLE
            if (binding.tagHistory.adapter == null) {
                binding.tagHistory.adapter = HistoryAdapter(applicationContext)
            } else {
                val historyAdapter = binding.tagHistory.adapter

                historyAdapter!!.notifyDataSetChanged()
            }
        } else {
            binding.layoutHistory.visibility = View.GONE
        }
    }

    /**
     * Hides history, no-result and recommendations, then puts the list in suggestion mode.
     */
    private fun showSuggestions() {
        binding.layoutHistory.visibility = View.GONE
        binding.tvNoResult.visibility = View.GONE
        binding.layoutRecommend.visibility = View.GONE
        binding.rvSearch.visibility = View.VISIBLE

        binding.rvSearch.layoutManager = linearLayoutManager
        // Removes the grid spacing left by result mode. The divider is then added only when no
        // decoration remains, so repeated calls never stack dividers.
        for (i in 0 until binding.rvSearch.itemDecorationCount) {
            val decoration = binding.rvSearch.getItemDecorationAt(i)
            if (decoration == staggeredItemDecoration) {
                binding.rvSearch.removeItemDecoration(decoration)
            }
        }

        if (binding.rvSearch.itemDecorationCount == 0) {
            binding.rvSearch.addItemDecoration(dividerItemDecoration)
        }

        if (binding.rvSearch.adapter !== suggestAdapter) {
            binding.rvSearch.adapter = suggestAdapter
        } else {
            suggestAdapter.notifyDataSetChanged()
        }

        // Matches were found, so any pending no-result query is flushed now.
        reportNoResult()
    }

    /**
     * The idle page shows history and featured cards, unless a previous result list exists, in
     * which case that list is shown again.
     */
    private fun resetToIdleState() {
        binding.rvSearch.visibility = View.GONE
        binding.tvNoResult.visibility = View.GONE
        if (searchResults.size > 0) {
            showResultList()
        } else {
            refreshHistoryTags()
            bindFeaturedCards()
        }

        reportNoResult()
    }

    /**
     * Tracks the no-result query to report. A longer or equal query replaces the pending one, so
     * typing "abc" then "abcd" keeps only "abcd". A shorter query means the user is deleting, so
     * the pending query is reported instead and the shorter one is not stored.
     */
    private fun showNoResult(value: String) {
        if (value.length < pendingNoResultQuery.length) {
            reportNoResult()
        } else {
            pendingNoResultQuery = value
        }

        binding.tvSearch.visibility = View.GONE
        binding.rvSearch.visibility = View.GONE
        binding.layoutHistory.visibility = View.GONE
        binding.tvNoResult.visibility = View.VISIBLE

        binding.tvNoResult.text = java.lang.String.format(
            resources.getString(HomeResourceStrings.search_no_result),
            value)
        binding.tvRecommendTitle.text = resources.getString(HomeResourceStrings.search_recommend)

        // Featured cards are shown under the no-result message as alternatives.
        bindFeaturedCards()
    }

    /**
     * Puts the list in result mode and resets the scroll flags and bannerPosition, so the new list
     * can log a banner impression.
     */
    private fun showResultList() {
        isScrolling = false
        isUserScrolling = false
        bannerPosition = -1

        binding.tvSearch.visibility = View.GONE
        binding.layoutHistory.visibility = View.GONE
        binding.tvNoResult.visibility = View.GONE
        binding.layoutRecommend.visibility = View.GONE
        binding.rvSearch.visibility = View.VISIBLE

        // Removes the suggestion divider and adds grid spacing only when no decoration is left, so
        // it is never added twice.
        for (i in 0 until binding.rvSearch.itemDecorationCount) {
            val decoration = binding.rvSearch.getItemDecorationAt(i)
            if (decoration == dividerItemDecoration) {
                binding.rvSearch.removeItemDecoration(decoration)
            }
        }

        if (binding.rvSearch.itemDecorationCount == 0) {
            binding.rvSearch.addItemDecoration(staggeredItemDecoration)
        }

        // setLayoutManager does nothing when passed its current manager. Detaching it first forces
        // the grid to lay out again from scratch for the new results.
        if (binding.rvSearch.layoutManager == staggeredGridLayoutManager) {
            binding.rvSearch.layoutManager = null
        }
        binding.rvSearch.layoutManager = staggeredGridLayoutManager

        if (binding.rvSearch.adapter !== resultAdapter) {
            binding.rvSearch.adapter = resultAdapter
        } else {
            resultAdapter.notifyDataSetChanged()
        }

        // Each call replaces the previous listener, so exactly one scroll listener stays attached.
        resultScrollListener?.let { binding.rvSearch.removeOnScrollListener(it) }
        resultScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> {
                        isScrolling = true
                        isUserScrolling = true
                    }
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        // After a scroll stops, the highest visible position across both columns
                        // is checked. With 10 results the banner sits at position 10, so resting
                        // at the bottom logs one impression.
                        if (hasResults && isBannerOpen && isScrolling && binding.rvSearch.layoutManager is StaggeredGridLayoutManager) {
                            val manager = binding.rvSearch.layoutManager as StaggeredGridLayoutManager

                            val firstItemPositions = IntArray(2)
                            manager.findFirstVisibleItemPositions(firstItemPositions)
                            val firstVisiblePosition = min(firstItemPositions[0], firstItemPositions[1])
                            val lastItemPositions = IntArray(2)
                            manager.findLastVisibleItemPositions(lastItemPositions)
                            val lastVisiblePosition = max(lastItemPositions[0], lastItemPositions[1])

                            if (lastVisiblePosition > 0 && lastVisiblePosition != bannerPosition && lastVisiblePosition == searchResults.size) {
                                Analytics.onEvent("search_result_banner_show")
                            }

                            // Stored on every idle, so scrolling away and then back to the banner
                            // logs it again.
                            bannerPosition = lastVisiblePosition
                        }
                        isScrolling = false
                    }
                }
            }
        }
        binding.rvSearch.addOnScrollListener(resultScrollListener!!)

        reportNoResult()
    }

    private fun showKeyboard() {
        val imm = applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is opened for the search field, not for the view that gained focus.
        if (binding == null || binding.etSearch == null) return
        imm.showSoftInput(binding.etSearch, 0)
    }

    private fun hideKeyboard(view: View) {
        val imm = applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // HIDE_NOT_ALWAYS leaves a keyboard that was opened explicitly by the user.
        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * The recommendation section is hidden only when both featured templates are null. Each card's
     * label comes from CountryCodeStore, falling back to GroupNameUtils when empty, and tapping
     * the card searches that label. The new tag takes precedence over the hot tag.
     */
    private fun bindFeaturedCards() {
        if (topTemplate == null && secondTemplate == null) {
            binding.layoutRecommend.visibility = View.GONE
        } else {
            binding.layoutRecommend.visibility = View.VISIBLE
            topTemplate?.apply {
                var localString = CountryCodeStore.getLocalizedName(this@BeatlySearchActivity, this.resShowName)
                if (TextUtils.isEmpty(localString)) {
                    localString = GroupNameUtils.getShowName(topTemplate!!.resShowName)
                }
                Logger2.debug("BeatlySearchActivity", "Local string of ${this@apply.resShowName} is $localString")
                binding.tvRecommendFirst.text = localString
                binding.tvRecommendFirst.visibility = View.VISIBLE
                binding.layoutRecommendFirst.setOnClickListener {
                    // The label is the search text, so a tap finds results only if the label is
                    // contained in some lookup key.
                    if (localString == null) return@setOnClickListener
                    Analytics.onEventWithParam("Search_suggest_click", "cause", localString!!)
                    search(localString!!)
                }
                if (this@apply.isNew) {
                    binding.ivRecommendFirstTag.setImageResource(DrawableRes.ic_tag_new)
                    binding.ivRecommendFirstTag.visibility = View.VISIBLE
                } else if (this@apply.isHot) {
                    binding.ivRecommendFirstTag.setImageResource(DrawableRes.ic_tag_hot)
                    binding.ivRecommendFirstTag.visibility = View.VISIBLE
                } else {
                    binding.ivRecommendFirstTag.visibility = View.GONE
                }
            } ?: run {
                binding.layoutRecommendFirst.visibility = View.GONE
            }

            secondTemplate?.apply {
                var localString = CountryCodeStore.getLocalizedName(this@BeatlySearchActivity, this.resShowName)
                if (TextUtils.isEmpty(localString)) {
                    localString = GroupNameUtils.getShowName(secondTemplate!!.resShowName)
                }
                Logger2.debug("BeatlySearchActivity", "Local string of ${this@apply.resShowName} is $localString")
                binding.tvRecommendSecond.text = localString
                binding.layoutRecommendSecond.visibility = View.VISIBLE
                binding.layoutRecommendSecond.setOnClickListener {
                    if (localString == null) return@setOnClickListener
                    Analytics.onEventWithParam("Search_suggest_click", "cause", localString!!)
                    search(localString!!)
                }
                if (this@apply.isNew) {
                    binding.ivRecommendSecondTag.setImageResource(DrawableRes.ic_tag_new)
                    binding.ivRecommendSecondTag.visibility = View.VISIBLE
                } else if (this@apply.isHot) {
                    binding.ivRecommendSecondTag.setImageResource(DrawableRes.ic_tag_hot)
                    binding.ivRecommendSecondTag.visibility = View.VISIBLE
                } else {
                    binding.ivRecommendSecondTag.visibility = View.GONE
                }
            } ?: run {
                binding.layoutRecommendSecond.visibility = View.GONE
            }
        }
    }

    /**
     * New entries are inserted at the front, so trimming from the end drops the oldest queries
     * beyond 20. The UI is refreshed only once the binding exists, but the list is always saved as
     * JSON.
     */
    private fun saveHistory() {
        if (::binding.isInitialized) {
            if (historyList.size != 0) {
                while (historyList.size > 20) {
                    historyList.removeLast()
                }
            } else {
                binding.layoutHistory.visibility = View.GONE
            }

            // Refresh history UI
            (binding.tagHistory.adapter as? BaseAdapter)?.notifyDataSetChanged()
        }
        val historyJson = Gson().toJson(SearchHistory(historyList))
        AppConfigCache.setHistorySearch(historyJson)
    }

    /**
     * Sends the pending query once, then clears it. The event is skipped when the last reported
     * query contains it, so after "abcd" was sent, a pending "bc" stays unsent.
     */
    private fun reportNoResult() {
        if (!TextUtils.isEmpty(pendingNoResultQuery)
            && !reportedNoResultQuery.contains(pendingNoResultQuery)
        ) {
            Analytics.onEventWithParam("Search_no_result", "cause", pendingNoResultQuery)

            reportedNoResultQuery = pendingNoResultQuery
            pendingNoResultQuery = ""
        }
    }

    private inner class SuggestViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val suggestText: TextView = itemView.findViewById(HomeResourceIds.tv_suggest)
        val suggestIcon: ImageView = itemView.findViewById(HomeResourceIds.iv_icon)
    }

    /**
     * Reads the shared history list directly and inflates a new view for every tag without
     * recycling.
     */
    private inner class HistoryAdapter internal constructor(context: Context) : BaseAdapter() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getCount(): Int {
            return historyList.size
        }

        override fun getItem(position: Int): String {
            return historyList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        @SuppressLint("ViewHolder")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val tag = getItem(position)
            val view = inflater.inflate(LayoutRes.item_search_history, parent, false)

            val tagText: TextView = view.findViewById(HomeResourceIds.tv_history)
            tagText.text = tag

            return view
        }
    }

    private inner class SuggestionAdapter internal constructor() : RecyclerView.Adapter<SuggestViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(LayoutRes.item_search_matching, parent, false)

            return SuggestViewHolder(view)
        }

        /**
         * Colors the first case-insensitive occurrence of the query. For key "Glow" and query
         * "LO", the index is 1, so characters 1 to 3 ("lo") are highlighted. Tapping a suggestion
         * searches its full key.
         */
        override fun onBindViewHolder(holder: SuggestViewHolder, position: Int) {
            val key = suggestKeys[position]
            val item = suggestMap[key]

            val spannable = SpannableString(key)
            if (!TextUtils.isEmpty(query)) {
                val index = spannable.indexOf(query, ignoreCase = true)
                spannable.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(applicationContext, ColorRes.search_highlight)),
                    index, index + query.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE,
                )
            }

            holder.suggestText.text = spannable

            item?.apply {
                when {
                    isNew -> {
                        holder.suggestIcon.setImageResource(DrawableRes.ic_tag_new)
                        holder.suggestIcon.visibility = View.VISIBLE
                    }
                    isHot -> {
                        holder.suggestIcon.setImageResource(DrawableRes.ic_tag_hot)
                        holder.suggestIcon.visibility = View.VISIBLE
                    }
                    else -> {
                        holder.suggestIcon.visibility = View.GONE
                    }
                }

                holder.itemView.setOnClickListener {
                    search(key)
                }
            }
        }

        override fun getItemCount(): Int {
            return suggestKeys.size
        }
    }

    /**
     * Positions 0 to size-1 are templates. When the banner is enabled, position size is the
     * banner.
     */
    private inner class ResultAdapter internal constructor() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
            super.onViewAttachedToWindow(holder)

            // Covers a banner that becomes visible before the user scrolls, as in a short list.
            // Setting bannerPosition to the list size stops this from firing again.
            if (hasResults && !isUserScrolling && holder is DiversionViewHolder) {
                if (bannerPosition != searchResults.size) {
                    bannerPosition = searchResults.size
                    Analytics.onEvent("search_result_banner_show")
                }
            }
        }

        /**
         * Stops animated WebP playback and cancels the image load on recycle, so a reused holder
         * never shows an old image. If the activity is already destroyed, the image is only
         * dropped.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            if (holder is TemplateViewHolder) {
                val activity = this@BeatlySearchActivity

                val imageView = holder.imageView
                val drawable = imageView.drawable

                if (drawable is WebpDrawable) {
                    drawable.stop()
                }

                if (activity.isActivityDestroyed()) {
                    imageView.setImageDrawable(null)
                    return
                } else {
                    holder.imageTarget()
                    ImageLoader.with(activity).clear(holder.imageView)
                    holder.imageView.setImageDrawable(null)
                }
            }

            super.onViewRecycled(holder)
        }

        /**
         * The banner slot is type 3. Templates map by video ratio: "1:1" is 0, "16:9" is 1, and
         * anything else, including null, is 2 and uses the 9:16 layout.
         */
        override fun getItemViewType(position: Int): Int {
            if (position == searchResults.size) {
                return 3
            }

            val item = searchResults[position]
            val videoRatio = item.extraObject?.videoRatio

            return when (videoRatio) {
                "1:1" -> {
                    0
                }
                "16:9" -> {
                    1
                }
                else -> {
                    2
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(LayoutRes.item_search_1_1, parent, false)
                TemplateViewHolder(view)
            } else if (viewType == 1) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(LayoutRes.item_search_16_9, parent, false)
                TemplateViewHolder(view)
            } else if (viewType == 2) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(LayoutRes.item_search_9_16, parent, false)
                TemplateViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context)
                    .inflate(LayoutRes.item_search_banner, parent, false)
                DiversionViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TemplateViewHolder) {
                holder.bind(position)
            } else if (holder is DiversionViewHolder) {
                val viewType = getItemViewType(position)
                if (viewType == 3) {
                    holder.bind()

                    // Full span stretches the banner across both grid columns.
                    val params = holder.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams
                    params.isFullSpan = true
                }
            }
        }

        override fun getItemCount(): Int {
            return if (isBannerOpen) {
                searchResults.size + 1
            } else {
                searchResults.size
            }
        }

        private inner class TemplateViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val img: ImageView = itemView.findViewById(HomeResourceIds.item_icon)
            val imageView: ImageView
                get() = img

            /**
             * An animated WebP preview is used only when v2PreviewUrl ends in ".webp" and the
             * device level is above 0. Otherwise the v1 preview is used. Both URLs are resized to
             * the display target size. The WebP loader runs only if the resized URL still ends in
             * ".webp".
             */
            fun bind(position: Int) {
                val item = searchResults[position]
                val isWebp: Boolean
                val previewUrl: String?
                if (item.v2PreviewUrl != null
                    && item.v2PreviewUrl?.endsWith(".webp") == true
                    && DeviceLevel.getLevel(this@BeatlySearchActivity) > 0
                ) {
                    previewUrl = VibeBitmapServerUtil.resolveResizedUri(false, item.v2PreviewUrl ?: "", DisplayUtils.getTargetSize())
                    isWebp = true
                } else {
                    isWebp = false
                    previewUrl = VibeBitmapServerUtil.resolveResizedUri(false, item.v1PreviewUrl ?: "", DisplayUtils.getTargetSize())
                }

                Logger2.debug("pic_url", "url: $previewUrl")

                val resource = if (FullscreenHelper.useDarkPlaceholder()) DrawableRes.placeholder_dark else DrawableRes.placeholder_light

                val activity = this@BeatlySearchActivity
                // When the activity is already destroyed, nothing is loaded and no click listener
                // is set.
                if (activity.isActivityDestroyed()) {
                    return
                } else {
                    if (isWebp && previewUrl != null && previewUrl.endsWith(".webp")) {
                        ImageEngine.loadWebp(img, previewUrl, resource)
                    } else {
                        ImageLoader.with(activity).load(previewUrl).placeholder(resource).centerCrop().into(img)
                    }
                }

                itemView.setOnClickListener {
                    openDetail(item)
                }
            }

            fun imageTarget(): WebpTarget? {
                return null
            }
        }

        private inner class DiversionViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val icon: ImageView = itemView.findViewById(HomeResourceIds.item_icon)
            private val detailText: GradientColorTextView = itemView.findViewById(HomeResourceIds.tv_line_detail)

            /**
             * Loads the configured banner image, or the default drawable when no path is set or
             * loading fails. The headline gradient depends on the theme. A tap logs two events and
             * opens a route that navigateOptional may skip.
             */
            fun bind() {
                val searchListImagePath = DiversionFilmoraBean.getSearchListImagePath()
                if (!searchListImagePath.isNullOrEmpty()) {
                    ImageLoader.with(this@BeatlySearchActivity).load(searchListImagePath)
                        .error(DrawableRes.search_banner_default).centerCrop().into(icon)
                } else {
                    ImageLoader.with(this@BeatlySearchActivity).load(DrawableRes.search_banner_default)
                        .centerCrop().into(icon)
                }
                if (FullscreenHelper.isDarkTheme() || FullscreenHelper.isDeepTheme()) {
                    detailText.setGradientColors(
                        Color.parseColor("#E9A5FF"),
                        Color.parseColor("#A17EFF"),
                        Color.parseColor("#70D5FF")
                    )
                } else {
                    detailText.setGradientColors(
                        Color.parseColor("#FFB77E"),
                        Color.parseColor("#E383FF"),
                        Color.parseColor("#809BFF")
                    )
                }
                itemView.setOnClickListener {
                    Analytics.onEvent("search_result_banner_click")
                    Analytics.onEventWithParam("diversion_click", "from", "search_banner")
                    ARouterHelper.navigateOptional(
                        RouterHelper.getInstance().build("/other/filmorago"),
                        this@BeatlySearchActivity
                    )
                }
            }
        }
    }

    private inner class WebpTarget : BaseTarget<WebpDrawable>()

    /**
     * Holds the JSON shape used for saved history. Equality and hashing depend only on the list.
     */
    private class SearchHistory(val history: List<String>?) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SearchHistory) return false
            if (history != other.history) return false
            return true
        }

        override fun hashCode(): Int {
            return history?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "SearchHistory(history=$history)"
        }
    }

    /**
     * Shared by every instance of the activity. loadTemplateData appends to these and onDestroy
     * clears them, so the data lives only while an instance is open.
     */
    companion object {
        private var topTemplate: TemplateItem? = null
        private var secondTemplate: TemplateItem? = null

        private val templateByName = mutableMapOf<String, TemplateItem>()
        private val historyList = mutableListOf<String>()
    }
}
