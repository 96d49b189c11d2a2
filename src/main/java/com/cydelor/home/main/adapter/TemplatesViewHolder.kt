/*
 * Binds one home-page row: a group title, a view-all link and a horizontal list of that group's
 * templates. The inner list gets its layout manager, adapter, decoration and shared view pool only
 * on the first bind. Later binds to a recycled holder push the new group into the existing adapter
 * instead.
 */
package com.cydelor.home.main.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.advanceditor.photoedit.filter.FixBugLinearLayoutManager
import com.cydelor.store.extension.model.TemplateGroup
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.getNormalizedShowName
import com.cydelor.common.utils.ClickGuard
import com.cydelor.home.R

internal open class TemplatesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val templatesList: RecyclerView
    private val tag = "Home_Templates"
    private val groupName: TextView
    private val viewAllView: View

    init {
        templatesList =
            itemView.findViewById(R.id.templates_list_rv)
        groupName =
            itemView.findViewById(R.id.tv_group_name)
        viewAllView = itemView.findViewById(R.id.ll_view_all)
    }

    fun bindView(
        position: Int,
        group: TemplateGroup,
        groupClick: (TemplateGroup) -> Unit,
        templateClick: (TemplateGroup, TemplateItem, Int) -> Unit,
        pool: RecyclerView.RecycledViewPool,
        decoration: RecyclerView.ItemDecoration
    ) {
        groupName.text = group.getNormalizedShowName() ?: ""
        viewAllView.setOnClickListener {
            if (ClickGuard.canClick()) {
                groupClick.invoke(group)
            }
        }
        if (templatesList.layoutManager == null) {
            val manager = FixBugLinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
            templatesList.layoutManager = manager
        }
        // Adding the decoration and pool only when the adapter is first created keeps a rebind
        // from stacking another decoration onto the same list.
        var adapter = templatesList.adapter as GroupTemplateAdapter?
        if (adapter == null) {
            adapter = GroupTemplateAdapter(group, position) { current, template, index ->
                templateClick.invoke(current, template, index)
            }
            templatesList.addItemDecoration(decoration)
            templatesList.setRecycledViewPool(pool)

            templatesList.adapter = adapter
        } else {
            // On reuse, the group and resource list are replaced, with a null resourceList
            // becoming an empty list, and then the whole list redraws.
            adapter.updateGroup(group)
            adapter.updateResources(group.resourceList ?: arrayListOf())
            adapter.notifyDataSetChanged()
        }
        // Runs on every bind, for new and reused adapters alike.
        adapter.attachRecyclerView(templatesList)
    }
}
