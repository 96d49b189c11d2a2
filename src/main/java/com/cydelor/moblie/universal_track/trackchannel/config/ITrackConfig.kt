/*
 * Empty marker for track configs, which must implement Parcelable to qualify.
 */
package com.cydelor.moblie.universal_track.trackchannel.config

import android.os.Parcelable

interface ITrackConfig : Parcelable {
}
