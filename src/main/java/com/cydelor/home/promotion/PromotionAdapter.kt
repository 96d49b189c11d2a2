/*
 * Binds a promotion's templates, each card showing name and icon. Cards sit over item.png from the
 * folder given to setImagePath, when that file exists. attachTo must run before playAnimation,
 * which animates the cards then on screen. isActivityDestroyed stops Glide loads once the activity
 * is gone. Taps report the card's current position and its template.
 */
package com.cydelor.home.promotion

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cydelor.base.getShowName
import com.cydelor.store.extension.model.TemplateItem
import picture.editor.pictureeditor.pics.fx.R
import java.io.File

/**
 * The templates of a promotion, two columns; each card sits on the promotion's own card picture
 * (item.png of the downloaded pictures) when it has one.
 */
class PromotionAdapter(private val listener: OnItemClickListener) : RecyclerView.Adapter<PromotionAdapter.Holder>() {

    interface OnItemClickListener {
        val isActivityDestroyed: Boolean
        fun onItemClick(position: Int, item: TemplateItem)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val thumb: ImageView = view.findViewById(R.id.iv_template_thumb)
        val name: TextView = view.findViewById(R.id.tv_template_name)
    }

    var items: List<TemplateItem>? = null
    private var imagePath: String? = null
    private var recyclerView: RecyclerView? = null

    fun setImagePath(path: String) {
        imagePath = path
    }

    fun attachTo(view: RecyclerView) {
        recyclerView = view
    }

    /** Lets the visible cards rise into place one after another. */
    fun playAnimation() {
        // Returns with nothing when attachTo was never called. Only laid-out children animate. For
        // example, four visible cards start 0, 60, 120 and 180 ms apart and are all in place after
        // 480 ms. A 200 px card starts 50 px lower.
        val rv = recyclerView ?: return
        for (i in 0 until rv.childCount) {
            val child = rv.getChildAt(i)
            child.alpha = 0f
            child.translationY = child.height / 4f
            child.animate().alpha(1f).translationY(0f).setStartDelay(i * 60L).setDuration(300).start()
        }
    }

    /**
     * A null list counts as empty.
     */
    override fun getItemCount(): Int = items?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_promotion_template, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items?.get(position) ?: return
        holder.name.text = item.getShowName()
        val card = imagePath?.let { File(it, "item.png") }
        // item.png is decoded again on every bind. When it is missing, the recycled view keeps
        // whatever background it had.
        if (card != null && card.exists()) holder.itemView.background = android.graphics.drawable.Drawable.createFromPath(card.path)
        if (!listener.isActivityDestroyed) {
            Glide.with(holder.thumb).load(item.iconUrl).placeholder(R.drawable.home_placeholder).into(holder.thumb)
        }
        holder.itemView.setOnClickListener {
            val index = holder.bindingAdapterPosition
            // bindingAdapterPosition is -1 when the holder no longer has a position, and such taps
            // are dropped.
            if (index >= 0) listener.onItemClick(index, item)
        }
    }
}
