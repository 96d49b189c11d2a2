/*
 * Tells DiffUtil that two Int items are the same item when their values are equal, and that
 * matched items always have the same contents, so a diff never rebinds them for a content change.
 */
package com.lanbetec.magic

import androidx.recyclerview.widget.DiffUtil

class IntDiffCallback : DiffUtil.ItemCallback<Int>() {
    override fun areItemsTheSame(oldItem: Int, newItem: Int): Boolean {
        return sameValue(oldItem,newItem)
    }

    override fun areContentsTheSame(oldItem: Int, newItem: Int): Boolean {
        return sameContent(oldItem,newItem)
    }

    fun sameValue(oldItem: Int, newItem: Int): Boolean{
        return oldItem == newItem
    }

    fun sameContent(oldItem: Int, newItem: Int): Boolean{
        return true
    }

}
