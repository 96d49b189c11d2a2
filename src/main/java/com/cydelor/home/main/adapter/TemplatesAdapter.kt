/*
 * Shows one group's templates through AiPhotoTemplateHolder, built from
 * TemplateListManager.filterList(group.resourceList, 3). The list is filtered once at construction
 * and again in refreshData. Taps go to onItemClick with the group, the template and its current
 * position.
 */
package com.cydelor.home.main.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.base.manager.TemplateListManager
import com.cydelor.common.utils.ClickGuard
import com.cydelor.store.extension.model.TemplateGroup
import com.cydelor.store.extension.model.TemplateItem
import picture.editor.pictureeditor.pics.fx.R

/**
 * Grid of all templates of one group, without the ones the user disliked.
 */
internal class TemplatesAdapter(
    private val group: TemplateGroup,
    private val onItemClick: (TemplateGroup, TemplateItem, Int) -> Unit
) : WebpSupportAdapter<AiPhotoTemplateHolder>() {

    override val logTag: String = "TemplatesAdapter"

    override var items: List<TemplateItem> = TemplateListManager.filterList(group.resourceList, 3)
        private set

    fun attachTo(recyclerView: RecyclerView) {
        recyclerView.setHasFixedSize(false)
    }

    /** Drops templates disliked since the list was built. */
    fun refreshData() {
        // The filter reruns on the group's full resourceList, so templates disliked meanwhile drop
        // out. notifyDataSetChanged then rebinds every visible card.
        items = TemplateListManager.filterList(group.resourceList, 3)
        notifyDataSetChanged()
    }

    /**
     * Both delegate to the base adapter's onPause and onResume.
     */
    fun pauseTracking() = onPause()

    fun resumeTracking() = onResume()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AiPhotoTemplateHolder =
        AiPhotoTemplateHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_home_template_grid, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: AiPhotoTemplateHolder, position: Int) {
        val template = items[position]
        holder.bindItem(template, false)
        holder.itemView.setOnClickListener {
            // The template is captured at bind time, but the index is read when tapped, so it
            // follows later moves. ClickGuard.canClick() must allow the tap.
            if (ClickGuard.canClick()) onItemClick(group, template, holder.bindingAdapterPosition)
        }
    }
}
