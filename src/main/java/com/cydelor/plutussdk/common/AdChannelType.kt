package com.cydelor.plutussdk.common

/**
 * The ad networks a slot's units can come from. value is the name the ad config uses for the
 * network, and the "adn" of the revenue events.
 */
enum class AdChannelType(val value: String) {
    None(""),
    Admob("admob"),
    AdManager("admanager"),
    Mintegral("mintegral"),
    Topon("topon"),
    Pangle("pangle"),
    Helium("helium"),
    Digitalturbine("digitalturbine"),
    Tradplus("tradplus"),
    AppLovin("applovin"),
    Audience("facebook"),
    Chartboost("chartboost"),
    IronSource("ironsource"),
    Max("max"),
    Unity("unity"),
    Vungle("vungle"),
    PubNative("pubnative"),
    Smaato("smaato");

    companion object {
        /** The type named by a config value, None when no network has that name. */
        @JvmStatic
        fun from(value: String?): AdChannelType = values().firstOrNull { it.value.equals(value, true) } ?: None
    }
}
