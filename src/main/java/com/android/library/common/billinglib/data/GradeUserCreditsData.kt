/*
 * Holds the purchase token, order id, product id and user uid of a credits grant and passes them
 * through Android Parcels. writeToParcel and createFromParcel must use the same field order, and
 * reading applies !!, so a parcel holding a null string in any of the four slots throws.
 */
package com.android.library.common.billinglib.data

import android.os.Parcel
import android.os.Parcelable

data class GradeUserCreditsData(
    // 购买凭证
    var purchaseToken: String = "",
    // 订单id
    var orderId: String = "",
    // 商品id
    var productId: String = "",
    // 用户uid
    var uid: String = ""
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(purchaseToken)
        dest.writeString(orderId)
        dest.writeString(productId)
        dest.writeString(uid)
    }

    companion object CREATOR : Parcelable.Creator<GradeUserCreditsData> {
        override fun newArray(size: Int): Array<GradeUserCreditsData?> = arrayOfNulls(size)
        /**
         * Reads the four strings in the order writeToParcel wrote them.
         */
        override fun createFromParcel(source: Parcel): GradeUserCreditsData =
            GradeUserCreditsData(
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!
            )
    }
}
