/*
 * Runs the AI photo expansion screen, where the user picks how far to extend a photo and then
 * starts generation. A two-page ViewPager2 holds a proportion page (a percentage bar) and a free
 * page (a ratio list), and swiping between them is turned off. The two tabs switch pages, and each
 * page change applies its mode to the AiExpandView. Generating decodes the photo off the main
 * thread, builds ExpandParams and saves a smaller JPEG copy. It then returns to the main thread
 * and opens the fusion task route, directly for pro users and after an ad otherwise.
 * proportionIndex, currentPage and the ratio selection are saved in instance state and must be
 * restored before setupViewPager runs.
 */
package com.cydelor.edit.aiphoto

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.jeremyliao.liveeventbus.LiveEventBus
import com.cydelor.advanceditor.photoedit.filter.FixBugLinearLayoutManager
import com.cydelor.base.AppConfigCache
import com.cydelor.base.RouterHelper
import com.cydelor.base.bean.ExpandMode
import com.cydelor.base.engine.withPressEffect
import com.cydelor.base.identifier
import com.cydelor.base.util.navigateOptional
import com.cydelor.common.utils.BitmapSaver
import com.cydelor.common.utils.ClickGuard
import com.cydelor.common.utils.Logger2
import com.cydelor.edit.ColorRes
import com.cydelor.edit.DrawableRes
import com.cydelor.edit.StringRes2
import com.cydelor.edit.view.AiExpandView
import com.cydelor.edit.view.NodePointProcessBar
import viewbinding.ActivityAiPhotoExpandBinding
import viewbinding.ItemAiExpandFreeBinding
import viewbinding.ItemAiExpandProportionBinding
import model.ExpandParams
import model.ItemInfo
import app.example.ChoiceAdapter
import analytics.Analytics
import toast.ToastUtils
import immersion.ImmersionCallback
import imaging.BitmapUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/**
 * @file:   AiPhotoExpandActivity
 *
 * 用于处理AI扩图页面
 */
class AiPhotoExpandActivity : AiPhotoEditBaseActivity(), ImmersionCallback {

    /**
     * PERCENT_LABELS and PROPORTION_VALUES are read with the same index, so index 2 shows "150%"
     * on the bar and sends 150 as the proportion value.
     */
    companion object {
        // 比例标签
        private val PERCENT_LABELS = listOf("110%", "125%", "150%", "200%", "300%")

        // 和标签对应的 和PERCENT_LABELS 保持一致，用于选择后获取比例
        private val PROPORTION_VALUES = listOf(110, 125, 150, 200, 300)
    }

    private lateinit var binding: ActivityAiPhotoExpandBinding

    // 比例模式索引
    private var proportionIndex = 2
    /**
     * 0 means the proportion page and any larger value means the free page; TabClickRunnable reads
     * it to choose which tab to click once the pager is first drawn.
     */
    private var currentPage = 0
    /**
     * Handed to the proportion bar together with PERCENT_LABELS; how the bar uses it is decided
     * inside NodePointProcessBar.
     */
    private val pageIndexSet = setOf(0, 1, 2)

    /**
     * Each entry has a display name, an icon and a width/height pair. In free mode the selected
     * entry is passed to setParentImage, and its name is the key used to restore the selection
     * after recreation.
     */
    private val ratioList = listOf(
        ItemInfo("9:16", DrawableRes.ic_ratio_9_16, Pair(720, 1280)),
        ItemInfo("2:3", DrawableRes.ic_ratio_2_3, Pair(800, 1200)),
        ItemInfo("3:4", DrawableRes.ic_ratio_3_4, Pair(900, 1200)),
        ItemInfo("1:1", DrawableRes.ic_ratio_1_1, Pair(1024, 1024)),
    )

    /**
     * Lazy, so the adapter is built on first use, which is either the restore in onCreate or
     * FreePageHolder. Its analytics turn the ratio name "9:16" into "9_16".
     */
    private val ratioAdapter by lazy {
        ChoiceAdapter(ratioList).apply {
            setOnItemSelectedListener {
                Logger2.d(logTag, "onItemClick: $it")
                Analytics.logEvent(
                    "tools_expand_ratio_click",
                    mapOf(
                        "from" to "Free",
                        "ratio" to it.name.replace(":", "_"),
                    )
                )
                // Re-applies whatever mode the view is in without refreshing the template, so a
                // new ratio resizes the frame right away.
                refreshExpand(binding.aiExpandView, getPhotoPath()!!)
            }
        }
    }

    /**
     * Both fields are written on the IO coroutine in generate and read on the main thread in
     * runGenerateOnUi. They are cleared at the start of each run so a result from an earlier run
     * is never sent.
     */
    private var expandParams: ExpandParams? = null
    private var bitmapSavePath: String? = null
    /**
     * Holds the result of the last setScaledImage or setParentImage call; when it is false,
     * finishIfFailed shows a toast and closes the screen.
     */
    private var expandSuccess = true

    override fun getAdContainer(): ViewGroup = binding.flAdContainer

    override fun getCropContainer(): ViewGroup = binding.flCropContainer

    /**
     * Read live from the container, so it is 0 until the layout has been measured.
     */
    private val cropWidth: Int
        get() = binding.flCropContainer.width

    private val cropHeight: Int
        get() = binding.flCropContainer.height

    override fun getLogTag(): String = "AiPhotoExpandActivity"

    /**
     * Runs after every applyExpandMode call, so one failed image setup ends the activity.
     */
    private fun finishIfFailed() {
        if (!expandSuccess) {
            ToastUtils.show(this, getString(StringRes2.expand_failed))
            finish()
        }
    }

    override fun getReplaceButton(): View = binding.topBarLayout.ivReplace

    override fun getBackButton(): View = binding.topBarLayout.ivBack

    override fun getTopNotchView(): View = binding.viewTopNotchTool

    override fun isViewInitialized(): Boolean = ::binding.isInitialized

    /**
     * The template name joins groupName (spaces become "_") and resId; a group "Summer Set" with
     * resId 12 logs "Summer_Set_12", and a null group logs "none_12".
     */
    override fun onReplaceClick() {
        if (templateItem != null) {
            val name = (templateItem!!.groupName ?: "none").replace(" ", "_") + "_${templateItem!!.resId}"
            Analytics.logEvent("tools_ratio_photo_replace_click", mapOf("templates" to name))
        }
        super.onReplaceClick()
    }

    override fun onRefreshExpand() {
        refreshExpand(binding.aiExpandView, getPhotoPath()!!, true, true)
    }

    /**
     * The view is refreshed with the new path before the base class is told about the replacement.
     */
    override fun onPhotoPicked(path: String) {
        refreshExpand(binding.aiExpandView, path, true, true)
        onPhotoReplaced(path)
    }

    /**
     * 生成
     */
    private fun generate() {
        expandParams = null
        bitmapSavePath = null

        lifecycleScope.launch(Dispatchers.IO) {
            val path = getPhotoPath()!!
            // The source name is the text between the last "/" and the last ".", so "/a/b/cat.png"
            // gives "cat". A name with no dot after its last slash is used whole.
            val fileName = path.substringAfterLast("/").substringBeforeLast(".")

            // The photo is decoded twice at two size limits. scale is the width ratio of the
            // smaller decode to the larger one; widths of 1000 and 750 give 0.75, so a free-mode
            // left margin of 40 becomes 30 after truncation.
            val bitmap = BitmapSaver.decodeBitmap(path, 1024, 1024)
            val newBitmap = BitmapSaver.decodeBitmap(path, 768, 768)
            // If either decode fails, the coroutine stops and expandParams stays null, so
            // runGenerateOnUi is never reached.
            if (bitmap == null || newBitmap == null) {
                ToastUtils.show(this@AiPhotoExpandActivity, getString(StringRes2.image_load_failed))
                return@launch
            }

            val scale = newBitmap.width.toFloat() / bitmap.width

            val params = ExpandParams()
            // Proportion mode sends the chosen percentage. Free mode sends the four scaled margins
            // from the view. Both send the smaller bitmap's size.
            if (binding.aiExpandView.expandMode == ExpandMode.EXPAND_PROPORTION_MODE) {
                params.mode = ExpandMode.EXPAND_PROPORTION_MODE
                params.proportionValue = PROPORTION_VALUES[proportionIndex]
                params.height = newBitmap.height
                params.width = newBitmap.width
            } else {
                val location = binding.aiExpandView.location
                params.mode = ExpandMode.EXPAND_FREE_MODE
                params.top = (location.top * scale).toInt()
                params.bottom = (location.bottom * scale).toInt()
                params.left = (location.left * scale).toInt()
                params.right = (location.right * scale).toInt()
                params.height = newBitmap.height
                params.width = newBitmap.width
            }
            expandParams = params
            Logger2.d(logTag, "generate: ExpandParams: ${expandParams?.toJsonString()}")

            // Output goes to an "expand" folder under the app files directory. mkdir creates only
            // that one level, and a source named "cat" is saved as "expand_cat.jpg", replacing any
            // earlier save with the same name.
            val dirPath = applicationContext.filesDir.absolutePath + File.separator + "expand"
            File(dirPath).apply {
                if (!exists()) {
                    mkdir()
                }
                bitmapSavePath = dirPath + File.separator + "expand_" + fileName + ".jpg"
            }.also {
                BitmapUtils.saveBitmap(newBitmap, bitmapSavePath!!)
                // Both bitmaps are recycled once saved because nothing uses them afterwards.
                newBitmap.recycle()
                bitmap.recycle()
                Logger2.d(logTag, "bitmapSavePath: $bitmapSavePath")

                // Switches back to the main thread because the next step checks activity state and
                // may show an ad.
                runOnUiThread {
                    runGenerateOnUi()
                }
            }
        }
    }

    private fun runGenerateOnUi() {
        // The activity may have been destroyed while the IO work ran.
        if (isActivityDestroyed()) {
            return
        }
        if (bitmapSavePath.isNullOrEmpty() || expandParams == null) {
            return
        }
        Logger2.d(logTag, "To process:  ${getPhotoPath()}")
        // Pro users go straight to generation; everyone else goes through runAfterAd with the same
        // runnable.
        if (AppConfigCache.appStorage.isProUser(false)) {
            generateRunnable.run()
        } else {
            runAfterAd(generateRunnable)
        }
    }

    /**
     * Kept as a Runnable so the one action can be run directly or handed to runAfterAd.
     */
    private val generateRunnable = Runnable {
        launchFaceFusion()
    }

    /**
     * The route gets a one-item photo list, the template, the trace extra passed in with the
     * intent and the params as JSON; if expandParams were null, toString would send the text
     * "null".
     */
    private fun launchFaceFusion() {
        onStartGenerate()

        RouterHelper.getInstance()
            .build("/gallery/facecombinetask")
            .withString("face_fusion_from", "tool_expand")
            .withStringArrayList("intent_photo_path", ArrayList<String>().apply { add(getPhotoPath().toString()) })
            .withParcelable("key_mv_entry_info", templateItem)
            .withString("key_aigc_or_face_trace",  intent.getStringExtra("key_aigc_or_face_trace"))
            .withString("tool_params", expandParams?.toJsonString().toString())
            .navigateOptional(this)
    }

    override fun setupViewPager() {
        super.setupViewPager()
        binding.viewPager.apply {
            // A limit of 2 keeps both pages created, so the ratio list and the proportion bar keep
            // their state when the tabs switch.
            offscreenPageLimit = 2

            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                // Position 0 is view type 1 (proportion) and position 1 is view type 2 (free).
                // onBindViewHolder is empty because each holder wires itself in its init block.
                override fun getItemViewType(position: Int): Int {
                    return if (position == 0) 1 else 2
                }
                override fun getItemCount(): Int = 2
                override fun onCreateViewHolder(
                    parent: ViewGroup,
                    viewType: Int
                ): RecyclerView.ViewHolder {
                    return if (viewType == 1) {
                        ProportionPageHolder(ItemAiExpandProportionBinding.inflate(LayoutInflater.from(parent.context), parent, false))
                    } else {
                        FreePageHolder(ItemAiExpandFreeBinding.inflate(LayoutInflater.from(parent.context), parent, false))
                    }
                }
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                }
            }

            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrollStateChanged(state: Int) {
                }

                // 选中某一页，粗粒度回调
                override fun onPageSelected(position: Int) {
                    // currentPage tracks the selection, and the matching mode is applied to the
                    // expand view right away.
                    Logger2.d(logTag, "onPageSelected: $position")
                    currentPage = position
                    if (position == 0) {
                        applyExpandMode(binding.aiExpandView, ExpandMode.EXPAND_PROPORTION_MODE, getPhotoPath()!!)
                    } else {
                        applyExpandMode(binding.aiExpandView, ExpandMode.EXPAND_FREE_MODE, getPhotoPath()!!)
                    }
                }
            })

            // 禁用滑动
            isUserInputEnabled = false
        }

        // Each tab sets the pager page and swaps the tab styles; the mode itself changes through
        // onPageSelected.
        binding.tvProportion.setOnClickListener {
            binding.viewPager.currentItem = 0
            activateTab(binding.tvProportion)
            deactivateTab(binding.tvFree)
        }
        binding.tvFree.setOnClickListener {
            binding.viewPager.currentItem = 1
            activateTab(binding.tvFree)
            deactivateTab(binding.tvProportion)
        }

        // Runs once just before the pager's first draw and clicks the tab for the restored
        // currentPage, so the page, the tab styles and the mode agree after a restart.
        OneShotPreDrawListener.add(binding.viewPager, TabClickRunnable(binding.viewPager, this, binding))

        // ClickGuard drops rapid repeat taps so generate is not started twice.
        binding.flGenerate.root.withPressEffect().setOnClickListener {
            if (ClickGuard.isValidClick()) {
                if (templateItem != null) {
                    val name = (templateItem!!.groupName ?: "none").replace(" ", "_") + "_${templateItem!!.resId}"
                    Analytics.logEvent("tools_template_generate_click", mapOf("templates" to name))
                }
                generate()
            }
        }
        // Called here and again in onResume so the generate button reflects the current pro
        // status.
        updateAdVisibility()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base onCreate may already have finished the activity, and then no views are built.
        if (isActivityDestroyed()) {
            return
        }
        binding = ActivityAiPhotoExpandBinding.inflate(layoutInflater)
        setContentView(binding.rootLayout)

        // Restoring before setupViewPager lets TabClickRunnable and the free page see the saved
        // state. A ratio name that is not found (index -1) leaves the adapter's default selection.
        savedInstanceState?.let { outState ->
            outState.getString("___RATIO_NAME___")?.let { ratioName ->
                ratioAdapter.items.indexOfFirst { it.name == ratioName }.let {
                    if (it != -1) {
                        ratioAdapter.setSelectedIndex(it)
                    }
                }
            }
            // The defaults match the field initial values: the 150% entry and the proportion page.
            proportionIndex = outState.getInt("___PROPORTION_INDEX___", 2)
            currentPage = outState.getInt("___CURRENT_PAGE___", 0)
        }
        // Any "finishAiExpand" event closes this screen; its string value is only logged.
        LiveEventBus.get("finishAiExpand", String::class.java).observe(this) {
            onFinishEvent(it)
        }
        setupViewPager()
        initData()

        templateItem?.let {
            Analytics.logEvent("tools_edit_show", mapOf("from" to it.identifier()))
        }
    }

    override fun onResume() {
        super.onResume()
        updateAdVisibility()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("___PROPORTION_INDEX___", proportionIndex)
        // These three keys must match the ones read back in onCreate.
        outState.putString("___RATIO_NAME___", ratioAdapter.selectedItem.name)
        outState.putInt("___CURRENT_PAGE___", binding.viewPager.currentItem)
    }

    /**
     * 更新广告显示情况
     */
    private fun updateAdVisibility() {
        // Pro users have both the generate content and the ad container hidden; for others the
        // content is shown and the ad container visibility is left unchanged.
        if (AppConfigCache.appStorage.isProUser(false)) {
            binding.flGenerate.generateContent.visibility = View.GONE
            binding.flAdContainer.visibility = View.GONE
        } else {
            binding.flGenerate.generateContent.visibility = View.VISIBLE
        }
    }

    /**
     * 处理结束事件
     */
    private fun onFinishEvent(event_key: String) {
        Logger2.d(logTag, "event_key:$event_key")
        finish()
    }

    //激活 tab
    private fun activateTab(tab: TextView){
        tab.isSelected = true
        // The selected tab gets an indicator drawable under its text and 16sp bold text;
        // deactivateTab clears the drawable and goes back to 15sp regular.
        tab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, DrawableRes.tab_indicator)
        tab.setTextColor(ContextCompat.getColor(this, ColorRes.tab_text_selected))
        tab.textSize = 16f
        tab.typeface = Typeface.DEFAULT_BOLD
    }

    // 取消激活tab
    private fun deactivateTab(tab: TextView){
        tab.isSelected = false
        tab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        tab.setTextColor(ContextCompat.getColor(this, ColorRes.tab_text_normal))
        tab.textSize = 15f
        tab.typeface = Typeface.DEFAULT
    }

    /**
     * Re-applies the view's current mode with the given path; any other mode does nothing.
     */
    private fun refreshExpand(view: AiExpandView, path:String, refreshTemplate: Boolean = false, keepEditHistory: Boolean = false) {
        Logger2.d(logTag, "refresh: ${view.expandMode}, index: $proportionIndex")
        when (view.expandMode) {
            ExpandMode.EXPAND_PROPORTION_MODE -> applyExpandMode(view, ExpandMode.EXPAND_PROPORTION_MODE, path, refreshTemplate, keepEditHistory)
            ExpandMode.EXPAND_FREE_MODE -> applyExpandMode(view, ExpandMode.EXPAND_FREE_MODE, path, refreshTemplate, keepEditHistory)
            else -> {}
        }
    }

    /**
     * 应用扩图模式，对页面元素进行重置
     */
    private fun applyExpandMode(view: AiExpandView, mode: ExpandMode, path:String, refreshTemplate: Boolean = false, keepEditHistory: Boolean = false) {
        Logger2.d(logTag, "setExpandMode: $mode, index: $proportionIndex")
        if (mode == ExpandMode.EXPAND_PROPORTION_MODE) {
            // Height is passed before width, together with the chosen percentage, for example 150
            // at index 2.
            expandSuccess = view.setScaledImage(refreshTemplate, cropHeight, cropWidth, PROPORTION_VALUES[proportionIndex], path, keepEditHistory)
        } else if (mode == ExpandMode.EXPAND_FREE_MODE) {
            // Free mode is laid out from the ratio item selected in ratioAdapter.
            expandSuccess = view.setParentImage(cropHeight, cropWidth, ratioAdapter.selectedItem, path, keepEditHistory)
        }
        finishIfFailed()
    }

    override fun getRouterPath(): String = "/edit/aiphotoexpand"

    /**
     * The bar gets its labels and click listener once, when the holder is created.
     */
    inner class ProportionPageHolder(private val view: ItemAiExpandProportionBinding) : RecyclerView.ViewHolder(view.root) {
        init {
            view.proportionBar.setData(PERCENT_LABELS, pageIndexSet)
            view.proportionBar.setNodeClickListener(ProportionNodeClickListener(this@AiPhotoExpandActivity))
        }
        inner class ProportionNodeClickListener(private val activity: AiPhotoExpandActivity) : NodePointProcessBar.OnNodeClickListener {
            override fun onNodeClick(index: Int) {
                Logger2.d(activity.logTag, "onNodeClick: current: ${activity.proportionIndex}, index: $index")
                // Indexes outside PROPORTION_VALUES are ignored, so a bad node index cannot cause
                // an out-of-range read.
                if (index >= 0 && index < PROPORTION_VALUES.size) {
                    // 记录
                    Analytics.logEvent(
                        "tools_expand_ratio_click",
                        mapOf(
                            "from" to "Proportion",
                            "ratio" to PERCENT_LABELS[index],
                        )
                    )

                    // Choosing the largest value, 300, also shows a tip toast.
                    if (PROPORTION_VALUES[index] == 300) {
                        ToastUtils.show(activity, activity.getString(StringRes2.expand_300_tip))
                    }
                    activity.proportionIndex = index
                    // Refreshes the template as well but, unlike a photo change, does not ask to
                    // keep edit history.
                    activity.refreshExpand(activity.binding.aiExpandView, activity.getPhotoPath()!!, true)
                }
            }
        }
    }

    /**
     * The free page shares the activity's ratioAdapter, so its selection is the same one read by
     * applyExpandMode and saved in instance state.
     */
    inner class FreePageHolder(private val view: ItemAiExpandFreeBinding) : RecyclerView.ViewHolder(view.root) {
        init {
            view.freeList.apply {
                adapter = ratioAdapter
                layoutManager = FixBugLinearLayoutManager(this@AiPhotoExpandActivity, RecyclerView.HORIZONTAL, false)
                addItemDecoration(createItemDecoration(this, ratioAdapter.items.size))
            }
        }
    }

    /**
     * Uses performClick so the normal tab listener sets the page and the tab styles in one place.
     */
    class TabClickRunnable(
        private val view: View,
        private val activity: AiPhotoExpandActivity,
        private val binding: ActivityAiPhotoExpandBinding
    ) : Runnable {
        override fun run() {
            if (activity.currentPage > 0) {
                binding.tvFree.performClick()
            } else {
                binding.tvProportion.performClick()
            }
        }
    }
}
