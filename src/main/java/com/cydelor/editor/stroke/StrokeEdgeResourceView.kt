/*
 * Shows a two-tab picker of stroke edge resources, a color tab and a texture tab, each a
 * horizontal RecyclerView page filled with string lists from AssetsResourceManager. The
 * constructor builds both pages, wires the tab labels to onClick, attaches the color page and
 * starts both loads, whose callbacks fill the matching page. A tap in either page goes through
 * onItemSelected, which refreshes the other page's adapter when the tapped type differs from the
 * last one and then reports the type and item to itemClickListener. currentTab tracks which page
 * is attached, while selectedType tracks which page owns the latest choice.
 */
package com.cydelor.editor.stroke

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.common.utils.DensityUtil
import com.cydelor.editor.AssetsResourceManager
import com.cydelor.fxeditor.R

class StrokeEdgeResourceView(context: Context) : RelativeLayout(context), View.OnClickListener {

    /**
     * Index 0 holds the color page and index 1 the texture page; each index equals that page's
     * type, and the class indexes pages by type throughout.
     */
    private val pages: MutableList<Page> = mutableListOf()
    /**
     * Index checked in the color page when it fills; the color list must hold more than 6 entries
     * or fillResources throws IndexOutOfBoundsException.
     */
    private var defaultPosition: Int = 6
    /**
     * 0 while the color page is attached, 1 while the texture page is attached.
     */
    private var currentTab: Int = 0
    /**
     * Starts at 0, matching the default item checked in the color page.
     */
    private var selectedType: Int = 0

    /**
     * Receives the page type (0 color, 1 texture) and the tapped item.
     */
    var itemClickListener: ((tab: Int, item: StrokeResource) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.edit_stroke_edge_resource_layout, this, true)
        pages.add(Page(context).also {
            it.type = 0
        })
        pages.add(Page(context).also {
            it.type = 1
        })
        currentTab = 0
        findViewById<TextView>(R.id.tab_stroke_color).text = resources.getString(R.string.str_stroke_color)
        findViewById<TextView>(R.id.tab_stroke_color).isSelected = true
        findViewById<TextView>(R.id.tab_stroke_color).setOnClickListener(this)

        findViewById<TextView>(R.id.tab_stroke_texture).text = resources.getString(R.string.str_stroke_texture)
        findViewById<TextView>(R.id.tab_stroke_texture).isSelected = false
        findViewById<TextView>(R.id.tab_stroke_texture).setOnClickListener(this)

        // Only the color page is attached at first, matching currentTab 0; the texture page is
        // still filled by its load callback while detached.
        findViewById<FrameLayout>(R.id.stroke_edge_resources).addView(pages[0])

        loadColorResources()
        loadTextureResources()
    }

    private fun loadColorResources() {
        Log.d("StrokeEdgeResourceView", "jdoe::load color resources ")
        AssetsResourceManager.instance.loadColorList {
            Log.d("StrokeEdgeResourceView", "jdoe::load color resources done")
            pages[0].fillResources(it)
        }
    }

    private fun loadTextureResources() {
        Log.d("StrokeEdgeResourceView", "jdoe::load texture resources ")
        AssetsResourceManager.instance.loadTextureList {
            Log.d("StrokeEdgeResourceView", "jdoe::load texture resources done")
            pages[1].fillResources(it)
        }
    }

    /**
     * Example: selectedType is 0 and the user taps a texture, so type 1 differs, the color page's
     * adapter refreshes and selectedType becomes 1; a second texture tap skips the refresh.
     */
    private fun onItemSelected(type: Int, position: Int, item: StrokeResource) {
        if (type != selectedType) {
            when (type) {
                0 -> pages[1].resourceAdapter.refresh()
                1 -> pages[0].resourceAdapter.refresh()
            }
            selectedType = type
        }

        itemClickListener?.invoke(type, item)
    }

    /**
     * performClick on the color tab is a no-op when that tab is already showing. Both adapters are
     * refreshed, then item 6 is checked again in the color page.
     */
    fun resetToDefault() {
        findViewById<TextView>(R.id.tab_stroke_color).performClick()
        pages.forEach {
            it.resourceAdapter.refresh()
            if (it.type == 0) {
                it.selectDefaultItem()
                selectedType = 0
            }
        }
    }

    /**
     * Each branch returns early when its tab is already showing, so repeated taps leave the
     * container untouched.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tab_stroke_color -> {
                if(currentTab == 0){
                    return
                }
                currentTab = 0
                findViewById<TextView>(R.id.tab_stroke_color).isSelected = true
                findViewById<TextView>(R.id.tab_stroke_texture).isSelected = false
                // The color page's adapter is refreshed only when the latest choice came from the
                // texture page.
                if (selectedType == 1) {
                    pages[0].resourceAdapter.refresh()
                }
                // A view can have only one parent, so the container is emptied before the other
                // page is added; the removed page stays in pages for reuse.
                findViewById<FrameLayout>(R.id.stroke_edge_resources).removeAllViews()
                findViewById<FrameLayout>(R.id.stroke_edge_resources).addView(pages[0])
            }

            R.id.tab_stroke_texture -> {
                if(currentTab == 1){
                    return
                }
                currentTab = 1
                findViewById<TextView>(R.id.tab_stroke_color).isSelected = false
                findViewById<TextView>(R.id.tab_stroke_texture).isSelected = true
                if (selectedType == 0) {
                    pages[1].resourceAdapter.refresh()
                }
                findViewById<FrameLayout>(R.id.stroke_edge_resources).removeAllViews()
                findViewById<FrameLayout>(R.id.stroke_edge_resources).addView(pages[1])
            }

            else -> {}
        }
    }

    /**
     * One horizontal list of StrokeResource items. Its type picks the fill rules in fillResources
     * and is passed with every tap.
     */
    inner class Page(context: Context) : RecyclerView(context) {
        var type: Int = 0
        private val items: MutableList<StrokeResource> = mutableListOf()
        private var selectedIndex = -1

        lateinit var resourceAdapter: ResourceAdapter

        /**
         * Drops the image and color arguments and adds the page's type, so the outer view knows
         * which page was tapped.
         */
        private val clickBlock: (index: Int, item: StrokeResource, image: Drawable?, color: Int?) -> Unit =
            { index, item, _, _ ->
                onItemSelected(type, index, item)
            }

        init {
            layoutManager = LinearLayoutManager(context).apply { orientation = LinearLayoutManager.HORIZONTAL }
            resourceAdapter = ResourceAdapter(clickBlock)
            adapter = resourceAdapter

            addItemDecoration(object : ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
                    // 2 dp on each side and 4 dp above and below, converted to pixels, so two
                    // neighboring items sit 4 dp apart.
                    outRect.left = DensityUtil.toPx(context, 2f)
                    outRect.right = DensityUtil.toPx(context, 2f)
                    outRect.top = DensityUtil.toPx(context, 4f)
                    outRect.bottom = DensityUtil.toPx(context, 4f)
                }
            })
        }

        /**
         * Each string is appended to items as an unchecked StrokeResource, so every call lengthens
         * the list.
         */
        fun fillResources(resources: List<String>) {
            Log.d("StrokeEdgeResourceView", "jdoe::fill resource. type=${type}")
            when (type) {
                0 -> {
                    resources.forEach { res ->
                        items.add(StrokeResource(false, res))
                    }

                    // With no selection recorded (-1), the item at defaultPosition is checked and
                    // selected in the adapter before the list is handed over.
                    if (this.selectedIndex == -1) {
                        this.items[defaultPosition].isChecked = true
                        resourceAdapter.selectPosition(defaultPosition)
                    }

                    resourceAdapter.updateItems(true, items)
                    Log.d("StrokeEdgeResourceView", "jdoe::load color resources done. size=${items.size}")
                }

                1 -> {
                    resources.forEach { res ->
                        items.add(StrokeResource(false, res))
                    }
                    resourceAdapter.updateItems(false, items)
                    Log.d("StrokeEdgeResourceView", "jdoe::load texture resources done. size=${items.size}")

                }
            }
        }

        fun selectDefaultItem() {
                // Item 6 is hard-coded here, the same index as defaultPosition's starting value;
                // notifyDataSetChanged then rebinds every row.
                this.items[6].isChecked = true
                resourceAdapter.selectPosition(6)
                resourceAdapter.notifyDataSetChanged()

        }
    }
}
