/*
 * Lists face image URLs in two modes. In normal mode, tapping an image selects it and shows its
 * selected mark; in select mode, entered by a long press, each item shows a delete button instead.
 * Click handlers change selectedPosition or selectMode and then redraw every row with
 * notifyDataSetChanged. Deletion itself is handed to OnSelectListener.onDelete, and the list
 * changes only through setItems.
 */
package com.lanbetec.magic

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import analytics.Analytics
import we.AigcIds
import we.R

/**
 * 人脸选择列表适配器
 */
class FaceSelectAdapter(listener: OnSelectListener) :
    RecyclerView.Adapter<FaceSelectAdapter.FaceViewHolder>() {
    private var listener: OnSelectListener
    private var items: List<String> = ArrayList()
    var selectedPosition = 0
    var selectMode = false

    inner class FaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val selectedView: View
        val imageView: ImageView
        val deleteView: ImageView

        init {
            selectedView = itemView.findViewById(R.id.iv_selected)
            imageView = itemView.findViewById(R.id.iv_image)
            deleteView = itemView.findViewById(R.id.iv_delete)
        }
    }

    private fun handleItemClick(position: Int) {
        // A tap while in select mode only leaves that mode; the tapped item is not selected.
        if (selectMode) {
            selectMode = false
            notifyDataSetChanged()
            return
        }
        Analytics.logEvent("roop_face_choose_click")
        selectedPosition = position
        notifyDataSetChanged()
    }

    private fun handleItemLongClick(): Boolean {
        if (!selectMode) {
            selectMode = true
            notifyDataSetChanged()
        }
        // Returning true consumes the long press, so no click is delivered for it.
        return true
    }

    private fun handleDeleteClick(position: Int) {
        // Keeps the selection on the same face after the item at position is removed. Example:
        // with 3 selected, deleting 1 gives 2; deleting the selected item 3 also moves it to 2; a
        // selection of 0 stays 0.
        if (position <= selectedPosition && selectedPosition > 0) {
            selectedPosition--
        }
        listener.onDelete(position)
    }

    fun setItems(items: List<String>?) {
        if (items != null) {
            // A null list keeps the current items, but the rows are still redrawn.
            this.items = items
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: FaceViewHolder, position: Int) {
        // 图片
        val url = items[position]
        if (!url.isNullOrEmpty()) {
            Glide.with(holder.selectedView.context).load(url).into(holder.imageView)
        }

        // set listener
        holder.imageView.setOnClickListener { handleItemClick(position) }
        holder.imageView.setOnLongClickListener { handleItemLongClick() }
        holder.deleteView.setOnClickListener { handleDeleteClick(position) }

        // set view status
        if (selectMode) {
            holder.deleteView.visibility = View.VISIBLE
            holder.selectedView.visibility = View.INVISIBLE
        } else {
            holder.deleteView.visibility = View.INVISIBLE
            // Outside select mode, the mark shows only on selectedPosition; in select mode it is
            // hidden on every row.
            if (selectedPosition == position) {
                holder.selectedView.visibility = View.VISIBLE
            } else {
                holder.selectedView.visibility = View.INVISIBLE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(AigcIds.FACE_ITEM, parent, false)
        return FaceViewHolder(view)
    }

    fun interface OnSelectListener {

        /**
         * 长按删除
         */
        fun onDelete(position: Int)
    }

    init {
        this.listener = listener
    }
}
