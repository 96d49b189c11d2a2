package com.cydelor.home.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cydelor.base.bean.DesignerBean.Designer
import com.cydelor.store.extension.model.TemplateItem
import picture.editor.pictureeditor.pics.fx.R

/**
 * One full-screen page per template of the preview: its cover (under the playing video), a
 * loading spinner until its video plays, and its designer to follow when known.
 */
class DetailVerticalAdapter(
    private val templates: MutableList<TemplateItem>,
    private val designers: List<Designer>,
    private val callback: Callback,
    private val makeButton: TextView,
) : RecyclerView.Adapter<DetailVerticalAdapter.Holder>() {

    interface Callback {
        fun isDownloading(): Boolean
        fun onFollowClick()
        fun isPageDestroyed(): Boolean
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.iv_detail_cover)
        val loading: ProgressBar = view.findViewById(R.id.pb_detail_loading)
        val follow: TextView = view.findViewById(R.id.tv_follow)
    }

    private var statusBarHeight = 0
    private var currentPosition = 0
    private val loaded = HashSet<Int>()
    private var released = false
    private var recyclerView: RecyclerView? = null

    fun templates(): MutableList<TemplateItem> = templates

    fun setStatusBarHeight(height: Int) {
        statusBarHeight = height
    }

    fun setCurrentPosition(position: Int) {
        currentPosition = position
        makeButton.isEnabled = !callback.isDownloading()
    }

    /** The designer of the template at [position], when the app knows one. */
    fun getDesigner(position: Int): Designer? {
        val resId = templates.getOrNull(position)?.resId ?: return null
        return designers.firstOrNull { it.resIds?.contains(resId) == true }
    }

    fun updateLoadState(isComplete: Boolean, position: Int) {
        if (isComplete) loaded.add(position) else loaded.remove(position)
        notifyItemChanged(position, LOAD_STATE)
    }

    fun onPause() {
        recyclerView?.let { if (!callback.isPageDestroyed()) Glide.with(it).pauseRequests() }
    }

    fun onResume() {
        recyclerView?.let { if (!callback.isPageDestroyed()) Glide.with(it).resumeRequests() }
    }

    /** Drops the page covers while the screen is away. */
    fun releaseVideo() {
        released = true
        notifyDataSetChanged()
    }

    fun restoreVideo() {
        released = false
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    override fun getItemCount(): Int = templates.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_detail_page, parent, false)
        view.setPadding(0, statusBarHeight, 0, 0)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
        if (payloads.contains(LOAD_STATE)) {
            holder.loading.visibility = if (position == currentPosition && position !in loaded) View.VISIBLE else View.GONE
        } else {
            onBindViewHolder(holder, position)
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val template = templates[position]
        if (released || callback.isPageDestroyed()) {
            holder.cover.setImageDrawable(null)
        } else {
            Glide.with(holder.cover).load(template.iconUrl).placeholder(R.drawable.home_placeholder).into(holder.cover)
        }
        holder.loading.visibility = if (position == currentPosition && position !in loaded) View.VISIBLE else View.GONE
        val designer = getDesigner(position)
        holder.follow.visibility = if (designer != null) View.VISIBLE else View.GONE
        holder.follow.text = designer?.designerName?.let { holder.itemView.context.getString(R.string.detail_follow_designer, it) }
        holder.follow.setOnClickListener { callback.onFollowClick() }
    }

    companion object {
        private const val LOAD_STATE = "load_state"
    }
}
