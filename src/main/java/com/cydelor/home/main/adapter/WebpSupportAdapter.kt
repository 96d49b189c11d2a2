/*
 * Adapter base for rows whose holders show animated WebP thumbnails. It remembers the RecyclerView
 * it is attached to. It calls startAnim when a WebpViewHolder comes on screen and clears the Glide
 * image when the holder leaves or is recycled. onPause, onResume and recycleWebp let the screen
 * pause, restart or release only the holders currently attached as children.
 */
package com.cydelor.home.main.adapter

import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.engine.ImageEngine
import com.cydelor.common.utils.Logger2

/**
 * 支持 Webp 显示的 Adapter
 * 并处理当前可见的 ViewHolder 的 Webp 暂停资源释放
 */
internal abstract class WebpSupportAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    abstract val logTag: String

    abstract val items: List<TemplateItem>

    /**
     * Set on attach and cleared on detach; while it is null, the visible-holder helpers do
     * nothing.
     */
    private var recyclerView: RecyclerView? = null
    
    /**
     * 遍历当前屏幕中可见的 ViewHolder
     */
    fun forEachViewHolder(callback: (WebpViewHolder, Int) -> Unit) {
        val rv = recyclerView ?: return
        
        // Only children currently laid out are visited, and holders of other types are skipped;
        // the position passed may be NO_POSITION (-1) while an update is pending.
        rv.children.forEachIndexed { index, childView ->
            val childViewHolder = rv.getChildViewHolder(childView)
            if (childViewHolder is WebpViewHolder) {
                callback(childViewHolder, childViewHolder.bindingAdapterPosition)
            }
        }
    }
    
    /**
     * Pauses each visible animation without clearing it, so onResume can restart it through
     * loadWebp.
     */
    fun onPause() {
        forEachViewHolder { holder, adapterPosition ->
            Logger2.debug(logTag, "onPause! adapterPosition:$adapterPosition")
            pauseHolder(holder)
        }
    }

    fun onResume() {
        forEachViewHolder { holder, adapterPosition ->
            if (adapterPosition in 0 until items.size) {
                loadWebp(items[adapterPosition], holder)
            }
        }
    }

    fun loadWebp(data: TemplateItem, holder: WebpViewHolder) {
        holder.webpView().startAnim(data)
    }

    fun pauseHolder(holder: WebpViewHolder) {
        ImageEngine.pauseAnimation(holder.webpView())
    }
    
    /**
     * Clears the image of every visible holder, skipping views whose context is already destroyed.
     */
    fun recycleWebp() {
        forEachViewHolder { holder, adapterPosition ->
            Logger2.debug(logTag, "recycleWebp! adapterPosition:$adapterPosition")
            val context = holder.webpView().context
            if (context != null && !ImageEngine.isDestroyed(context)) {
                Glide.with(context).clear(holder.webpView())
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }


    /**
     * 开始滑入屏幕，加载 WebP
     */
    override fun onViewAttachedToWindow(holder: VH) {
        super.onViewAttachedToWindow(holder)
        if (holder is WebpViewHolder) {
            val adapterPosition = holder.bindingAdapterPosition
            // The same guard as in onResume, against a holder that has no valid position.
            if (adapterPosition in 0 until items.size) {
                loadWebp(items[adapterPosition], holder)
            }
        }
    }
    
    /**
     * 移出屏幕时，暂停 WebP 并清除显示
     */
    override fun onViewDetachedFromWindow(holder: VH) {
        super.onViewDetachedFromWindow(holder)
        if (holder is WebpViewHolder) {
            // Here Glide is tied to the item view rather than its context, and no
            // destroyed-context check is made.
            Glide.with(holder.itemView).clear(holder.webpView())
        }
    }
    
    /**
     * 移出缓存队列时确保释放资源
     */
    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        if (holder is WebpViewHolder) {
            val context = holder.webpView().context
            if (context != null && !ImageEngine.isDestroyed(context)) {
                Glide.with(context).clear(holder.webpView())
            }
        }
    }
}
