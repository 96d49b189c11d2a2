/*
 * One shared OkHttp interceptor copies each request and fills the userId and cp headers from
 * IdentityUtils and the app context. It then passes the copy down the chain.
 */
package auth

import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.IdentityUtils
import okhttp3.Interceptor
import okhttp3.Response

/** Adds who is asking (the user id and the app package) to each content server request. */
class AuthInterceptor private constructor() : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val context = AppContextHolder.getContext()
        val builder = request.newBuilder()
        // A header the caller already set wins; only absent ones are added.
        if (request.header("userId") == null) builder.header("userId", IdentityUtils.getUserId(context))
        if (request.header("cp") == null) builder.header("cp", context.packageName)
        return chain.proceed(builder.build())
    }

    companion object {
        private val instance = AuthInterceptor()

        @JvmStatic
        fun getInstance(): AuthInterceptor = instance
    }
}
