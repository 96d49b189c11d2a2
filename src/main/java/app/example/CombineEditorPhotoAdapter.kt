/*
 * A RecyclerView adapter for a strip of photo slots, one per image element of a template, with an
 * optional leading toggle cell that switches the strip to a list of text layers. setTemplate turns
 * each ILayerImageData and its bitmap into a PhotoItem, recycles the previous bitmaps, and gives
 * linked elements a shared coloured dot. Binding reads either items or layers, depending on
 * showingPhotos. In addViewType mode, adapter position 0 is the toggle cell, so data indices are
 * adapter positions minus one. selectedPosition stores the data index and is shifted back by one
 * whenever a row is notified.
 */
package app.example

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.SparseArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.cydelor.base.bean.StaticElement
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.common.utils.ClickGuard
import com.cydelor.common.utils.DebounceUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.edit.ColorRes
import com.cydelor.edit.DimenRes
import com.cydelor.edit.DrawableRes
import com.cydelor.edit.StringRes2
import com.calnonex.component.base.component.static_edit.ILayerImageData
import com.calnonex.component.base.component.static_edit.icellview.ILayer

import edit.binding.ItemAddBinding
import edit.binding.ItemPhotoBinding
import edit.binding.ToastBinding

import java.util.Locale

class CombineEditorPhotoAdapter(private val appContext: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	/**
	 * A ColorDrawable rather than a bitmap, so isUsable accepts it and recycleDrawables leaves it
	 * alone.
	 */
	private val placeholderDrawable: Drawable =
		ColorDrawable(appContext.resources.getColor(ColorRes.photo_placeholder))

	/**
	 * Maps each dot colour int to one shared circle drawable; the toast for locked slots reuses
	 * the same entry.
	 */
	private val drawableCache = SparseArray<Drawable>()

	/**
	 * Five placeholder slots are shown before any template arrives; the first setTemplate clears
	 * them through recycleDrawables.
	 */
	private val items = arrayListOf<PhotoItem>().also { list ->
		repeat(5) {
			list.add(PhotoItem().apply {
				elementId = "0"
				thumbnail = placeholderDrawable
				replaceable = true
			})
		}
	}

	private var templateItem: TemplateItem? = null
	private var elements = arrayListOf<ILayerImageData>()
	var staticElements: ArrayList<StaticElement>? = null
	private var layers: List<ILayer>? = null
	var selectedLayer: ILayer? = null
		private set
	/**
	 * Set by releaseThumbs; while it is true, bindPhotoItem shows no image even when a thumbnail
	 * is still usable.
	 */
	private var thumbsReleased = false
	/**
	 * Index into PALETTE for the next new dot colour; setTemplate resets it so each template
	 * starts at the first colour.
	 */
	private var colorIndex: Int = 0
	private var readOnly = false
	private var showingPhotos = true
	private val toastHelper = ToastHelper()
	var listener: OnItemActionListener? = null
	var enabled = false
	/**
	 * photoViewType shows only photo items; addViewType prepends the toggle cell and applies when
	 * the template has at least one layer.
	 */
	private var viewMode = PhotoItem.ViewTypeSpec.VALUES.photoViewType
	/**
	 * A data index, not an adapter position; -1 means nothing is selected.
	 */
	var selectedPosition = -1
	/**
	 * If this returns true for a position, the click is consumed before the selection changes.
	 */
	var onItemClickCheck: ((Int) -> Boolean)? = null

	/**
	 * An element gets a dot when it is not replaceable itself, or when another non-replaceable
	 * element's referenceId equals its id. For example, replaceable "a" plus non-replaceable B
	 * with referenceId "a" gives both a dot.
	 */
	private fun isReferenced(data: ILayerImageData): Boolean {
		if (!data.canReplace()) {
			return true
		}
		for (item in elements) {
			if (item !== data && !item.canReplace() && item.referenceId == data.id) {
				return true
			}
		}
		return false
	}

	private fun setOverlayVisible(visible: Boolean, holder: ItemViewHolder) {
		if (visible) {
			holder.pressedIcon.visibility = View.VISIBLE
			holder.selectedIcon.visibility = View.VISIBLE
		} else {
			holder.pressedIcon.visibility = View.GONE
			holder.selectedIcon.visibility = View.GONE
		}
	}

	private fun bindTextLayer(holder: ItemViewHolder, position: Int, layer: ILayer) {
		if (layer.property == null) return
		setOverlayVisible(selectedPosition == position, holder)
		holder.aeText.text = layer.property!!.text
		holder.aeText.setOnClickListener {
			selectedPosition = position
			setOverlayVisible(true, holder)
			selectedLayer = layer
			listener?.onLayerSelected(position, layer)
			// A full rebind clears the overlay on whichever row was selected before.
			notifyDataSetChanged()
		}
	}

	private fun bindPhotoItem(holder: ItemViewHolder, position: Int, item: PhotoItem) {
		val firstDetail = templateItem?.categoryDetail?.detailList?.get(0)
		// For detail types 25 and 26, the slot at the last element index is hidden.
		val shouldBindItem = (firstDetail?.detailType == 25 || firstDetail?.detailType == 26)
		if (shouldBindItem && position == elements.size - 1) {
			holder.itemView.visibility = View.GONE
		} else {
			holder.itemView.visibility = View.VISIBLE
		}
		if (item.thumbnail.isUsable() && !thumbsReleased) {
			holder.photoIcon.setImageDrawable(item.thumbnail)
		} else {
			holder.photoIcon.setImageDrawable(null)
		}
		// Whether a duration label appears depends on staticElements at the same index, but the
		// text comes from videoDuration in milliseconds, for example 2500 gives "2.5s".
		val duration = staticElements?.getOrNull(position)?.duration ?: 0
		if (duration > 0) {
			holder.durationText.visibility = View.VISIBLE
			holder.durationText.text = String.format(Locale.getDefault(), "%.1fs", item.videoDuration * 1.0f / 1000)
		} else {
			holder.durationText.visibility = View.GONE
		}
		setOverlayVisible(selectedPosition == position, holder)
		holder.dotIcon.visibility = View.GONE
		if (item.dotAvailable) {
			var dotDrawable = drawableCache.get(item.dotColor)
			if (dotDrawable == null) {
				dotDrawable = createCircleDrawable(item.dotColor)
				drawableCache.put(item.dotColor, dotDrawable)
			}
			holder.dotIcon.setImageDrawable(dotDrawable)
			holder.dotIcon.visibility = View.VISIBLE
		}
		holder.editableIcon.visibility = View.GONE
		// Read-only rows swallow clicks, replaceable rows select and report, and all other rows
		// show a lock icon and a toast.
		when {
			readOnly -> {
				holder.itemView.setOnClickListener { }
			}
			item.replaceable -> {
				holder.itemView.setOnClickListener {
					if (!ClickGuard.canClick()) return@setOnClickListener
					if (onItemClickCheck?.invoke(position) == true) return@setOnClickListener
					listener?.let {
						val previous = selectedPosition
						selectedPosition = position
						setOverlayVisible(true, holder)
						// previous is a data index, so in add mode it becomes adapter position
						// previous+1; for example, a previous selection of 2 refreshes row 3.
						if (previous != -1 && previous != position) {
							notifyItemChanged(if (viewMode == PhotoItem.ViewTypeSpec.VALUES.addViewType) previous + 1 else previous)
						}
						it.onItemClicked(true, position, holder.itemView.x, holder.itemView.measuredWidth)
					}
				}
			}
			else -> {
				// drawableCache holds an entry only for dotted items, so the toast icon can be
				// null.
				holder.editableIcon.visibility = View.VISIBLE
				holder.itemView.setOnClickListener {
					toastHelper.show(
						appContext, Toast.LENGTH_SHORT,
						drawableCache.get(item.dotColor),
						appContext.resources.getDimensionPixelOffset(DimenRes.toast_bottom_offset)
					)
					listener?.onItemClicked(false, position, holder.itemView.x, holder.itemView.measuredWidth)
				}
			}
		}
	}

	private fun bindItem(holder: ItemViewHolder, position: Int) {
		// Turns the adapter position into a data index by skipping the toggle cell at 0.
		@Suppress("NAME_SHADOWING") val position =
			if (viewMode == PhotoItem.ViewTypeSpec.VALUES.addViewType) position - 1 else position
		if (showingPhotos) {
			if (position < items.size) {
				holder.itemRoot.visibility = View.VISIBLE
				holder.aeText.visibility = View.GONE
				bindPhotoItem(holder, position, items[position])
			}
		} else {
			// Text mode is reachable only through the toggle cell, which exists only when layers
			// is non-empty, so layers is set here.
			if (position < layers!!.size) {
				holder.itemView.visibility = View.VISIBLE
				holder.itemRoot.visibility = View.GONE
				holder.aeText.visibility = View.VISIBLE
				bindTextLayer(holder, position, layers!![position])
			}
		}
	}

	private fun bindAddView(holder: AddViewHolder) {
		if (showingPhotos) {
			holder.imageView.setImageDrawable(
				ContextCompat.getDrawable(
					holder.imageView.context,
					DrawableRes.ic_mode_photos
				)
			)
			holder.textView.setText(StringRes2.mode_photos)
		} else {
			holder.imageView.setImageDrawable(
				ContextCompat.getDrawable(
					holder.imageView.context,
					DrawableRes.ic_mode_text
				)
			)
			holder.textView.setText(StringRes2.mode_text)
		}
		// Flipping the mode changes getItemCount, so the whole list is rebound and the selection
		// is cleared.
		holder.itemView.setOnClickListener(View.OnClickListener {
			if (DebounceUtils.isFastClick()) {
				return@OnClickListener
			}
			showingPhotos = !showingPhotos
			selectedPosition = -1
			notifyDataSetChanged()
		})
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		if (viewMode == PhotoItem.ViewTypeSpec.VALUES.addViewType && position == 0) {
			bindAddView(holder as AddViewHolder)
		} else {
			bindItem(holder as ItemViewHolder, position)
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		if (viewType == PhotoItem.ViewTypeSpec.VALUES.addViewType) {
			return AddViewHolder(
				ItemAddBinding.inflate(
					LayoutInflater.from(parent.context), parent, false
				)
			)
		} else {
			return ItemViewHolder(
				ItemPhotoBinding.inflate(
					LayoutInflater.from(parent.context), parent, false
				)
			)
		}
	}

	override fun getItemViewType(position: Int): Int {
		if (viewMode == PhotoItem.ViewTypeSpec.VALUES.addViewType && position == 0) {
			return PhotoItem.ViewTypeSpec.VALUES.addViewType
		}
		return super.getItemViewType(position)
	}

	/**
	 * In add mode the count is the active list plus the toggle cell: 5 photos give 6 rows, 3 text
	 * layers give 4.
	 */
	override fun getItemCount(): Int {
		if (layers != null && viewMode == PhotoItem.ViewTypeSpec.VALUES.addViewType) {
			return (if (showingPhotos) items.size else layers!!.size) + 1
		}
		return items.size
	}

	fun setTemplate(
		item: TemplateItem,
		list: List<ILayerImageData>,
		images: HashMap<String, Bitmap>,
		layersList: List<ILayer>?
	) {
		templateItem = item
		colorIndex = 0
		elements.clear()
		elements.addAll(list)
		layers = layersList
		// Old bitmaps are recycled and the list emptied before the new items are appended, so
		// items stays index-aligned with elements.
		recycleDrawables()
		viewMode = if (layers.isNullOrEmpty()) PhotoItem.ViewTypeSpec.VALUES.photoViewType else PhotoItem.ViewTypeSpec.VALUES.addViewType
		if (elements.isNotEmpty()) {
			for (index in elements.indices) {
				val element = elements[index]
				items.add(PhotoItem().apply {
					thumbnail = BitmapDrawable(appContext.resources, images[element.id])
					dotAvailable = isReferenced(element)
					// resolveDotColor runs before this item is added, so it only sees items for
					// earlier elements.
					dotColor = if (dotAvailable) resolveDotColor(element) else 0
					replaceable = element.canReplace()
					videoDuration = element.videoDuration
					elementId = element.id
					referenceId = element.referenceId
					Logger2.log("CombineEditorPhotoAdapter", "dot available=$dotAvailable")
				})
			}
		}
		notifyDataSetChanged()
	}

	/**
	 * Cycles through the four PALETTE entries: after the fourth colour, colorIndex wraps back to
	 * 0.
	 */
	private fun nextDotColor(): Int {
		val color = PALETTE[colorIndex]
		colorIndex++
		if (colorIndex >= PALETTE.size) {
			colorIndex = 0
		}
		return color
	}

	/**
	 * Only bitmap-backed thumbnails are recycled, and each bitmap at most once; the list is then
	 * emptied.
	 */
	private fun recycleDrawables() {
		for (item in items) {
			val bitmap = (item.thumbnail as? BitmapDrawable)?.bitmap
			if (bitmap != null && !bitmap.isRecycled) {
				bitmap.recycle()
			}
		}
		items.clear()
	}

	/**
	 * Reuses the colour of an earlier linked item so that linked slots share a dot. A replaceable
	 * element matches an item whose referenceId is its id. A non-replaceable element matches an
	 * item with the same non-empty referenceId, or the item it references. Otherwise, and for the
	 * first item, a new palette colour is taken.
	 */
	private fun resolveDotColor(element: ILayerImageData): Int {
		if (items.isEmpty()) {
			return nextDotColor()
		}
		if (element.canReplace()) {
			items.forEach {
				if (!TextUtils.isEmpty(it.referenceId) && it.referenceId == element.id) {
					return it.dotColor
				}
			}
		} else {
			items.forEach {
				if (!TextUtils.isEmpty(it.referenceId) && it.referenceId == element.referenceId) {
					return it.dotColor
				}
				if (it.elementId == element.referenceId) {
					return it.dotColor
				}
			}
		}
		return nextDotColor()
	}

	fun clearSelection() {
		// Converts the data index back to an adapter position before refreshing the row.
		val notifyIndex = if (viewMode == PhotoItem.ViewTypeSpec.VALUES.addViewType) selectedPosition + 1 else selectedPosition
		selectedPosition = -1
		notifyItemChanged(notifyIndex)
	}

	/**
	 * Marks thumbnails as released before recycling, so later binds skip the recycled bitmaps.
	 */
	fun releaseThumbs() {
		thumbsReleased = true
		recycleDrawables()
	}

	inner class AddViewHolder(itemView: ItemAddBinding) : RecyclerView.ViewHolder(itemView.root) {
		val imageView = itemView.icon
		val textView = itemView.text
	}

	inner class ItemViewHolder(itemView: ItemPhotoBinding) : RecyclerView.ViewHolder(itemView.root) {
		val itemRoot = itemView.itemPicRoot
		val photoIcon = itemView.photoItemNormalIcon
		val aeText = itemView.itemAeText
		val pressedIcon = itemView.itemPressedKuangIcon
		val selectedIcon = itemView.itemSelectedIcon
		val durationText = itemView.photoItemBottomDuration
		val dotIcon = itemView.itemDotIcon
		val editableIcon = itemView.itemEditableIcon
	}

	/**
	 * onItemClicked gets enabled=true for replaceable slots and false for locked ones; x and width
	 * are the clicked row's horizontal position and measured width.
	 */
	interface OnItemActionListener {
		fun onLayerSelected(position: Int, item: ILayer)
		fun onItemClicked(enabled: Boolean, position: Int, x: Float, width: Int)
	}

	/**
	 * One slot's display state; dotColor is meaningful only when dotAvailable is true.
	 */
	private class PhotoItem {
		var thumbnail: Drawable? = null
		var dotAvailable = false
		var dotColor = 0
		var replaceable = false
		var videoDuration = 0L
		var elementId: String? = null
		var referenceId: String? = null

		object ViewTypeSpec {
			object VALUES {
				val photoViewType = 0
				val addViewType = 1
			}
		}
	}

	/**
	 * Builds a single custom-view Toast on first use and reuses it; later calls only swap the
	 * leading icon and show it again.
	 */
	private class ToastHelper {
		private var toast: Toast? = null
		private var toastText: TextView? = null

		fun show(context: Context, duration: Int, drawable: Drawable?, yOffset: Int) {
			if (toast == null) {
				val layoutInflater = LayoutInflater.from(context)
				val makeText = Toast(context)
				val binding = ToastBinding.inflate(layoutInflater, null, false)
				toastText = binding.toastText
				makeText.view = binding.root
				makeText.setGravity(Gravity.BOTTOM, 0, yOffset)
				makeText.duration = duration
				toast = makeText
			}
			toastText?.setCompoundDrawables(drawable, null, null, null)
			toast?.show()
		}
	}

	companion object {
		private val PALETTE = intArrayOf(
			Color.parseColor("#9D59FF"),
			Color.parseColor("#F3375B"),
			Color.parseColor("#84E641"),
			Color.parseColor("#FFE259")
		)

		/**
		 * Null and recycled bitmap drawables count as unusable, and every other drawable counts as
		 * usable.
		 */
		private fun Drawable?.isUsable(): Boolean {
			if (this == null) return false
			if (this is BitmapDrawable) {
				return bitmap?.isRecycled == false
			}
			return true
		}

		/**
		 * An oval GradientDrawable filled with the given colour, used as a slot's dot.
		 */
		fun createCircleDrawable(color: Int): GradientDrawable {
			return GradientDrawable().apply {
				shape = GradientDrawable.OVAL
				setCornerRadii(floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f))
				setColor(color)
			}
		}
	}
}
