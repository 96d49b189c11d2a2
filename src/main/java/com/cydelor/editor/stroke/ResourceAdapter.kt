/*
 * Shows one page of stroke choices as 36dp square image rows, drawn as solid colours or as texture
 * bitmaps decoded from the assets. The whole page is in one mode, set by updateItems. A row gets a
 * white frame only when its item is checked and its index equals the selected one, so the two must
 * agree. A tap checks only the tapped item, redraws the page and passes clickBlock either the
 * parsed colour or the texture drawable.
 */
package com.cydelor.editor.stroke

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.common.utils.DensityUtil

/**
 * The colours (or textures) of one page of the stroke edge panel. A tap checks the item and hands
 * its index, the item and its picture or colour to [clickBlock].
 */
class ResourceAdapter(
    private val clickBlock: (index: Int, item: StrokeResource, image: Drawable?, color: Int?) -> Unit
) : RecyclerView.Adapter<ResourceAdapter.Holder>() {

    private val items = mutableListOf<StrokeResource>()
    private var isColor = true
    private var selected = -1
    /**
     * Decoded textures keyed by asset path; nothing here clears the cache, so it outlives
     * updateItems.
     */
    private val textures = HashMap<String, Bitmap?>()

    class Holder(val image: ImageView) : RecyclerView.ViewHolder(image)

    /** Shows [list]: colours when [color], else textures from the assets. */
    fun updateItems(color: Boolean, list: List<StrokeResource>) {
        // The mode covers every item of the new list and is set before the redraw, so rows bind in
        // the right mode.
        isColor = color
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Only stores the index, with no redraw; the frame also needs that item's isChecked to be
     * true.
     */
    fun selectPosition(position: Int) {
        selected = position
    }

    /** Unchecks every item (the choice moved to the other page). */
    fun refresh() {
        items.forEach { it.isChecked = false }
        selected = -1
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val size = DensityUtil.toPx(parent.context, 36f)
        val image = ImageView(parent.context)
        image.layoutParams = RecyclerView.LayoutParams(size, size)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        return Holder(image)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val drawable = drawableOf(holder.image, item)
        holder.image.setImageDrawable(drawable)
        // the checked item is framed in white
        val pad = if (item.isChecked && position == selected) DensityUtil.toPx(holder.image.context, 3f) else 0
        holder.image.setPadding(pad, pad, pad, pad)
        holder.image.setBackgroundColor(if (pad > 0) Color.WHITE else Color.TRANSPARENT)
        holder.image.setOnClickListener {
            val index = holder.adapterPosition
            if (index < 0) return@setOnClickListener
            items.forEach { it.isChecked = false }
            items[index].isChecked = true
            selected = index
            notifyDataSetChanged()
            // Colour mode passes a null image and the parsed colour, which is null for a path that
            // cannot be parsed; texture mode passes the drawable made at bind time, null if
            // decoding failed, and a null colour.
            clickBlock(index, items[index], if (isColor) null else drawable, if (isColor) colorOf(items[index]) else null)
        }
    }

    private fun colorOf(item: StrokeResource): Int? =
        item.path?.takeIf { it.startsWith("#") }?.let { runCatching { Color.parseColor(it) }.getOrNull() }

    private fun drawableOf(view: ImageView, item: StrokeResource): Drawable? {
        val path = item.path ?: return null
        if (isColor) return colorOf(item)?.let { ColorDrawable(it) }
        // getOrPut treats a stored null as missing, so a texture that failed to decode is decoded
        // again on the next bind.
        val bitmap = textures.getOrPut(path) {
            runCatching { view.context.assets.open(path).use { BitmapFactory.decodeStream(it) } }.getOrNull()
        }
        // Each bind wraps the cached bitmap in a new drawable; rows showing the same path share
        // one bitmap.
        return bitmap?.let { BitmapDrawable(view.resources, it) }
    }
}
