/*
 * Thin static wrappers over FacebookSdk; @JvmStatic lets Java callers reach its initialization
 * calls without going through the object's INSTANCE.
 */
package facebook

import android.content.Context
import com.facebook.FacebookSdk

/** Starts the Facebook SDK for the traffic sources. */
object FacebookSdkHelper {
    @JvmStatic
    fun isInitialized(): Boolean = FacebookSdk.isInitialized()

    @JvmStatic
    fun initialize(context: Context) {
        FacebookSdk.sdkInitialize(context)
    }

    @JvmStatic
    fun setAutoInitEnabled(enabled: Boolean) {
        FacebookSdk.setAutoInitEnabled(enabled)
    }

    @JvmStatic
    fun fullyInitialize() {
        FacebookSdk.fullyInitialize()
    }
}
