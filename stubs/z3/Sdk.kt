// Stand-in for a Chartboost SDK internal (obfuscated `z3.Sdk`): the SDK is started once Helium,
// which runs on it, has been started (see the Helium stand-in).
package z3

import com.chartboost.heliumsdk.HeliumSdk

object Sdk {
    @JvmStatic
    fun isStarted(): Boolean = HeliumSdk.isStarted()
}
