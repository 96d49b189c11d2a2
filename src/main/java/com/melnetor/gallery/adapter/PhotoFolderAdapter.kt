/*
 * Keeps its own copy of the bucket list, replaced whole by updateData, and binds each bucket to a
 * row whose thumbnail is forced to thumbSize square. A tap is sent to whichever screen is in
 * GalleryCallback at tap time, and does nothing if none is.
 */
package com.melnetor.gallery.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melnetor.gallery.GalleryCallback
import com.melnetor.gallery.GalleryUtil
import databinding.FolderItemBinding

/** The album list: a thumbnail, the name and the count of each album; a tap opens the album. */
class PhotoFolderAdapter(
    private val activity: FragmentActivity,
    list: List<GalleryUtil.BucketInfo>,
    private val thumbSize: Int,
) : RecyclerView.Adapter<PhotoFolderAdapter.Holder>() {
    /**
     * A copy, so changes to the caller's list show only after updateData.
     */
    private val data = ArrayList(list)

    class Holder(val binding: FolderItemBinding) : RecyclerView.ViewHolder(binding.root)

    fun updateData(list: List<GalleryUtil.BucketInfo>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Supplies a vertical list only when the RecyclerView has no layout manager, keeping one
        // set elsewhere.
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(activity)
        }
    }

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(FolderItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bucket = data[position]
        holder.binding.folderName.text = bucket.bucket_display_name
        holder.binding.folderCount.text = bucket.count.toString()
        holder.binding.folderThumb.layoutParams = holder.binding.folderThumb.layoutParams.apply {
            width = thumbSize
            height = thumbSize
        }
        // The content URI is preferred and the file path is the fallback.
        val thumb: Any? = bucket.thumb_uri ?: bucket.thumb_data
        Glide.with(activity).load(thumb).centerCrop().into(holder.binding.folderThumb)
        holder.binding.root.setOnClickListener {
            GalleryCallback.getCallback()?.onPhotoFolderClick(bucket)
        }
    }
}
