package ads

/**
 * Hears a banner or native ad that AdManager loads into a screen's container (see AdListener2 for
 * the events), and tells AdManager whether the host can still take it: a loaded ad is only put
 * into the container while canShowAd() holds. The questions chain like the events: canShowAd →
 * isAdAllowed → isHostAlive → isHostShowing → not isPageInactive.
 */
interface AdEventListener : AdListener2 {
    fun canShowAd(): Boolean = isAdAllowed()
    fun isAdAllowed(): Boolean = isHostAlive()
    fun isHostAlive(): Boolean = isHostShowing()
    fun isHostShowing(): Boolean = !isPageInactive()
    fun isPageInactive(): Boolean = false
}
