package audio.select

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.calnonex.component.base.component.music.IAudioInfo

/**
 * A list of audio files; setData replaces the rows.
 */
abstract class BaseListAdapter(protected val context: Context) : RecyclerView.Adapter<AudioViewHolder>() {
    protected var dataList: MutableList<out IAudioInfo> = mutableListOf()

    open fun setData(data: MutableList<out IAudioInfo>) {
        dataList = data
        notifyDataSetChanged()
    }
}
