package com.cydelor.common.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.cydelor.base.KeyValueStore

/** Who the user is to the app's servers and trackers. */
object IdentityUtils {
    /** The install's user id (made once and kept). */
    @JvmStatic
    fun getUserId(context: Context): String = KeyValueStore.getInstance().userId

    /** Whether the app may read the phone state, which identified the user on old Android. */
    @JvmStatic
    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
}
