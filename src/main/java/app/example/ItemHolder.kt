package app.example

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import edit.binding.ItemBinding

/** A row of a choice list: an icon over its title. */
class ItemHolder(private val binding: ItemBinding) : RecyclerView.ViewHolder(binding.root) {
    fun getIconView(): ImageView = binding.iconView

    fun getTitleView(): TextView = binding.titleView
}
