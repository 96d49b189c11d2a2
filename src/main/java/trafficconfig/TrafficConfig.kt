package trafficconfig

/** How the traffic source SDK runs: debug logging and test mode. Every source is asked. */
class TrafficConfig private constructor(private val debug: Boolean, private val testMode: Boolean) {

    fun isDebug(): Boolean = debug

    fun isTestMode(): Boolean = testMode

    fun isLogEnabled(): Boolean = debug

    fun isAdjustEnabled(): Boolean = true

    fun isFacebookEnabled(): Boolean = true

    fun isGoogleAdsEnabled(): Boolean = true

    class Builder {
        private var debug = false
        private var testMode = false

        fun setDebug(debug: Boolean) = apply { this.debug = debug }

        fun setTestMode(testMode: Boolean) = apply { this.testMode = testMode }

        fun build(): TrafficConfig = TrafficConfig(debug, testMode)
    }
}
