package device

import android.content.Context
import android.provider.Settings

/**
 * The device's advertising id for the ad networks, and the parsing of the revenue strings they
 * report. Without Google Play services' advertising id the Android id stands in.
 */
object GaidProvider {
    @JvmStatic
    fun getGaid(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** A revenue the network gives as text ("0.0012"); 0 when it is no number. */
    @JvmStatic
    fun parseRevenue(value: String?): Double = value?.trim()?.toDoubleOrNull() ?: 0.0
}
