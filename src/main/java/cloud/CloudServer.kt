package cloud

/**
 * Holds the host of the cloud segmentation service.
 */
class CloudServer private constructor() {
    var host: String? = null
        private set

    fun setHost(host: String?) {
        this.host = host
    }

    companion object {
        private val INSTANCE = CloudServer()

        @JvmStatic
        fun getInstance(): CloudServer = INSTANCE
    }
}
