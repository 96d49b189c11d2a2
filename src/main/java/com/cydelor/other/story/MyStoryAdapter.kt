/*
 * Holds a copy of the stories passed to setData and binds each to a thumbnail sized to half the
 * screen width. The delete mark, shown only in edit mode, asks the permission checker, removes the
 * story and its files, then tells the delete listener the removed index.
 */
package com.cydelor.other.story

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cydelor.base.bean.StoryConfig
import com.cydelor.common.utils.FileUtils2
import resources.R
import java.io.File

/**
 * The saved stories, two columns, each thumbnail at its video's ratio. In edit mode every story
 * shows a delete mark; deleting removes its files (after the storage check) and reports its index.
 */
class MyStoryAdapter(private val activity: Activity) : RecyclerView.Adapter<MyStoryAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val thumb: ImageView = view.findViewById(R.id.iv_story_thumb)
        val delete: ImageView = view.findViewById(R.id.iv_story_delete)
    }

    private val items = mutableListOf<StoryConfig>()
    private var editMode = false
    private var onDelete: ((Int) -> Unit)? = null
    private var permissionChecker: (() -> Boolean)? = null

    fun setData(list: List<StoryConfig>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun setEditMode(edit: Boolean) {
        editMode = edit
        notifyDataSetChanged()
    }

    fun setOnItemDeleteListener(listener: (Int) -> Unit) {
        onDelete = listener
    }

    fun setPermissionChecker(checker: () -> Boolean) {
        permissionChecker = checker
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_my_story, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val story = items[position]
        val width = holder.itemView.resources.displayMetrics.widthPixels / 2
        // Example: on a 1080-pixel screen the width is 540, and a ratio of 0.5625 gives a height
        // of 960; the 0.1 floor keeps a zero or negative ratio from dividing by zero, capping
        // height at ten widths.
        holder.thumb.layoutParams.height = (width / story.videoRatio.coerceAtLeast(0.1f)).toInt()
        Glide.with(activity).load(story.thumbPath?.let { File(it) }).placeholder(R.drawable.home_placeholder).into(holder.thumb)
        holder.delete.visibility = if (editMode) View.VISIBLE else View.GONE
        holder.delete.setOnClickListener {
            // The current position is read at click time, since earlier removals shift rows after
            // binding; it is negative when the holder is no longer bound.
            val index = holder.bindingAdapterPosition
            // A missing checker allows deletion; only an explicit false blocks it.
            if (index < 0 || permissionChecker?.invoke() == false) return@setOnClickListener
            deleteFiles(items.removeAt(index))
            notifyItemRemoved(index)
            onDelete?.invoke(index)
        }
    }

    private fun deleteFiles(story: StoryConfig) {
        // Stories with extra delete its video and thumbnail files; others delete their root path,
        // and nothing when that is null.
        val saved = story.extra
        if (saved != null) {
            FileUtils2.deleteFile(File(saved.path))
            FileUtils2.deleteFile(File(saved.thumb))
        } else {
            story.rootPath?.let { FileUtils2.deleteFile(File(it)) }
        }
    }
}
