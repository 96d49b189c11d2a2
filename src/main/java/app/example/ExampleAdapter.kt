/*
 * Shows a list of thumbnail drawables picked by ExampleType. Callers must call setExampleType
 * before anything is shown, because that call fills the list with one of three fixed icon sets. It
 * then makes the whole list rebind. Every row uses the same layout, and each row puts one drawable
 * into its ImageView.
 */
package app.example

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.edit.R
import com.cydelor.edit.adapter.ExampleType

internal class ExampleAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {

        private val soloIcons = listOf(
            R.drawable.example_solo_1,
            R.drawable.example_solo_2,
            R.drawable.example_solo_3,
            R.drawable.example_solo_4
        )

        private val duoIcons = listOf(
            R.drawable.example_duo_1,
            R.drawable.example_duo_2,
            R.drawable.example_duo_3,
            R.drawable.example_duo_4,
            R.drawable.example_duo_5
        )

        private val singleIcons = listOf(
            R.drawable.example_single_1,
            R.drawable.example_single_2,
            R.drawable.example_single_3,
            R.drawable.example_single_4,
            R.drawable.example_single_5
        )
    }

    /**
     * Holds drawable resource ids. It stays empty until setExampleType runs.
     */
    private val displayList: MutableList<Int> = mutableListOf()

    /**
     * Clears the list before adding, so the sets never pile up. Any type other than the three
     * listed leaves the list empty. A full refresh is used because the old and new sizes differ,
     * for example from 4 items to 5.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setExampleType(type: ExampleType) {
        displayList.clear()
        when (type) {
            ExampleType.SOLO -> displayList.addAll(soloIcons)
            ExampleType.DUO -> displayList.addAll(duoIcons)
            ExampleType.SINGLE -> displayList.addAll(singleIcons)
            else -> {}
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = displayList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast check guards the field access. Every holder created here is a ThumbHolder,
        // since there is only one view type.
        if (holder is ThumbHolder) {
            holder.thumb.setImageResource(displayList[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ThumbHolder(LayoutInflater.from(parent.context).inflate(R.layout.example_item, parent, false))
    }

    class ThumbHolder(root: View) : RecyclerView.ViewHolder(root) {
        val thumb: ImageView = root.findViewById(R.id.iv_thumb)
    }
}
