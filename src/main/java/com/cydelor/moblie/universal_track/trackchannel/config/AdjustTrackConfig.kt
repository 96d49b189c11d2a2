/*
 * Holds an optional app token and moves it through an Android Parcel: writeToParcel writes it, and
 * CREATOR rebuilds the object through the Parcel constructor.
 */
package com.cydelor.moblie.universal_track.trackchannel.config

import android.os.Parcel
import android.os.Parcelable

class AdjustTrackConfig() : ITrackConfig, Parcelable {
    var appToken: String? = null

    constructor(parcel: Parcel) : this() {
        // Reads back the one string that writeToParcel wrote, so a null token stays null after a
        // round trip.
        appToken = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(appToken)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AdjustTrackConfig> {
        override fun createFromParcel(parcel: Parcel): AdjustTrackConfig {
            return AdjustTrackConfig(parcel)
        }

        override fun newArray(size: Int): Array<AdjustTrackConfig?> {
            return arrayOfNulls(size)
        }
    }
}
