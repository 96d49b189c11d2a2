/*
 * Holds one template record as Gson maps it from JSON, and moves it between Android components as
 * a Parcelable. Most derived getters read from extraObject and fall back to a fixed default when
 * it or its field is null. ensureLocalPath sets localPath, and isTemplateExist then checks that
 * folder on disk. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order, or every value after the mismatch is read wrongly. Two items are equal whenever their
 * resId matches, so sets, maps and list lookups treat them as one template.
 */
package com.cydelor.store.extension.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.cydelor.common.utils.GroupNameUtils
import com.google.gson.annotations.SerializedName
import java.io.File

@Keep
data class TemplateItem(
    @SerializedName("id")
    var id: Int = 0,
    @SerializedName("resId")
    var resId: Int = 0,
    @SerializedName("version")
    var version: Long = 0,
    @SerializedName("resShowName")
    var resShowName: String? = null,
    @SerializedName("createTime")
    var createTime: Int = 0,
    @SerializedName("updateTime")
    var updateTime: Int = 0,
    @SerializedName("v1PreviewUrl")
    var v1PreviewUrl: String? = null,
    @SerializedName("v2PreviewUrl")
    var v2PreviewUrl: String? = null,
    @SerializedName("v3PreviewUrl")
    var v3PreviewUrl: String? = null,
    @SerializedName("otherPreviewUrl")
    var otherPreviewUrl: String? = null,
    @SerializedName("videoPreviewUrl")
    var videoPreviewUrl: String? = null,
    @SerializedName("subscriptTypeNew")
    var subscriptTypeNew: Int = 0,
    @SerializedName("subscriptTypeHot")
    var subscriptTypeHot: Int = 0,
    @SerializedName("chargeLevel")
    var chargeLevel: String? = "1",
    @SerializedName("supportHighVersion")
    var supportHighVersion: Int = 999999,
    @SerializedName("supportLowVersion")
    var supportLowVersion: Int = 0,
    @SerializedName("packageUrl")
    var packageUrl: String? = null,
    @SerializedName("packageSize")
    var packageSize: Long = 0,
    @SerializedName("resTypeId")
    var resTypeId: Int = ResType.DYNAMIC.value,
    @SerializedName("priority")
    var priority: Int = 1,
    @SerializedName("extra")
    private var extra: String? = null,
    @SerializedName("extraObject")
    var extraObject: TemplateExtra? = null,
    var localPath: String = "",
    var groupName: String? = null,
    var isNativeAd: Boolean = false,
    // Fields of the current app's templates.
    @SerializedName("v5PreviewUrl")
    var v5PreviewUrl: String? = null,
    @SerializedName("dynamicThumbUrl")
    var dynamicThumbUrl: String? = null,
    @SerializedName("webpUrl")
    var webpUrl: String? = null,
    @SerializedName("h265VideoUrl")
    var h265VideoUrl: String? = null,
    @SerializedName("categoryDetail")
    var categoryDetail: CategoryDetail? = null,
    @SerializedName("categoryType")
    var categoryType: Int = 0,
    @SerializedName("listType")
    var listType: Int = 0,
    @SerializedName("ratioType")
    var ratioType: Int = 0,
    @SerializedName("styleIdList")
    var styleIdList: List<String>? = null,
    @SerializedName("gender")
    var gender: String? = null,
    /** Route a tap on this item leads to, e.g. "/home/promotion" for a promotion banner. */
    @SerializedName("router")
    var router: String? = null
) : Parcelable {

    // Falls back to CategoryType.DYNAMIC.value when there is no extraObject or its category is
    // null.
    val category: Int
        get() = extraObject?.category ?: CategoryType.DYNAMIC.value

    // When the extra gives no file name, the resId is used as text (resId 42 gives "42").
    // ensureLocalPath uses this as the last folder of the path.
    val fileName: String
        get() = extraObject?.fileName ?: resId.toString()

    // Takes the first non-null of the three URLs. An empty string counts as present and stops the
    // search.
    val iconUrl: String?
        get() = v1PreviewUrl ?: v2PreviewUrl ?: v3PreviewUrl

    // Never below 1: no extra, 0 or a negative count gives 1, and a count of 3 gives 3.
    val imageNum: Int
        get() = if (extraObject == null || extraObject!!.resImageNum <= 0) 1 else extraObject!!.resImageNum

    // Empty when not given, which calcVideoRatio turns into 1.
    val videoRatio: String
        get() = extraObject?.videoRatio ?: ""

    // Only the exact string "1" is free. Null, "0" or " 1" all count as needing a subscription.
    val isFree: Boolean
        get() = "1" == chargeLevel

    val isNew: Boolean
        get() = subscriptTypeNew == 1

    val isHot: Boolean
        get() = subscriptTypeHot == 1

    val isNeedSubscribe: Boolean
        get() = !isFree

    // Width over height of the template's video, e.g. "9:16" gives 0.5625; 1 when not given.
    val calcVideoRatio: Float
        get() {
            val parts = videoRatio.split(':')
            // "9" alone splits into one part, so h is null and the result is 1. "abc:16" gives a
            // null w.
            val w = parts.getOrNull(0)?.trim()?.toFloatOrNull()
            val h = parts.getOrNull(1)?.trim()?.toFloatOrNull()
            // Zero or negative sides also give 1, so "0:16" never divides into 0.
            return if (w != null && h != null && w > 0 && h > 0) w / h else 1f
        }

    val modelId: String?
        get() = extraObject?.modelId

    val projectId: String?
        get() = extraObject?.projectId

    val templateId: String?
        get() = extraObject?.templateId

    // Null when there is no extraObject, which callers can tell apart from false.
    fun getIfFace(): Boolean? = extraObject?.ifFace

    // An AI face template needs both its model and its project.
    fun isValidAIFaceParams(): Boolean = !modelId.isNullOrEmpty() && !projectId.isNullOrEmpty()

    // The unpacked template is a folder that holds files.
    val isTemplateExist: Boolean
        get() = localPath.isNotEmpty() && File(localPath).list()?.isNotEmpty() == true

    /**
     * Points localPath at the template's folder (template/<group folder>/<file name> in the app's
     * files, the folder ResourceStateManager unpacks into) when it is not set, and tells whether
     * the template is there.
     */
    fun ensureLocalPath(context: Context): Boolean {
        // The path is worked out only once. Later changes to groupName or the extra's file name do
        // not move it.
        if (localPath.isEmpty()) {
            localPath = File(context.filesDir, "template/${GroupNameUtils.getGroupName(groupName)}/$fileName").absolutePath
        }
        return isTemplateExist
    }

    // Reads the stream in writeToParcel order. The first 25 values go positionally into the
    // primary constructor's leading parameters, and the rest are assigned in the body. localPath
    // is non-null here because writeToParcel always writes a String for it.
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        if (parcel.readInt() != 0) TemplateExtra.CREATOR.createFromParcel(parcel) as TemplateExtra else null,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readInt() != 0
    ) {
        // These fields follow isNativeAd in the stream and are not constructor arguments in this
        // read.
        v5PreviewUrl = parcel.readString()
        dynamicThumbUrl = parcel.readString()
        webpUrl = parcel.readString()
        h265VideoUrl = parcel.readString()
        // A 1/0 flag tells whether a CategoryDetail body follows.
        categoryDetail = if (parcel.readInt() != 0) CategoryDetail.createFromParcel(parcel) else null
        categoryType = parcel.readInt()
        listType = parcel.readInt()
        ratioType = parcel.readInt()
        // Gives back null when the list was written as null.
        styleIdList = parcel.createStringArrayList()
        gender = parcel.readString()
        router = parcel.readString()
    }

    // Lists fields only up to isNativeAd. v5PreviewUrl through router do not appear in the text.
    override fun toString(): String {
        return "TemplateItem(id=$id, resId=$resId, version=$version, resShowName=$resShowName, createTime=$createTime, updateTime=$updateTime, v1PreviewUrl=$v1PreviewUrl, v2PreviewUrl=$v2PreviewUrl, v3PreviewUrl=$v3PreviewUrl, otherPreviewUrl=$otherPreviewUrl, videoPreviewUrl=$videoPreviewUrl, subscriptTypeNew=$subscriptTypeNew, subscriptTypeHot=$subscriptTypeHot, chargeLevel=$chargeLevel, supportHighVersion=$supportHighVersion, supportLowVersion=$supportLowVersion, packageUrl=$packageUrl, packageSize=$packageSize, resTypeId=$resTypeId, priority=$priority, extra=$extra, extraObject=$extraObject, localPath=$localPath, groupName=$groupName, isNativeAd=$isNativeAd)"
    }


    // Equality uses resId alone. id, version, URLs and localPath are ignored.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as TemplateItem
        return resId == other.resId
    }

    // Returns resId so the hash agrees with equals.
    override fun hashCode(): Int {
        return resId
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(resId)
        parcel.writeLong(version)
        parcel.writeString(resShowName)
        parcel.writeInt(createTime)
        parcel.writeInt(updateTime)
        parcel.writeString(v1PreviewUrl)
        parcel.writeString(v2PreviewUrl)
        parcel.writeString(v3PreviewUrl)
        parcel.writeString(otherPreviewUrl)
        parcel.writeString(videoPreviewUrl)
        parcel.writeInt(subscriptTypeNew)
        parcel.writeInt(subscriptTypeHot)
        parcel.writeString(chargeLevel)
        parcel.writeInt(supportHighVersion)
        parcel.writeInt(supportLowVersion)
        parcel.writeString(packageUrl)
        parcel.writeLong(packageSize)
        parcel.writeInt(resTypeId)
        parcel.writeInt(priority)
        parcel.writeString(extra)
        // The 1/0 flag comes first so the reader knows whether to call TemplateExtra.CREATOR
        // before reading localPath.
        if (extraObject != null) {
            parcel.writeInt(1)
            extraObject?.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(localPath)
        parcel.writeString(groupName)
        parcel.writeInt(if (isNativeAd) 1 else 0)
        parcel.writeString(v5PreviewUrl)
        parcel.writeString(dynamicThumbUrl)
        parcel.writeString(webpUrl)
        parcel.writeString(h265VideoUrl)
        // Same flag-then-body pattern as extraObject. When the flag is 0, no body is written.
        parcel.writeInt(if (categoryDetail != null) 1 else 0)
        categoryDetail?.writeToParcel(parcel, 0)
        parcel.writeInt(categoryType)
        parcel.writeInt(listType)
        parcel.writeInt(ratioType)
        // Written as a list so createStringArrayList can read it back, null included.
        parcel.writeStringList(styleIdList)
        parcel.writeString(gender)
        parcel.writeString(router)
    }

    // Android looks up a Parcelable's static CREATOR. Naming the companion CREATOR provides it.
    companion object CREATOR : Parcelable.Creator<TemplateItem> {
        override fun createFromParcel(parcel: Parcel): TemplateItem {
            return TemplateItem(parcel)
        }

        override fun newArray(size: Int): Array<TemplateItem?> {
            return arrayOfNulls(size)
        }
    }
}
