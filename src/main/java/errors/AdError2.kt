package errors

/** An ad load or show error: the network's (or the SDK's own) code and message. */
data class AdError2(val code: Int, val message: String?) {
    override fun toString(): String = "AdError(code=$code, message=$message)"
}
