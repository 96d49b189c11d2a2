/*
 * Row holder that looks up child views by id once and caches them in a SparseArray, so repeated
 * binds skip findViewById.
 */
package audio.select

import android.util.SparseArray
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class AudioViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {

    private var rootView: View = convertView
    private val viewCache: SparseArray<View> = SparseArray<View>()

    fun setText2(viewId: Int, value: CharSequence): AudioViewHolder {
        val view: TextView = getView(viewId)
        view.text = value
        return this
    }

    /**
     * The cast is unchecked, so a wrong view type fails at the caller. A missing id caches null
     * and is searched again next time.
     */
    fun <T : View> getView(viewId: Int): T {
        var view: View? = viewCache.get(viewId)
        if (view == null) {
            view = rootView.findViewById(viewId)
            viewCache.put(viewId, view)
        }
        return view as T
    }
}
