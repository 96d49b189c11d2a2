package com.cydelor.base.bean

import com.google.gson.annotations.SerializedName
import com.cydelor.store.extension.model.TemplateGroup
import com.cydelor.store.extension.model.TemplateItem

/**
 * One home banner: its image, where a tap leads (a route or an https page) and what it carries.
 */
data class BannerItem(
    @SerializedName("scm") var scm: String = "",
    @SerializedName("destinationUrl") var destinationUrl: String = "",
    @SerializedName("bannerImg") var bannerImg: String? = null,
    @SerializedName("data") var data: BannerItemData = BannerItemData(),
)

/**
 * What a banner hands on: the promotion groups, the template for the gallery, and whether it is
 * a diversion to another app.
 */
data class BannerItemData(
    @SerializedName("isUseinGrowth") var isUseinGrowth: Boolean = false,
    @SerializedName("combineType") var combineType: Int = 0,
    @SerializedName("aiType") var aiType: Int = 0,
    @SerializedName("secondDestinationUrl") var secondDestinationUrl: String? = null,
    @SerializedName("groupList") var groupList: MutableList<TemplateGroup>? = null,
    @SerializedName("template") var template: TemplateItem? = null,
)
