/*
 * Hears a SocialMediaApi request's outcome: the data, or a failure.
 */
package api

interface SocialMediaCallback<T> {
    fun onSuccess(response: T)

    fun onFail(errorCode: Int, msg: String?, e: Throwable?)
}
