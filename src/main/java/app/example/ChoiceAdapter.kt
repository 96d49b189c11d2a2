/*
 * Shows a list of ItemInfo rows and keeps one of them marked as selected. Binding sets each row's
 * icon, title and selected state. A click that ClickGuard lets through goes to setSelectedIndex,
 * which rebinds the affected rows, and then the item is passed to the stored callback.
 */
package app.example

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.common.utils.ClickGuard
import edit.binding.ItemBinding
import model.ItemInfo

class ChoiceAdapter(specify: List<ItemInfo>? = null) : RecyclerView.Adapter<ItemHolder>() {

    /**
     * A null argument gives an empty list, and selectedItem then has no valid index to read.
     */
    val items: List<ItemInfo> = specify ?: mutableListOf()
    private var selectedIndex: Int = 0
    private var onItemSelected: ((ItemInfo) -> Unit)? = null

    val selectedItem: ItemInfo
        get() = items[selectedIndex]

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val item = items[position]
        holder.getIconView().setImageResource(item.getIconRes())
        holder.getTitleView().setText(item.getTitle())
        holder.itemView.isSelected = selectedIndex == position
        holder.itemView.setOnClickListener {
            // ignore clicks that come too fast
            if (ClickGuard.canClick()) {
                // Uses the position captured when this row was bound, not the holder's current
                // position.
                setSelectedIndex(position)
                onItemSelected?.invoke(item)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val binding: ItemBinding = ItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ItemHolder(binding)
    }

    fun setSelectedIndex(value: Int) {
        val old = selectedIndex
        selectedIndex = value
        // Going from 2 to 5 rebinds rows 2 and 5, while reselecting 5 rebinds only row 5. No range
        // check is made on the value.
        if (old != selectedIndex) {
            notifyItemChanged(old)
        }
        notifyItemChanged(selectedIndex)
    }

    interface OnItemSelectedListener {
        fun onItemSelected(item: ItemInfo)
    }

    /**
     * Wraps the interface in a lambda, so it replaces any callback set earlier.
     */
    fun setOnItemSelectedListener(listener: OnItemSelectedListener) = setOnItemSelectedListener { item: ItemInfo -> listener.onItemSelected(item) }

    fun setOnItemSelectedListener(listener: ((ItemInfo) -> Unit)?) {
        onItemSelected = listener
    }
}
