package privacy

/**
 * The user's ad privacy choices that the ad networks are told: whether the advertising id may be
 * used, and the id.
 */
class AdPrivacyManager private constructor() {
    var gaidEnabled = false
        private set
    var gaid: String = ""
        private set

    fun updateGaid(enabled: Boolean, gaid: String) {
        gaidEnabled = enabled
        this.gaid = if (enabled) gaid else ""
    }

    companion object {
        private val instance = AdPrivacyManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
