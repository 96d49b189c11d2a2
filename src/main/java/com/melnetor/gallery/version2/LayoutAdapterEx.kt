package com.melnetor.gallery.version2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions
import com.cydelor.base.album.PhotoInfo
import com.cydelor.base.album.Property
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import ob.BaseViewHolder
import xe.PhotoItemBinding
import com.melnetor.gallery.viewholder.PhotoViewHolder

/**
 * The grid of one gallery list: a photo or video cell per item, and the cells of the property's
 * extra items (such as the camera) by their view type. [typeTag] names the list in the pick events
 * ("content" or "recent").
 */
open class LayoutAdapterEx(
    val activity: FragmentActivity,
    val recyclerView: RecyclerView,
    val property: Property,
    override val typeTag: String = "content",
    val layoutManager: IGalleryLayoutManager,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ILayoutAdapterParam {

    val mData: MutableList<PhotoInfo> = mutableListOf()

    var currentBucketId = -1
        private set

    override var mEnableShowItemForeground = false
        protected set

    override val mPhotoItemWidth: Int
        get() = if (typeTag == "recent") layoutManager.getRecentItemViewSize() else layoutManager.getMainItemViewSize()

    override val uiScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    init {
        initLayoutManagerParam(recyclerView)
    }

    override fun applyGlideRequestOptions(size: Int): RequestOptions =
        if (typeTag == "recent") layoutManager.applyRecentItemGlideRequestOptions(size)
        else layoutManager.applyMainItemGlideRequestOptions(size)

    /** Lets a list set up its grid (span sizes) before items come. */
    open fun initLayoutManagerParam(recyclerView: RecyclerView) {}

    fun updateBucketId(bucketId: Int) {
        currentBucketId = bucketId
    }

    open fun updateDataImageList(photoInfos: MutableList<PhotoInfo>) {
        if (photoInfos !== mData) {
            mData.clear()
            mData.addAll(photoInfos)
        }
        notifyDataSetChanged()
    }

    /** Dims the cells that are not selected (while the screen works on a pick). */
    open fun enableShowForeground(isShow: Boolean) {
        if (mEnableShowItemForeground == isShow) return
        mEnableShowItemForeground = isShow
        notifyDataSetChanged()
    }

    fun isEnableShowForeground(): Boolean = mEnableShowItemForeground

    override fun getItemCount(): Int = mData.size

    override fun getItemViewType(position: Int): Int = mData[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1 || viewType == 2) {
            return PhotoViewHolder(PhotoItemBinding.inflate(LayoutInflater.from(parent.context), parent, false), this)
        }
        property.extraItems.firstOrNull { it.getViewType() == viewType }?.let {
            return it.createViewHolder(activity, parent, viewType)
        }
        return object : BaseViewHolder(View(parent.context)) {
            override fun onBindViewHolder(photoInfo: PhotoInfo?, position: Int) {}
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? BaseViewHolder)?.onBindViewHolder(mData.getOrNull(position), position)
    }
}
