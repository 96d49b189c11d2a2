/*
 * Shows a horizontal strip of photo or layer thumbnails above a playback bar with a play icon, a
 * seek bar and elapsed and total time labels. initView builds the adapter and wires its callbacks:
 * the interceptor can veto item clicks, and the OnItemClickListener receives the rest. The view
 * stays disabled until setLayerData gets a non-empty element list. The seek bar runs on a fixed
 * 0..100,000,000 scale; the progress property maps a 0..1 fraction onto it, and totalTime turns a
 * position into the elapsed-time text, so setTotalTime should come before any seeking.
 */
package com.cydelor.edit.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.example.CombineEditorPhotoAdapter

import com.cydelor.base.bean.StaticElement
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.common.utils.ScreenUtils
import com.cydelor.edit.DimenRes
import com.cydelor.edit.DrawableRes
import com.calnonex.component.base.component.static_edit.ILayerImageData
import com.calnonex.component.base.component.static_edit.icellview.ILayer
import databinding.CombineEditorPhotoListBinding

class CombineEditorPhotoList @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr) {
    companion object {
        // Formats a duration in milliseconds as mm:ss
        private fun formatDuration(duration: Long): String {
            // Whole seconds are kept and the remainder is dropped; for example 125,999 ms gives
            // 125 s, which becomes "02:05". Minutes are not wrapped into hours, so 6,000,000 ms
            // gives "100:00".
            val seconds = duration / 1000
            var minutesText = (seconds / 60).toString()
            var secondsText = (seconds % 60).toString()
            if (minutesText.length < 2) {
                minutesText = "0$minutesText"
            }
            if (secondsText.length < 2) {
                secondsText = "0$secondsText"
            }
            return "$minutesText:$secondsText"
        }
    }

    private val binding: CombineEditorPhotoListBinding = CombineEditorPhotoListBinding.inflate(
        LayoutInflater.from(context), this, true
    )

    private var adapter: CombineEditorPhotoAdapter? = null
    private var aeEnabled = false
    var selectedIndex: Int = 0
        set(value) {
            // Returns early only when both the field and the adapter already hold the value. The
            // adapter is re-synced if its selection was changed directly, as initElements does by
            // setting -1.
            if (field == value && adapter?.selectedPosition == value) {
                return
            }
            val old = field
            field = value
            adapter?.let {
                it.selectedPosition = field
                // Old may be -1, meaning no selection, which has no row to redraw.
                if (old >= 0) {
                    it.notifyItemChanged(old)
                }
                it.notifyItemChanged(value)
                // Scrolls so the newly selected thumbnail is on screen.
                binding.photoRecyclerView.scrollToPosition(it.selectedPosition)
            }
        }
    private var itemClickInterceptor: ((Int) -> Boolean)? = null
    private var itemClickListener: OnItemClickListener? = null
    private var elementCount = 0
    private var tracking: Boolean = false
    private var progressListener: SeekBar.OnSeekBarChangeListener? = null
    private var totalTime = 0L

    val photosListTop: Int
        get() = binding.photoRecyclerView.top

    var progress: Float = 0f
        set(value) {
            field = value
            // Maps a 0..1 fraction onto the seek bar's scale; for example 0.25 becomes 25,000,000.
            // This fires onProgressChanged with fromUser false, which updates the time label but
            // does not notify progressListener.
            binding.progressSeekBar.progress = (1e8f * value).toInt()
        }
    val aeCurrentLayer: ILayer?
        get() = adapter?.selectedLayer


    init {
        initView()
    }

    private fun initView() {
        val recyclerView = binding.photoRecyclerView
        val linearLayoutManager = LinearLayoutManager(recyclerView.context)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        recyclerView.setLayoutManager(linearLayoutManager)
        // With no item animator, the notifyItemChanged calls in selectedIndex redraw rows without
        // a change animation.
        recyclerView.itemAnimator = null
        recyclerView.addItemDecoration(
            PhotoListItemDecoration(
                recyclerView,
                this
            )
        )


        adapter = CombineEditorPhotoAdapter(context).apply {
            // Without an interceptor this returns false, so the click is never vetoed.
            onItemClickCheck = {
                itemClickInterceptor?.invoke(it) ?: false
            }
            listener = object :
                CombineEditorPhotoAdapter.OnItemActionListener {
                override fun onLayerSelected(pos: Int, layer: ILayer) {
                    itemClickListener?.onAeTextClick(pos, layer)
                }

                override fun onItemClicked(direction: Boolean, pos: Int, layer: Float, layers: Int) {
                    // The float layer value is truncated toward zero before it is passed on.
                    itemClickListener?.onPhotoClick(direction, pos, layer.toInt(), layers)
                }

            }
        }
        binding.photoRecyclerView.adapter = adapter

        binding.progressSeekBar.apply {
            // The seek bar uses the same 100,000,000 scale as the progress setter and
            // onProgressChanged.
            max = (100000000 * 1.0f).toInt()
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        progressListener?.onProgressChanged(seekBar, progress, true)
                    }
                    // For example, position 50,000,000 with totalTime 120,000 gives 60,000 ms,
                    // which is shown as "01:00". The result is cast to Int before formatting.
                    val newProgress: Int = (progress * 1.0f / 100000000 * totalTime).toInt()
                    binding.currentTimeText.text = formatDuration(newProgress.toLong())
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    progressListener?.onStartTrackingTouch(seekBar)
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    progressListener?.onStopTrackingTouch(seekBar)
                }
            })
            (parent as View).setVisibility(View.VISIBLE)
        }
        // Keeps the view disabled until setLayerData receives elements.
        isEnabled = false
    }

    fun setTracking(direction: Boolean) {
        this.tracking = direction
    }

    private fun onPlayIconClick(onClickListener: OnClickListener?, view: View) {
        // Ignores play taps while a seek-bar drag is flagged through setTracking.
        if (tracking) {
            return
        }
        onClickListener?.onClick(view)
    }

    fun showGuide() {
        // Clicks the first attached child view, which is adapter item 0 only when the list is
        // scrolled to its start.
        binding.photoRecyclerView.getChildAt(0).performClick()
    }

    fun clearSelection() {
        adapter?.clearSelection()
    }

    fun refreshAeText() {
        adapter?.notifyDataSetChanged()
    }

    fun release() {
        adapter?.releaseThumbs()
    }

    fun setLayerData(
        templateItem: TemplateItem,
        elements: List<ILayerImageData>,
        thumbMap: HashMap<String, Bitmap>,
        mLayers: List<ILayer>?
    ) {
        // An empty list leaves the previous data, elementCount and enabled state unchanged.
        if (elements.isEmpty()) {
            return
        }
        elementCount = elements.size
        adapter?.setTemplate(templateItem, elements, thumbMap, mLayers)
        isEnabled = true
    }

    fun initElements(aeState: Boolean, staticElements: ArrayList<StaticElement>) {
        aeEnabled = aeState
        adapter?.staticElements = staticElements
        // Sets the adapter's selection directly and leaves selectedIndex as it was, so assigning
        // the same index afterwards still passes the setter's early-return check.
        adapter?.selectedPosition = -1

        adapter?.enabled = aeEnabled
    }

    fun setPlaying(playing: Boolean) {
        val drawable: Drawable? = ResourcesCompat.getDrawable(
            resources,
            if (playing) DrawableRes.playIconOn else DrawableRes.playIconOff,
            null
        )
        binding.playIcon.setImageDrawable(drawable)
    }

    fun setOnItemClickInterceptListener(listener: ((Int) -> Boolean)?) {
        itemClickInterceptor = listener
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        itemClickListener = listener
    }

    interface OnItemClickListener {
        fun onAeTextClick(pos: Int, layer: ILayer?)
        fun onPhotoClick(direction: Boolean, pos: Int, layer: Int, layers: Int)
    }

    fun setOnProgressChangedListener(listener: SeekBar.OnSeekBarChangeListener?) {
        progressListener = listener
    }

    fun setPlayIconClickListener(listener: OnClickListener?) {
        binding.playIcon.setOnClickListener { onPlayIconClick(listener, it) }
    }

    fun setSeekbarEnable(status: Boolean) {
        binding.progressSeekBar.setEnabled(status)
    }

    fun setTotalTime(totalTime: Long) {
        this.totalTime = totalTime
        binding.totalTimeText.setText(formatDuration(totalTime))
    }

    /**
     * Pads thumbnails so the first and last items get the larger edge margin and every gap between
     * items gets the smaller margin, mirrored in right-to-left layouts.
     */
    class PhotoListItemDecoration(
        private val recyclerView: RecyclerView,
        private val photoList: CombineEditorPhotoList
    ) : RecyclerView.ItemDecoration() {
        private val itemSpaceLarge: Int = recyclerView.context.resources.getDimension(
            DimenRes.photoListEdgeMargin
        ).toInt()
        private val itemSpaceSmall: Int = recyclerView.context.resources.getDimension(
            DimenRes.photoListItemMargin
        ).toInt()

        override fun getItemOffsets(
            outRect: Rect,
            view: android.view.View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Uses the layout position, so offsets follow the current layout even while the
            // adapter has pending changes.
            val pos = parent.getChildLayoutPosition(view)
            if (ScreenUtils.isRTL(recyclerView.context)) {
                // In right-to-left layouts, position 0 sits at the right edge, so its right side
                // gets the large margin.
                if (pos == 0) {
                    //RTL下的第一个就设置右边距
                    outRect.right = itemSpaceLarge
                } else {
                    outRect.right = itemSpaceSmall
                    photoList.adapter?.apply {
                        val itemCount = this.itemCount
                        // In a right-to-left layout the last item is leftmost and gets the large
                        // edge margin on its left.
                        if (pos == this.itemCount - 1 && itemCount > 1) {
                            outRect.left = itemSpaceLarge
                        }
                    }

                }
            } else {
                // For example, with 3 items in left-to-right order, position 0 gets left = large,
                // position 1 gets left = small, and position 2 gets left = small and right =
                // large.
                if (pos == 0) {
                    outRect.left = itemSpaceLarge
                } else {
                    outRect.left = itemSpaceSmall
                    photoList.adapter?.apply {
                        val itemCount = this.itemCount
                        if (pos == this.itemCount - 1 && itemCount > 1) {
                            outRect.right = itemSpaceLarge
                        }
                    }

                }
            }
        }
    }
}
