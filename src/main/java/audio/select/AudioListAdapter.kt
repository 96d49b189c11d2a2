/*
 * Shows a list of audio entries with single selection. Binding fills each row's name and duration,
 * and marks every sub-view as selected when the row matches the stored position. A row tap toggles
 * the stored position, redraws all rows and reports the change to the listener. The action button
 * reports only on a row that was the selection when it was bound. Replacing the data resets the
 * selection.
 */
package audio.select

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cydelor.edit.EditResourceIds
import com.cydelor.edit.LayoutRes
import com.calnonex.component.base.component.music.IAudioInfo

class AudioListAdapter(context: Context) : BaseListAdapter<IAudioInfo>(context) {

    /**
     * -1 means no row is selected; any other value is an index into dataList.
     */
    private var selectedPosition = -1
    private var listener: SelectionListener? = null

    override fun setData(data: MutableList<out IAudioInfo>) {
        super.setData(data)
        // Reset because the old index would point at a different entry in the new list.
        selectedPosition = -1
    }

    override fun onBindViewHolder(viewHolder: AudioViewHolder, position: Int) {
        val info = dataList[position]
        viewHolder.setText2(EditResourceIds.audioName, info.getNameFormat())
        viewHolder.setText2(EditResourceIds.audioDuration, info.getDurationFormat())
        // Captured once per bind; the action button listener below reads this value, not the live
        // field.
        val selected = selectedPosition == position
        viewHolder.getView<View>(EditResourceIds.itemBackground).isSelected = selected
        viewHolder.getView<View>(EditResourceIds.itemIcon).isSelected = selected
        viewHolder.getView<View>(EditResourceIds.audioName).isSelected = selected
        viewHolder.getView<View>(EditResourceIds.audioDuration).isSelected = selected
        viewHolder.getView<View>(EditResourceIds.actionButton).isSelected = selected

        viewHolder.itemView.setOnClickListener {
            // A selected name view clears the selection to -1; otherwise the tapped row becomes
            // the selection.
            selectedPosition =
                if (viewHolder.getView<View>(EditResourceIds.audioName).isSelected) -1 else position
            // Redraws every row so the previously selected row loses its state and the new one
            // gains it.
            notifyDataSetChanged()

            // selected is false when the tap cleared the selection; info is still the tapped
            // entry.
            listener?.onAudioSelected(info, selectedPosition != -1)
        }
        viewHolder.getView<View>(EditResourceIds.actionButton).setOnClickListener {
            // Ignored unless this row was the selection when it was last bound.
            if (!selected) return@setOnClickListener

            // The listener fires only when the button also reports itself as pressed.
            if (viewHolder.getView<View>(EditResourceIds.actionButton).isPressed) {
                listener?.onActionClick()
            }
        }
    }

    override fun getItemCount(): Int {
        // Returns 0 when the list is null, so an adapter without data shows no rows.
        return dataList?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioViewHolder {
        val itemView = LayoutInflater.from(context).inflate(LayoutRes.itemAudioList, parent, false)
        return AudioViewHolder(itemView)
    }

    fun setListener(listener: SelectionListener?) {
        this.listener = listener
    }

    interface SelectionListener {
        fun onAudioSelected(info: IAudioInfo?, selected: Boolean)
        fun onActionClick()
    }
    
}
