package com.cydelor.plutussdk

/**
 * What the program sets up for the ad SDK when it starts (ads.AdManager.init): where the ad
 * config is read from, the country, and the debug switch.
 *
 * configUrl is the ad config server's address and defaultConfigUrl its fallback copy; both are
 * settings, so runs and tests point them at this machine. Empty means "no server": the config then
 * comes from the cache or from the app's asset ([assetConfig]).
 */
class AdSettings(
    var configUrl: String = "",
    var defaultConfigUrl: String = "",
    var assetConfig: String = "plutus/ad_config.json",
    var countryCode: String = "",
    var localConfig: Boolean = false,
    var debug: Boolean = false,
) {
    fun useLocalConfig() = localConfig
    fun isDebug() = debug
}
