/*
 * Holds an optional pixel id and moves it through an Android Parcel: writeToParcel writes it, and
 * CREATOR rebuilds the object via the Parcel constructor.
 */
package com.cydelor.moblie.universal_track.trackchannel.config

import android.os.Parcel
import android.os.Parcelable

class FaceBookTrackConfig() : ITrackConfig, Parcelable {
    var pixelId: String? = null

    constructor(parcel: Parcel) : this() {
        // Reads the one string that writeToParcel wrote; a null id comes back as null.
        pixelId = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(pixelId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FaceBookTrackConfig> {
        override fun createFromParcel(parcel: Parcel): FaceBookTrackConfig {
            return FaceBookTrackConfig(parcel)
        }

        override fun newArray(size: Int): Array<FaceBookTrackConfig?> {
            return arrayOfNulls(size)
        }
    }
}
