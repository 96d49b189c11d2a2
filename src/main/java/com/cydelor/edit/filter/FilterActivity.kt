package com.cydelor.edit.filter

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.bean.StaticElement
import com.cydelor.base.util.FileUtil
import com.cydelor.edit.EditResourceIds
import com.cydelor.mediabridgelib.bean.Filter
import immersion.ImmersionCallback
import picture.editor.pictureeditor.pics.fx.R
import java.io.File

/**
 * Filter page of the video template editor (/edit/videofilter): the slot "key_index" of the
 * template's "elementList" gets one of the downloaded filters (the folders and LUT images in the
 * filter folder) or none, at an intensity; confirming hands the list back as "elementList" with
 * RESULT_OK, closing hands nothing back. Above the downloaded ones, the content server's filter
 * groups (FilterAdapter): tapping a filter of a group downloads it into the filter folder and
 * chooses it at the intensity the server gives.
 */
class FilterActivity : BaseEditActivity(), ImmersionCallback {

    private lateinit var elements: ArrayList<StaticElement>
    private var index = 0
    private var filterPath: String? = null
    private var intensity = 1f

    override fun getPagePath(): String = "/edit/videofilter"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = intent.getParcelableArrayListExtra<StaticElement>("elementList")
        index = intent.getIntExtra("key_index", 0)
        val element = list?.getOrNull(index)
        if (element == null) {
            finish()
            return
        }
        elements = list
        filterPath = element.filterPath
        intensity = element.filterPath?.let { element.intensityMap[it] } ?: 1f

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF000000.toInt()) }
        val preview = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        element.localImageTargetPath?.let { preview.setImageBitmap(BitmapFactory.decodeFile(it)) }
        root.addView(preview, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        val seekBar = SeekBar(this)
        root.addView(seekBar.apply {
            id = EditResourceIds.progress_bar
            max = 100
            progress = (intensity * 100).toInt()
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar?, p: Int, fromUser: Boolean) { intensity = p / 100f }
                override fun onStartTrackingTouch(bar: SeekBar?) {}
                override fun onStopTrackingTouch(bar: SeekBar?) {}
            })
        })
        val groups = RecyclerView(this).apply {
            id = EditResourceIds.recyclerView
            layoutManager = CenterLayoutManager(this@FilterActivity).also { it.orientation = RecyclerView.HORIZONTAL }
        }
        val serverFilters = FilterAdapter(this, object : FilterAdapter.FilterSelectListener {
            override fun onFilterSelected(filter: Filter?, name: String?, intensity: Float) {
                filterPath = filter?.mRoot?.takeIf { name != "noneFilter" }
                if (filterPath != null) seekBar.progress = (intensity * 100).toInt()
            }
        }, groups)
        groups.adapter = serverFilters
        // the list resets the choice to the original when it arrives; the slot's filter is found again
        filterPath?.let { serverFilters.locateFilter(Filter(this, it)) }
        root.addView(groups, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (96 * resources.displayMetrics.density).toInt()))
        val names = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        names.addView(filterRow(getString(R.string.filter_none_p11), null))
        filters().forEach { names.addView(filterRow(it.nameWithoutExtension, it.path)) }
        root.addView(ScrollView(this).apply { addView(names) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        val buttons = LinearLayout(this).apply { gravity = Gravity.CENTER }
        buttons.addView(TextView(this).apply {
            id = EditResourceIds.icon_close
            setText(R.string.edit_back)
            setPadding(32, 32, 32, 32)
            setOnClickListener { onBackPressed() }
        })
        buttons.addView(TextView(this).apply {
            id = EditResourceIds.icon_confirm
            setText(R.string.filter_apply_p11)
            setPadding(32, 32, 32, 32)
            setOnClickListener { confirm() }
        })
        root.addView(buttons)
        setContentView(root)
    }

    /** The downloaded filters: each folder, or LUT image, in the filter folder, by name. */
    private fun filters(): List<File> =
        File(FileUtil.getFilterDir(this)).listFiles()?.filter { !it.name.startsWith(".") }?.sortedBy { it.name }.orEmpty()

    private fun filterRow(name: String, path: String?) = TextView(this).apply {
        text = name
        tag = path
        setTextColor(0xFFFFFFFF.toInt())
        setPadding(32, 24, 32, 24)
        isSelected = path == filterPath
        setOnClickListener { filterPath = path }
    }

    private fun confirm() {
        val element = elements[index]
        element.filterPath = filterPath
        element.filterName = filterPath?.let { File(it).nameWithoutExtension }
        filterPath?.let { element.intensityMap[it] = intensity }
        setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra("elementList", elements))
        finish()
    }
}
