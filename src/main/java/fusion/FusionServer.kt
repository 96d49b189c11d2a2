package fusion

/**
 * Holds the host of the face-fusion segmentation service.
 */
class FusionServer private constructor() {
    var host: String? = null
        private set

    fun setHost(host: String?) {
        this.host = host
    }

    companion object {
        private val INSTANCE = FusionServer()

        @JvmStatic
        fun getInstance(): FusionServer = INSTANCE
    }
}
