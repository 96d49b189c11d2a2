package com.cydelor.base.album

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** Marks a template task opened from an AIGC creation (it then leaves the app's speed-up state alone). */
@Parcelize
class AigcCreationData : Parcelable
