package com.cydelor.home.main

import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import toast.ToastUtils
import category.CategoryUtils
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.RouterHelper
import com.cydelor.store.extension.model.TemplateGroup
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.engine.ImageEngine
import com.cydelor.base.getNormalizedShowName
import com.cydelor.base.manager.TemplateListManager
import com.cydelor.base.util.ARouterHelper
import com.cydelor.base.util.GlideHelper
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.ClickGuard
import com.cydelor.common.utils.NetworkUtils
import com.cydelor.home.DialogResIds
import com.cydelor.home.HomeResourceStrings
import com.cydelor.home.main.adapter.TemplatesAdapter
import immersion.ImmersionCallback
import databinding.AiPhotoTemplatesBinding

/**
 * Shows all templates of one [TemplateGroup] in a two-column grid and opens
 * the detail page when a template is clicked.
 */
class AiPhotoTemplatesActivity : BaseEditActivity(), ImmersionCallback {

    companion object {
        private const val TAG = "AiPhotoTemplatesActivity"
        /**
         * Both spacing values are read once from the application resources when the companion
         * object is first used, so every instance of this page shares the same pixel offsets.
         */
        private val itemSpacingVertical =
            AppContextHolder.get().resources.getDimensionPixelOffset(DialogResIds.itemSpacingVertical)
        private val itemSpacingHorizontal =
            AppContextHolder.get().resources.getDimensionPixelOffset(DialogResIds.itemSpacingHorizontal)
    }

    private lateinit var binding: AiPhotoTemplatesBinding

    /**
     * Set from the "resource" extra in onCreate; the lazy templatesAdapter reads it on first
     * access, so it must be assigned before initView runs.
     */
    private var templateGroup: TemplateGroup? = null
    /**
     * Set when a template is clicked; onPause clears it and schedules one adapter refresh, so each
     * click leads to at most one refresh.
     */
    private var isRefreshOrientation = false

    override fun getPagePath(): String = "/home/main/secondary"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AiPhotoTemplatesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must come before initView, because initView reaches templatesAdapter, whose initializer
        // uses templateGroup.
        templateGroup = intent.getParcelableExtra("resource")

        initView()
    }

    private fun initView() {
        // The placeholder's height is changed only when the notch-aware status bar height differs
        // from the value cached in CategoryUtils.
        if (getStatusBarHeightNotch() != CategoryUtils.statusBarHeight) {
            binding.statusBar.layoutParams.height = getStatusBarHeightNotch()
        }

        ImageEngine.addTouchFeedback(binding.ivBack).setOnClickListener {
            onBackClicked(it)
        }

        // Falls back to an empty title when no group was passed in.
        binding.tvTitle.text = templateGroup?.getNormalizedShowName() ?: ""

        val rvSecond = binding.rvTemplates
        val layoutManager = GridLayoutManager(rvSecond.context, 2, GridLayoutManager.VERTICAL, false)
        rvSecond.layoutManager = layoutManager
        templatesAdapter.attachTo(rvSecond)
        rvSecond.adapter = templatesAdapter
        // Template cards take one column; any trailing rows (e.g. footer) span the full width.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Positions inside the item list take one of the two spans, and any other position
                // takes both. For example, with 5 items, positions 0 to 4 return 1 and position 5
                // returns 2.
                return if (position >= 0 && position < templatesAdapter.items.size) 1 else 2
            }
        }

        val spacing = createItemDecoration(rvSecond)
        rvSecond.addItemDecoration(spacing)
        // The scroll listener lets toTopHelper follow the scroll position of the grid.
        rvSecond.addOnScrollListener(toTopHelper.scrollListener)
        binding.ivTop.setOnClickListener {
            onToTopClicked(it)
        }

        // Without a network the grid is still built, and only a toast is shown.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show(this, getString(HomeResourceStrings.noNetwork))
        }
    }

    private fun onToTopClicked(view: View) {
        // ClickGuard throttles repeated taps, as it also does for the back button.
        if (ClickGuard.isAllowed()) {
            binding.rvTemplates.scrollToPosition(0)
            toTopHelper.reset()
        }
    }

    private fun onBackClicked(view: View) {
        if (ClickGuard.isAllowed()) {
            finish()
        }
    }

    private fun createItemDecoration(parent: RecyclerView): RecyclerView.ItemDecoration {
        // Every cell gets horizontal spacing on both sides, and only first-row cells get no top
        // spacing. The isFirstColumn argument is not used.
        return ImageEngine.createDecoration(
            parent
        ) { rect, isFirstColumn, isFirstRow ->
            rect.top = if (isFirstRow) 0 else itemSpacingVertical
            rect.left = itemSpacingHorizontal
            rect.right = itemSpacingHorizontal
        }
    }

    /**
     * Built on first access in initView; each click opens the detail page and then sets
     * isRefreshOrientation.
     */
    private val templatesAdapter by lazy {
        TemplatesAdapter(
            templateGroup!!,
            onItemClick = { group, _, index ->
                openDetail(group, index)
                isRefreshOrientation = true
            }
        )
    }

    private val toTopHelper by lazy {
        // Lazy because binding is assigned only in onCreate and must not be read earlier.
        ToTopHelper.create(this@AiPhotoTemplatesActivity, binding.ivTop)
    }

    private fun openDetail(templateGroup: TemplateGroup, position: Int) {
        val list = templateGroup.resourceList
        // The full template list and the clicked index are handed to TemplateListManager before
        // navigation starts, together with the root view's current height as detail_height.
        TemplateListManager.prepareTransfer(list as ArrayList<TemplateItem>, position)
        ARouterHelper.navigateWithTransition(
            RouterHelper.getInstance().build("/home/detail")
                .withInt("detail_height", binding.root.height)
                .withString("key_mv_from", ""),
            this, 100
        )
    }

    /**
     * Returning false removes this idle handler after one run, so Glide is resumed once, at the
     * first idle moment after each onResume.
     */
    private fun handleIdle(): Boolean {
        GlideHelper.resumeGlide(this)
        return false
    }

    private fun refreshAdapter() {
        // The delayed callback can fire after the activity is gone, which is why this check is
        // made.
        if (!isActivityDestroyed()) {
            templatesAdapter.refreshData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isRefreshOrientation = true
    }

    override fun onPause() {
        super.onPause()
        // Image loading stays paused while the page is in the background, until the idle handler
        // added in onResume resumes it.
        GlideHelper.pauseGlide(this)
        templatesAdapter.pauseTracking()
        // Example: clicking a template sets the flag, and opening the detail page triggers
        // onPause, which clears the flag and refreshes the adapter 500 ms later.
        if (isRefreshOrientation) {
            isRefreshOrientation = false
            // When mHandler is null, no refresh is scheduled.
            mHandler?.postDelayed({
                refreshAdapter()
            }, 500L)
        }
    }

    override fun onResume() {
        super.onResume()
        Looper.myQueue().addIdleHandler {
            handleIdle()
        }
        // Resumes the tracking that onPause paused.
        templatesAdapter.resumeTracking()
    }
}
