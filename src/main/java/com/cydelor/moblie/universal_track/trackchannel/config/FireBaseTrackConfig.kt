/*
 * Carries event fields and an optional Bundle of extra parameters through an Android Parcel.
 * writeToParcel and the Parcel constructor must use the same field order, and CREATOR rebuilds
 * instances from a Parcel.
 */
package com.cydelor.moblie.universal_track.trackchannel.config

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

class FireBaseTrackConfig() : ITrackConfig, Parcelable {
    var eventName: String? = null
    var contentType: String? = null
    var itemId: String? = null
    var userId: String? = null
    var screenName: String? = null
    var params: Bundle? = null
        /**
         * Outside code can only read params; in this class it is set only by the Parcel
         * constructor.
         */
        private set

    constructor(parcel: Parcel) : this() {
        eventName = parcel.readString()
        contentType = parcel.readString()
        itemId = parcel.readString()
        userId = parcel.readString()
        screenName = parcel.readString()
        // Read last to match writeBundle in writeToParcel; reading out of order would shift every
        // field.
        params = parcel.readBundle(Bundle::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(eventName)
        parcel.writeString(contentType)
        parcel.writeString(itemId)
        parcel.writeString(userId)
        parcel.writeString(screenName)
        parcel.writeBundle(params)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FireBaseTrackConfig> {
        override fun createFromParcel(parcel: Parcel): FireBaseTrackConfig {
            return FireBaseTrackConfig(parcel)
        }

        override fun newArray(size: Int): Array<FireBaseTrackConfig?> {
            return arrayOfNulls(size)
        }
    }
}
