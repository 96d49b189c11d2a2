package audio.select

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

/**
 * A list adapter over [items]; setData replaces the rows. Subclasses read the rows as items or
 * dataList.
 */
abstract class BaseListAdapter<T>(@JvmField protected val context: Context) : RecyclerView.Adapter<AudioViewHolder>() {
    @JvmField
    protected var items: MutableList<T>? = null

    protected val dataList: MutableList<T>
        get() = items ?: mutableListOf()

    @Suppress("UNCHECKED_CAST")
    open fun setData(data: MutableList<out T>) {
        items = data as MutableList<T>
        notifyDataSetChanged()
    }
}
