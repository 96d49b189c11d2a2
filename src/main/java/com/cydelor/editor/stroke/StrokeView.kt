package com.cydelor.editor.stroke

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics.Analytics
import com.cydelor.editor.DrawableProvider
import com.cydelor.editor.EditComponentBaseView
import com.cydelor.editor.ItemClickListener
import com.cydelor.editor.RecyclerUtils
import com.cydelor.editor.ResourceAdapter
import com.cydelor.editor.ResourceData
import com.cydelor.editor.view.ItemSpacingDecoration
import com.cydelor.editor.view.SeekBarLayout
import com.cydelor.facesegment.FaceSegmentEngine
import com.cydelor.fxeditor.R
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.static_edit.CellTypeEnum
import com.calnonex.component.base.component.static_edit.IStaticCellView as StaticCellView
import com.calnonex.component.base.component.stroke.IStrokeCallback as StrokeCallback
import com.calnonex.component.base.component.stroke.IStrokeComponent as StrokeComponent
import com.calnonex.component.base.component.stroke.StrokeType
import com.calnonex.component.stroke.StrokeConfig
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Editing panel for a stroke effect on a bound cell view. It offers a horizontal list of four
 * presets, a width seek bar, and a slide-in panel of edge colours or textures. Each change is
 * turned into a StrokeConfig built from the cell's mask bitmap and handed to the shared stroke
 * component. The component reports its result back through a callback.
 */
class StrokeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : EditComponentBaseView(context, attrs, defStyleAttr) {
    /**
     * Set for the whole slide of the edge panel and cleared only by the overlay animation's end
     * listener; while true, taps on the preset list are ignored.
     */
    private var isAnimating: Boolean = false

    private val scope = MainScope()
    /**
     * Preset order matters: index 0 is the "None" entry and indices 1 to 3 are the three stroke
     * styles, matching the positions the adapter reports on click.
     */
    private val resources = ArrayList<ResourceData>()
    private val s01Name by lazy { context.getString(R.string.str_s01) }
    private val s02Name by lazy { context.getString(R.string.str_s02) }
    private val s03Name by lazy { context.getString(R.string.str_s03) }
    private lateinit var edgeResourceView: StrokeEdgeResourceView
    private var strokeComponent: StrokeComponent? = null
    private var strokeBitmap: Bitmap? = null
    private var maskBitmap: Bitmap? = null
    private var cellView: StaticCellView? = null
    private var strokeResource: StrokeResource? = null
    /**
     * Default width of 10 also gives the seek bar's middle position, since setSeekBarProgress maps
     * 10 to progress 50.
     */
    private var strokeWidth = 10f
    private var previewBitmap: Bitmap? = null
    private var frontBitmap: Bitmap? = null

    var mOnStrokeTypeChanged: ((StrokeType) -> Unit)? = null

    private lateinit var resourceList: RecyclerView
    private var seekBarLayout: SeekBarLayout? = null
    private lateinit var adapter: ResourceAdapter

    private var strokeType = StrokeType.NONE
    /**
     * Starts true so presets can be picked before the first mask check finishes; checkState and
     * refreshStrokeEffect overwrite it from the mask outline.
     */
    private var canStroke = true

    /**
     * The labels are read from string resources through lazy properties, so they are resolved here
     * during construction. The order of the three calls matters: initViews inflates the layout,
     * and only then can initViewResources find the overlay and colour view inside it.
     */
    init {
        resources.add(ResourceData("", "None", false, "None", Color.parseColor("#B3505255")))
        resources.add(ResourceData("", s01Name, true, s01Name, Color.parseColor("#B36897FF")))
        resources.add(ResourceData("", s02Name, false, s02Name, Color.parseColor("#B3FFB558")))
        resources.add(ResourceData("", s03Name, true, s03Name, Color.parseColor("#B3EF5E44")))
        initComponent()
        initViews()
        initViewResources()
    }

    /**
     * Runs after a cell is bound. If the mask yields no usable outline, the stroke type falls back
     * to NONE and the cached mask is dropped. It also makes sure the "stroke" folder under
     * filesDir exists, using the IO dispatcher, then passes 1 or 0 to RecyclerUtils depending on
     * the result.
     */
    private fun checkState() {
        scope.launch {
            val checkJob = async { canStrokeWithMask() }
            canStroke = checkJob.await()
            if (!canStroke) {
                strokeType = StrokeType.NONE
                maskBitmap = null
            }
            Log.d("StrokeView", "jdoe::checkState. can stroke=$canStroke")
            withContext(Dispatchers.IO) {
                val dir = File("${context.filesDir.absolutePath}/stroke/")
                if (!dir.exists()) {
                    dir.mkdirs()
                }
            }
            RecyclerUtils.refreshItems(resourceList, if (canStroke) 1 else 0)
        }
    }

    /**
     * Returns true only when a mask can be decoded from the cell's maskImgPath and the outline
     * from FaceSegmentEngine has at least one non-zero pixel. A null or empty path, a failed
     * decode, or a null outline all give false.
     */
    private fun canStrokeWithMask(): Boolean {
        // load mask bitmap
        if (maskBitmap == null) {
            val maskImgPath = cellView?.maskImgPath
            Log.d("StrokeView", "jdoe::checkWeatherCanStroke. mask path=$maskImgPath")
            if (!maskImgPath.isNullOrEmpty()) {
                maskBitmap = BitmapFactory.decodeFile(maskImgPath)
            }
        }

        Log.d("StrokeView", "jdoe::checkWeatherCanStroke. mask=$maskBitmap")
        if (maskBitmap == null) return false

        val outline = FaceSegmentEngine.getOutlineByMask(maskBitmap!!, 0)
        Log.d("StrokeView", "jdoe::checkWeatherCanStroke. outline=$outline")
        // Walks the outline as a flat index: for a 4x3 outline, index 9 maps to x = 9 % 4 = 1 and
        // y = 9 / 4 = 2. The loop stops at the first non-zero pixel.
        return outline?.let { o -> (0 until o.width * o.height).any { o.getPixel(it % o.width, it / o.width) != 0 } } == true
    }

    /**
     * Rebuilds the stroke from the current fields and pushes it to the component. The scale is the
     * cell's scaleX, or 1 when the cell is not a View.
     */
    private fun applyStroke() {
        val scale = (cellView as? View)?.scaleX ?: 1f
        var texture: Bitmap? = null
        var color = Color.WHITE
        // A resource path containing "#" is parsed as a colour string; any other non-empty path is
        // opened as an asset and decoded into a texture. A null or empty path keeps white with no
        // texture.
        strokeResource?.path?.let { path ->
            if (path.isNotEmpty()) {
                if (!path.contains("#")) {
                    texture = context.assets.open(path).use { BitmapFactory.decodeStream(it) }
                } else {
                    color = Color.parseColor(path)
                }
            }
        }

        if (texture != null) {
            findViewById<StrokeColorView>(R.id.stroke_color_view).setTexture(texture)
        } else {
            findViewById<StrokeColorView>(R.id.stroke_color_view).setColor(color)
        }

        // The mask may have been dropped by checkState or recycleMaskBitmap, so it is reloaded
        // from the cell here. If it is still null, no config is sent.
        if (null == maskBitmap) {
            val maskImgPath = cellView?.maskImgPath
            if (!maskImgPath.isNullOrEmpty()) {
                maskBitmap = BitmapFactory.decodeFile(maskImgPath)
            }
        }
        maskBitmap?.let {
            val builder = StrokeConfig.Builder(it)
            builder.setScale(scale)
            builder.setStrokeWidth(strokeWidth)
            builder.setColor(color)
            builder.setTexture(texture)
            builder.setStrokeType(strokeType)
            val config = builder.build()
            strokeComponent?.setStrokeConfig(config)
        }
    }

    private fun initComponent() {
        strokeComponent = ComponentFactory.instance.strokeComponent
        strokeComponent?.let {
            it.setStrokeCallback(object : StrokeCallback {
                // Only stores the result when both the bitmap and a bound cell exist, so a result
                // that arrives before bindCellView is discarded.
                override fun onResultReady() {
                    val bitmap = it.getStrokeResult()
                    if (bitmap != null && cellView != null) {
                        cellView?.strokeBitmap = bitmap
                        previewBitmap = bitmap
                    }
                }

                override fun onFinish() {
                }

                override fun onCancel() {
                }
            })
        }
    }

    private fun initViewResources() {
        edgeResourceView = StrokeEdgeResourceView(context)
        // Choosing an edge colour or texture replaces strokeResource and re-renders straight away
        // with the current type and width.
        edgeResourceView.itemClickListener = { position, data ->
            strokeResource = data
            applyStroke()
        }
        edgeResourceView.findViewById<ImageView>(R.id.iv_quit).setOnClickListener {
            animatePanel(false)
        }
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The overlay fills the parent and sits over the stroke list. animatePanel slides it in
        // and out horizontally.
        params.gravity = Gravity.LEFT
        params.topMargin = context.resources.getDimensionPixelOffset(R.dimen.dp_8)
        val edgeLayout = findViewById<FrameLayout>(R.id.edit_stroke_component_overlay)
        edgeLayout.addView(edgeResourceView, params)

        findViewById<StrokeColorView>(R.id.stroke_color_view).setOnClickListener {
            animatePanel(true)
        }
    }

    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.edit_component_stroke_list, this, true)
        resourceList = findViewById(R.id.rv_component_bottom)
        resourceList.addItemDecoration(ItemSpacingDecoration(context))
        resourceList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        resourceList.itemAnimator = null

        adapter = ResourceAdapter(context)
        adapter.applyItemLayout(R.layout.edit_component_resource_item)
        // Icons are looked up by data.path, which must be one of the four preset labels; any other
        // path throws.
        adapter.setDrawableProvider(object : DrawableProvider {
            override fun getDrawableRes(position: Int, data: ResourceData): Int {
                return when (data.path) {
                    "None" -> R.drawable.ic_stroke_default
                    s01Name -> R.drawable.ic_stroke_s01
                    s02Name -> R.drawable.ic_stroke_s02
                    s03Name -> R.drawable.ic_stroke_s03
                    else -> throw IllegalArgumentException("Impossible!")
                }
            }
        })
        adapter.setItemClickListener(object : ItemClickListener {
            override fun onItemClick(position: Int, data: ResourceData): Boolean {
                // Returns false whether or not the click was handled. During a panel animation the
                // click is dropped without logging.
                return if (isAnimating) {
                    false
                } else {
                    Analytics.logEvent(context.applicationContext, "edit_stroke_template", "templateid", data.name)
                    onResourceSelected(position, data)
                    false
                }
            }
        })
        resourceList.adapter = adapter
        // Clears the selection before the data arrives, so no preset is highlighted at first.
        adapter.selectItem(-1)
        adapter.updateData(resources, false)
    }

    /**
     * Expects bindSeekBar to have run already, because seekBarLayout is dereferenced with !! in
     * both branches.
     */
    private fun onResourceSelected(position: Int, data: ResourceData) {
        when (data.path) {
            "None" -> {
                strokeType = StrokeType.NONE
                strokeWidth = 10f
                resetStroke()
                seekBarLayout!!.visibility = View.GONE
                findViewById<StrokeColorView>(R.id.stroke_color_view).isEnabled = false
                setAdapterIndex(position)
                mOnStrokeTypeChanged?.invoke(strokeType)
            }
            else -> {
                // When the last mask check failed, a stroke preset is refused with a toast and
                // neither the selection nor the type changes.
                if (!canStroke) {
                    showErrorToast()
                    return
                }

                // Every stroke preset starts again at width 10, which moves the seek bar to
                // progress 50.
                strokeWidth = 10f
                setSeekBarProgress(strokeWidth)
                seekBarLayout!!.visibility = View.VISIBLE
                findViewById<StrokeColorView>(R.id.stroke_color_view).isEnabled = true

                strokeType = when (data.path) {
                    s01Name -> StrokeType.S01
                    s02Name -> StrokeType.S02
                    s03Name -> StrokeType.S03
                    else -> throw IllegalArgumentException("Impossible!")
                }
                setAdapterIndex(position)
                mOnStrokeTypeChanged?.invoke(strokeType)
                applyStroke()
            }
        }
    }

    private fun showErrorToast() {
        // ToastLimiter gates how often the error toast can appear.
        if (ToastLimiter.isAvailable()) {
            Toast.makeText(context.applicationContext, R.string.str_stroke_error, Toast.LENGTH_SHORT).show()
        }
    }

    private fun recycleMaskBitmap() {
        // Skips recycle on a bitmap that is already recycled. The field is nulled in either case,
        // so the next check decodes the mask again.
        maskBitmap?.takeIf { !it.isRecycled }?.recycle()
        maskBitmap = null
    }

    /**
     * Clears the cell's stroke bitmap and puts the width, edge panel, colour swatch and chosen
     * resource back to their defaults. It does not change strokeType; the caller sets it.
     */
    private fun resetStroke() {
        cellView?.strokeBitmap = null
        strokeWidth = 10f
        setSeekBarProgress(strokeWidth)
        edgeResourceView.resetToDefault()
        findViewById<StrokeColorView>(R.id.stroke_color_view).resetColor()
        strokeResource = null
    }

    /**
     * Showing slides the stroke list left by its own width while the overlay starts one width to
     * the right and moves to 0. Hiding reverses both movements and sets the overlay to GONE when
     * its animation ends. Both slides take 600 ms.
     */
    private fun animatePanel(show: Boolean) {
        isAnimating = true
        if (show) {
            findViewById<ConstraintLayout>(R.id.edit_stroke_component)
                .animate()
                .translationX(-1f * findViewById<ConstraintLayout>(R.id.edit_stroke_component).width)
                .setDuration(600)
                .start()

            findViewById<FrameLayout>(R.id.edit_stroke_component_overlay)
                .translationX = 1f * findViewById<ConstraintLayout>(R.id.edit_stroke_component).width
            findViewById<FrameLayout>(R.id.edit_stroke_component_overlay).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.edit_stroke_component_overlay)
                .animate()
                .translationX(0f)
                .setDuration(600)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        isAnimating = false
                    }
                })
                .start()
        } else {
            findViewById<ConstraintLayout>(R.id.edit_stroke_component)
                .animate()
                .translationX(0f)
                .setDuration(600)
                .start()

            findViewById<FrameLayout>(R.id.edit_stroke_component_overlay)
                .animate()
                .translationX(1f * findViewById<ConstraintLayout>(R.id.edit_stroke_component).width)
                .setDuration(600)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<FrameLayout>(R.id.edit_stroke_component_overlay).visibility = View.GONE
                        isAnimating = false
                    }
                })
                .start()
        }
    }

    /**
     * Redraws only the previously selected row and the new one; a negative position such as -1 is
     * skipped.
     */
    private fun setAdapterIndex(position: Int) {
        val old = adapter.selectedPosition
        adapter.selectedPosition = position
        if (old >= 0) {
            adapter.notifyItemChanged(old)
        }
        if (position >= 0) {
            adapter.notifyItemChanged(position)
        }
    }

    private fun setSeekBarProgress(strokeWith: Float) {
        this.strokeWidth = strokeWith
        // Maps a width to the 0 to 100 progress scale, where 20 is full: width 10 gives 10 / 20 *
        // 100 = 50, and width 5 gives 25.
        val progress = ((strokeWith - 1 + 1) / 20F * 100).roundToInt()
        seekBarLayout!!.setProgress(progress, false)
    }

    fun bindCellView(cellView: StaticCellView) {
        // Stored codes 1 to 4 map to DEFAULT, S01, S02 and S03; any other code, including 0, means
        // NONE.
        strokeType = when (cellView.strokeType) {
            1 -> StrokeType.DEFAULT
            2 -> StrokeType.S01
            3 -> StrokeType.S02
            4 -> StrokeType.S03
            else -> StrokeType.NONE
        }
        strokeWidth = cellView.strokeWidth
        strokeResource = StrokeResource(false, cellView.strokeResource)
        // cellView must be set before checkState, because canStrokeWithMask reads the mask path
        // from it.
        this.cellView = cellView
        this.strokeBitmap = cellView.strokeBitmap
        this.frontBitmap = cellView.frontBitmap
        checkState()
        mTouchEnable?.invoke(CellTypeEnum.FRONT.viewType)
    }

    /**
     * Recycles the cached mask first so the check decodes the cell's current mask. A stroke is
     * re-applied only if one is active and the new mask still has an outline.
     */
    fun refreshStrokeEffect() {
        scope.launch {
            recycleMaskBitmap()
            val checkJob = async { canStrokeWithMask() }
            canStroke = checkJob.await()
            if (canStroke && strokeType != StrokeType.NONE) {
                applyStroke()
            }
        }
    }

    override fun bindSeekBar(seeker: SeekBarLayout) {
        seekBarLayout = seeker
        seekBarLayout!!.visibility = if (strokeType == StrokeType.NONE) GONE else VISIBLE
        seekBarLayout!!.setProgressTransformer(object : SeekBarLayout.ProgressTransformer {
            override fun format(progress: Int): String {
                // Turns progress 0 to 100 into a displayed width of 1 to 20: 0 shows 1, 100 shows
                // 20, and 75 gives 15.25, shown as 15. Progress 50 is shown as 10.
                val stroke = progress / 100f * 19f + 1
                val offset = if (seekBarLayout!!.progress == 50) 10f else stroke
                return offset.roundToInt().toString()
            }
        })
        seekBarLayout!!.setOnSeekBarChangeListener(object : SeekBarLayout.SimpleOnSeekBarChangeListener() {
            override fun onStopTrackingTouch(bar: SeekBar) {
                // The width is committed only when dragging stops, not on each change. Progress 50
                // gives 50 / 100 * 19 + 1 = 10.5.
                strokeWidth = seekBarLayout!!.progress / 100f * 19f + 1
                Log.d("EditComponentActivity", "strokeWidth: $strokeWidth")
                applyStroke()
            }
        })
    }

    override fun setEditable(editable: Boolean) {
        if (editable) {
            mTouchEnable?.invoke(CellTypeEnum.FRONT.viewType)
        }
    }

    override fun isReady(): Boolean {
        // Ready only when the selected adapter item exists and its charge flag is true; with no
        // item, the result is false.
        return adapter.getItem(adapter.selected)?.charge ?: false
    }

    override fun onDestroy() {
        // Cancelling the scope stops any pending mask check from writing state or touching the
        // list after teardown, and the cached mask is then released.
        scope.cancel()
        recycleMaskBitmap()
        setBitmap(strokeBitmap)
    }
}
