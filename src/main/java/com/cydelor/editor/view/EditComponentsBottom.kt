/*
 * Builds a horizontal tab bar of editing tools as a RecyclerView inside a FrameLayout. The bar
 * starts invisible with all five entries, and configure must be called to drop unsupported
 * entries, show the bar and rebind. A click maps the item's view id back to a tab index and
 * consults mIntercept. It then records the selection, notifies mTabListener and rebinds, so the
 * pressed state follows selectedTab. Tab indices stay fixed while adapter positions shift as
 * entries are removed.
 */
package com.cydelor.editor.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics.Analytics
import com.cydelor.common.utils.DensityUtil
import com.cydelor.advanceditor.editbase.util.LogUtil
import com.cydelor.editor.RecyclerUtils
import com.cydelor.fxeditor.R
import com.calnonex.component.base.EnumComponentType

class EditComponentsBottom : FrameLayout, View.OnClickListener {

    /**
     * Holds the tab index, not the adapter position. Binding uses it to pick the item drawn as
     * pressed.
     */
    private var selectedTab = 0

    // 0: spiral; 1: background; 2: stroke; 3: blur; 4: filter
    var mCurrentTab = 0
        set(value) {
            // Assigning updates the selection but does not rebind, so pressed states refresh only
            // on the next notify. The scroll happens only when a tab listener is set and the tab
            // is still in the list.
            field = value
            selectedTab = value
            mTabListener?.let {
                val position = componentList.indexOfFirst { info -> info.index == selectedTab }
                if (position >= 0) {
                    RecyclerUtils.scrollToPosition(recyclerView, position)
                }
            }
        }
    var mTabListener: ((Int) -> Unit)? = null

    // Whether or not do not allow the edit.
    var mIntercept: ((Int) -> Boolean)? = null

    /**
     * Each entry pairs a fixed tab index with a view id, icon and title. Listeners receive the
     * index, and clicks are recognised by the id.
     */
    private val components = arrayOf(
        ComponentInfo(0, R.id.component_edit_spiral, R.drawable.edit_component_spiral_selector, R.string.str_home_title_spiral),
        ComponentInfo(1, R.id.component_edit_background, R.drawable.edit_component_background_selector, R.string.str_home_title_background),
        ComponentInfo(2, R.id.component_edit_stroke, R.drawable.edit_component_stroke_selector, R.string.str_home_title_stroke),
        ComponentInfo(3, R.id.component_edit_blur, R.drawable.edit_component_blur_selector, R.string.str_home_title_blur),
        ComponentInfo(4, R.id.component_edit_filter, R.drawable.edit_component_filter_selector, R.string.str_home_title_filter)
    )
    /**
     * Working copy that configure prunes. The adapter reads from this list, so positions differ
     * from indices once something is removed.
     */
    private val componentList = ArrayList<ComponentInfo>()

    private lateinit var adapter: RecyclerView.Adapter<ComponentHolder>
    private lateinit var recyclerView: RecyclerView

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        adapter = object : RecyclerView.Adapter<ComponentHolder>() {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComponentHolder {
                val itemView = ComponentItem(context)
                // Five items fit across the screen width. On a 1080-pixel screen each is 216
                // pixels less 6dp, with a fixed 50dp height.
                val lp = RelativeLayout.LayoutParams(
                    DensityUtil.getScreenWidth(context) / 5 - DensityUtil.dp2px(context, 6F), DensityUtil.dp2px(context, 50F))
                itemView.layoutParams = lp
                return ComponentHolder(itemView)
            }

            override fun onBindViewHolder(holder: ComponentHolder, position: Int) {
                val view = holder.itemView as ComponentItem
                view.setImage(componentList[position].iconRes)
                view.setText(componentList[position].titleRes)
                // onClick switches on the component id set here to recover the tab.
                view.setId(componentList[position].componentId)
                view.setOnClickListener(this@EditComponentsBottom)
                view.setImagePressed(
                    findPositionById(selectedTab) == position)
            }

            override fun getItemCount() = componentList.size

            // Linear search from tab index to adapter position. With spiral removed, tab 1 maps to
            // position 0, and a tab no longer listed yields -1, so no item is pressed.
            private fun findPositionById(id: Int): Int {
                componentList.forEachIndexed { index, componentInfo ->
                    if (componentInfo.index == id) {
                        return index
                    }
                }
                return -1
            }
        }

        recyclerView = RecyclerView(context).apply {
            val llm = LinearLayoutManager(context).apply {
                orientation = LinearLayoutManager.HORIZONTAL
            }
            layoutManager = llm
            adapter = this@EditComponentsBottom.adapter
        }
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            gravity = Gravity.CENTER
        })

        // Filled after the adapter is attached, and the bar stays invisible until configure runs.
        componentList.addAll(components)
        visibility = View.INVISIBLE
    }

    fun configure(floatSupport: Boolean, unsupportedFeatureList: List<EnumComponentType>) {
        LogUtil.debug(TAG, "Configure. float $floatSupport, unsupported feature $unsupportedFeatureList")
        // Filter the function not supported.
        if (!floatSupport) {
            // Without float support the spiral entry is dropped regardless of the feature list.
            componentList.removeAll { it.componentId == R.id.component_edit_spiral }
        }

        // Features without a matching branch leave the list unchanged. Repeating a feature does
        // nothing more, since removeAll finds nothing the second time.
        unsupportedFeatureList.forEach {
            when (it) {
                EnumComponentType.FILER -> {
                    componentList.removeAll { it.componentId == R.id.component_edit_filter }
                }
                EnumComponentType.BLUR -> {
                    componentList.removeAll { it.componentId == R.id.component_edit_blur }
                }
                EnumComponentType.STROKE -> {
                    componentList.removeAll { it.componentId == R.id.component_edit_stroke }
                }
                EnumComponentType.BACKGROUND -> {
                    componentList.removeAll { it.componentId == R.id.component_edit_background }
                }
                else -> {
                }
            }
        }

        // Shown only after pruning, and the full notify rebinds every remaining item.
        visibility = View.VISIBLE
        adapter.notifyDataSetChanged()
    }

    override fun onClick(v: View?) {
        // An unmatched id or a null view leaves tab at 0, the spiral index.
        var tab = 0
        when (v?.id) {
            R.id.component_edit_spiral -> {
                tab = 0
                Analytics.onEvent(context.applicationContext, "cutEdit_spiral_click")
            }
            R.id.component_edit_background -> {
                tab = 1
                Analytics.onEvent(context.applicationContext, "cutEdit_background_click")
            }
            R.id.component_edit_stroke -> {
                tab = 2
                Analytics.onEvent(context.applicationContext, "cutEdit_stroke_click")
            }
            R.id.component_edit_blur -> {
                tab = 3
                Analytics.onEvent(context.applicationContext, "cutEdit_blur_click")
            }
            R.id.component_edit_filter -> {
                tab = 4
                Analytics.onEvent(context.applicationContext, "cutEdit_filter_click")
            }
        }
        LogUtil.debug(TAG, "Click. tab $tab")
        // Should intercept or not.
        if (mIntercept?.invoke(tab) == true) {
            return
        }

        // Only selectedTab changes here while mCurrentTab keeps its earlier value. The full rebind
        // moves the pressed state.
        selectedTab = tab
        mTabListener?.invoke(tab)
        adapter.notifyDataSetChanged()
    }

    class ComponentInfo(
        val index: Int, val componentId: Int, val iconRes: Int, val titleRes: Int
    )

    class ComponentHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Returns the index of the first remaining tab. It throws IndexOutOfBoundsException if
     * configure removed every entry.
     */
    fun getFirstVisibleTab() = componentList[0].index

    companion object {
        private const val TAG = "EditComponentsBottom"
    }
}
