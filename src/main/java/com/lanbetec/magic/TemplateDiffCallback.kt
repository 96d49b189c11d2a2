/*
 * Matches templates for DiffUtil only when all seven listed fields are equal. Since contents
 * always compare equal, a change to any of those fields shows up as a removal and an insertion
 * rather than an update.
 */
package com.lanbetec.magic

import androidx.recyclerview.widget.DiffUtil
import com.cydelor.base.bean.MagicAiTemplate

class TemplateDiffCallback : DiffUtil.ItemCallback<MagicAiTemplate>() {
    override fun areItemsTheSame(oldItem: MagicAiTemplate, newItem: MagicAiTemplate): Boolean {
        // 判断两个item是否是同一个
        return oldItem.groupId == newItem.groupId
                && oldItem.gender == newItem.gender
                && oldItem.coverImg == newItem.coverImg
                && oldItem.detailImg == newItem.detailImg
                && oldItem.skin == newItem.skin
                && oldItem.styleName == newItem.styleName
                && oldItem.styleIdList == newItem.styleIdList
    }

    override fun areContentsTheSame(
        oldItem: MagicAiTemplate,
        newItem: MagicAiTemplate
    ): Boolean {
        return true
    }
}
