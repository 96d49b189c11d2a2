package model

/**
 * Where this install came from, as one traffic source saw it: the channel ("Organic", "fb",
 * "google", an ad network), the campaign, the ad group, the resource (a deep link's res_id, or
 * Adjust's creative), the source's name, the function id and every parameter of the link.
 */
data class AttributionInfo(
    val channel: String?,
    val campaign: String?,
    val adGroup: String?,
    val resId: String?,
    val source: String?,
    val functionId: String?,
    val params: Map<String, String>? = null
)
