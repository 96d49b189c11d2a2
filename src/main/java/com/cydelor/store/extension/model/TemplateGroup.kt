/*
 * Holds one template group received as JSON through Gson and passes it between Android components
 * as a Parcelable. addTemplatesToTail merges each newly loaded page of TemplateItem entries into
 * resourceList. writeToParcel and TemplateGroupCreator.createFromParcel must handle the same
 * fields in the same order, because a Parcel is read back strictly in sequence.
 */
package com.cydelor.store.extension.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class TemplateGroup(
    @SerializedName("id") var id: Int = 0,
    @SerializedName("groupName") var groupName: String? = null,
    @SerializedName("showName") var showName: String? = null,
    @SerializedName("groupType") var groupType: Int = 1,
    @SerializedName("smallImgUrl") var smallImgUrl: String? = null,
    @SerializedName("shopImgUrl") var shopImgUrl: String? = null,
    @SerializedName("detailImgUrl") var detailImgUrl: String? = null,
    @SerializedName("videoPreviewUrl") var videoPreviewUrl: String? = null,
    @SerializedName("subscriptTypeNew") var subscriptTypeNew: Int = 0,
    @SerializedName("subscriptTypeHot") var subscriptTypeHot: Int = 0,
    @SerializedName("chargeLevel") var chargeLevel: String = "1",
    @SerializedName("supportHighVersion") var supportHighVersion: Long = 999999,
    @SerializedName("supportLowVersion") var supportLowVersion: Long = 0,
    @SerializedName("createTime") var createTime: Int = 0,
    @SerializedName("updateTime") var updateTime: Int = 0,
    @SerializedName("priority") var priority: Int = 1,
    @SerializedName("resourceList")
    var resourceList: MutableList<TemplateItem>? = null
) : Parcelable {

    /**
     * 增加分页加载的列表至当前队尾
     * @return 本次新增的数量
     */
    fun addTemplatesToTail(tails: MutableList<TemplateItem>?): Int {
        // Items already present, as judged by TemplateItem's equals, replace the stored entry in
        // place. The rest are collected here and appended in the order they arrived. Example: with
        // [A, B] and tails [B', C], where B' equals B, the list becomes [A, B', C] and the method
        // returns 1.
        val news = ArrayList<TemplateItem>()
        tails?.forEach { item ->
            val idx = resourceList?.indexOf(item) ?: -1
            if (idx == -1) {
                news.add(item)
            } else {
                resourceList!![idx] = item
            }
        }
        // The list is created only when there is something to add, so null or empty tails leave a
        // null list null and return 0.
        if (resourceList == null && news.isNotEmpty()) resourceList = ArrayList()
        resourceList?.addAll(news)
        return news.size
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(groupName)
        dest.writeString(showName)
        dest.writeInt(groupType)
        dest.writeString(smallImgUrl)
        dest.writeString(shopImgUrl)
        dest.writeString(detailImgUrl)
        dest.writeString(videoPreviewUrl)
        dest.writeInt(subscriptTypeNew)
        dest.writeInt(subscriptTypeHot)
        dest.writeString(chargeLevel)
        dest.writeLong(supportHighVersion)
        dest.writeLong(supportLowVersion)
        dest.writeInt(createTime)
        dest.writeInt(updateTime)
        dest.writeInt(priority)

        // A presence flag of 1 or 0 comes first, then the size and each item. This keeps a null
        // list distinct from an empty one on the reading side.
        if (resourceList != null) {
            dest.writeInt(1)
            val resourceListSize = resourceList!!.size
            dest.writeInt(resourceListSize)
            resourceList!!.forEach{
                it.writeToParcel(dest, 0)
            }
        } else {
            dest.writeInt(0)
        }
    }

    class TemplateGroupCreator : Parcelable.Creator<TemplateGroup> {

        /**
         * Reads values in exactly the order writeToParcel writes them. Adding, removing or
         * reordering a field in one method without the other shifts every later read.
         */
        override fun createFromParcel(source: Parcel): TemplateGroup {
            val id = source.readInt()
            val groupName = source.readString()
            val showName = source.readString()
            val groupType = source.readInt()
            val smallImgUrl = source.readString()
            val shopImgUrl = source.readString()
            val detailImgUrl = source.readString()
            val videoPreviewUrl = source.readString()
            val subscriptTypeNew = source.readInt()
            val subscriptTypeHot = source.readInt()
            // chargeLevel is a non-null property, so a parcel written by writeToParcel always
            // carries a non-null string here.
            val chargeLevel = source.readString()!!
            val supportHighVersion = source.readLong()
            val supportLowVersion = source.readLong()
            val createTime = source.readInt()
            val updateTime = source.readInt()
            val priority = source.readInt()

            // A flag of 0 restores resourceList as null, while a written size of 0 restores an
            // empty list.
            val isMaterialsEffectNotEmpty = (0 != source.readInt())
            val resourceList = if (isMaterialsEffectNotEmpty) {
                val listSize = source.readInt()
                val arrayList = ArrayList<TemplateItem>(listSize)
                for (index in 0 until listSize) {
                    // Each item is read through TemplateItem's own creator, mirroring the
                    // item-by-item writeToParcel calls.
                    arrayList.add(TemplateItem.CREATOR.createFromParcel(source))
                }
                arrayList
            } else {
                null
            }

            return TemplateGroup(
                id, groupName, showName, groupType, smallImgUrl, shopImgUrl, detailImgUrl,
                videoPreviewUrl, subscriptTypeNew, subscriptTypeHot, chargeLevel,
                supportHighVersion, supportLowVersion, createTime, updateTime, priority,
                resourceList
            )
        }

        override fun newArray(size: Int): Array<TemplateGroup?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TemplateGroup> = TemplateGroupCreator()
    }
}
