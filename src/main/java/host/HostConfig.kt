package host

/**
 * The hosts the static template's cloud edits are sent to; the segment host is set by whoever
 * configures the component.
 */
class HostConfig private constructor() {
    var segmentHost: String = ""

    companion object {
        private val INSTANCE = HostConfig()

        @JvmStatic
        fun getInstance(): HostConfig = INSTANCE
    }
}
