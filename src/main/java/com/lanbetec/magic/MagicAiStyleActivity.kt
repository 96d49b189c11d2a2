/*
 * Shows the style templates for the gender passed in by the creation screen, in a three-column
 * grid. onCreate starts loadData before it builds the adapter. loadData asks
 * MagicStyleResViewModel for the styles; on failure or an empty result it shows the error view,
 * and otherwise it hides that view and submits the list. Both paths dismiss the loading dialog if
 * it is showing. Retry shows the dialog and reloads, and tapping a style routes to
 * /gallery/magicstyledetail with skin, gender and the tapped position.
 */
package com.lanbetec.magic

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.RouterHelper
import com.cydelor.base.util.navigationOptional
import com.cydelor.base.view.GridSpacingItemDecoration
import com.cydelor.base.view.LottieLoadingDialog
import immersion.ImmersionCallback
import category.CategoryUtils
import analytics.Analytics
import res.DimenResources
import databinding.MagicAiStyleBinding

class MagicAiStyleActivity : BaseEditActivity(), ImmersionCallback {
    private val binding by lazy {
        MagicAiStyleBinding.inflate(layoutInflater)
    }
    private val viewModel by viewModels<MagicStyleResViewModel>()
    /**
     * Gender and skin are read once from the extras set by the creation screen; both default to 0.
     */
    private val gender by lazy { intent.getIntExtra("intent_magic_style_gender", 0) }
    private val skin by lazy { intent.getIntExtra("intent_magic_style_skin", 0) }
    private var styleAdapter: MagicStyleAdapter? = null
    private var loadingDialog: LottieLoadingDialog? = null
    private val imagePath by lazy { intent.getStringExtra("intent_magic_style_image_path") ?: "" }

    private fun loadData() {
        // The first lambda is the failure path and the trailing lambda receives the loaded items.
        viewModel.loadStyles(gender, {
            binding.errorView.visibility = View.VISIBLE
            if (loadingDialog?.isShowing == true) {
                loadingDialog?.dismiss()
            }
        }) { items ->
            if (items.isNullOrEmpty()) {
                binding.errorView.visibility = View.VISIBLE
                if (loadingDialog?.isShowing == true) {
                    loadingDialog?.dismiss()
                }
            } else {
                binding.errorView.visibility = View.GONE
                if (loadingDialog?.isShowing == true) {
                    loadingDialog?.dismiss()
                }
                // The list goes to whichever adapter is set when the callback runs.
                styleAdapter?.submitList(items)
            }
        }
    }

    private fun onRefreshClicked(view : View) {
        // The dialog is created on the first retry and then reused for later retries.
        if (loadingDialog == null) {
            loadingDialog = LottieLoadingDialog(this)
        }
        loadingDialog?.show()
        loadData()
    }

    private fun onBackClicked(view : View) {
        onBackPressed()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Loading starts before the grid and its adapter are set up.
        loadData()

        val notchHeight = statusBarHeightNotch
        if (CategoryUtils.cachedStatusBarHeight == null
            || notchHeight != CategoryUtils.cachedStatusBarHeight
        ) {
            binding.statusBar.layoutParams.height = statusBarHeightNotch
        }
        binding.styleList.apply {
            layoutManager = GridLayoutManager(
                this@MagicAiStyleActivity,
                3,
                GridLayoutManager.VERTICAL,
                false
            )
            styleAdapter = MagicStyleAdapter(this@MagicAiStyleActivity)
            adapter = styleAdapter
            val spacing = context.resources.getDimensionPixelSize(
                DimenResources.gridSpacing
            )
            // Uses the same column count as the layout manager, with one spacing value for both
            // directions.
            addItemDecoration(GridSpacingItemDecoration(3, spacing, spacing, true, false))
            styleAdapter?.onItemClick = {
                val item = styleAdapter?.currentList!![it]
                Analytics.track("roop_style_click", "type", item?.groupId.toString())
                RouterHelper.getInstance()
                    .build("/gallery/magicstyledetail")
                    .withInt("intent_magic_style_skin", skin)
                    .withInt("intent_magic_style_gender", gender)
                    .withInt("intent_magic_style_item_pos", it)
                    .navigationOptional(this@MagicAiStyleActivity)
            }
        }
        binding.btnRetry.setOnClickListener { onRefreshClicked(it) }
        binding.btnBack.setOnClickListener { onBackClicked(it) }
    }

    override fun onResume() {
        super.onResume()
        // Logged on every resume.
        Analytics.track("roop_style_show")
    }

    override fun getRoute(): String {
        return "/gallery/magicstyle"
    }
}
