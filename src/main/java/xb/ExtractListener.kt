package xb

/** Hears the result of an archive extraction; an error gives its id (non-zero) and message. */
open class ExtractListener {
    open fun onError(id: Int, err: String?) {}
}
