package td

import com.cydelor.base.net.LocalHostConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

/** Builds the Retrofit clients of the resource downloads (hosts resolved through their settings). */
object RetrofitFactory {
    /** A client of [host] whose calls time out after [timeoutSeconds]. */
    @JvmStatic
    fun newRetrofit(host: String, timeoutSeconds: Int): Retrofit {
        val seconds = timeoutSeconds.toLong()
        val client = OkHttpClient.Builder()
            .connectTimeout(seconds, TimeUnit.SECONDS)
            .readTimeout(seconds, TimeUnit.SECONDS)
            .writeTimeout(seconds, TimeUnit.SECONDS)
            // a named host goes where its setting points (LocalHostConfig)
            .addInterceptor(LocalHostConfig.interceptor)
            .build()
        return Retrofit.Builder().baseUrl(host.trimEnd('/') + "/").client(client).build()
    }
}
