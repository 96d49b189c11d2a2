package com.cydelor.home.main.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.common.utils.ClickGuard
import com.cydelor.store.extension.model.TemplateGroup
import com.cydelor.store.extension.model.TemplateItem
import picture.editor.pictureeditor.pics.fx.R

/**
 * The horizontal list of one group's templates on the home page. A tap reports the group, the
 * template and its index in the group.
 */
internal class GroupTemplateAdapter(
    private var group: TemplateGroup,
    private val groupPosition: Int,
    private val onClick: (TemplateGroup, TemplateItem, Int) -> Unit
) : WebpSupportAdapter<AiPhotoTemplateHolder>() {

    override val logTag: String = "GroupTemplateAdapter"

    override var items: List<TemplateItem> = group.resourceList ?: arrayListOf()
        private set

    fun updateGroup(group: TemplateGroup) {
        this.group = group
    }

    fun updateResources(list: List<TemplateItem>) {
        items = list
    }

    /** Makes [recyclerView] show this adapter's animated thumbnails only while on screen. */
    fun attachRecyclerView(recyclerView: RecyclerView) {
        if (recyclerView.adapter !== this) recyclerView.adapter = this
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AiPhotoTemplateHolder =
        AiPhotoTemplateHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_home_template, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: AiPhotoTemplateHolder, position: Int) {
        val template = items[position]
        holder.bindItem(template, false)
        holder.itemView.setOnClickListener {
            if (ClickGuard.canClick()) onClick(group, template, holder.bindingAdapterPosition)
        }
    }
}
