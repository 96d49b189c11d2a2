package download

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DownloadApi {
    /** Streams the file at an absolute url. */
    @Streaming
    @GET
    fun download(@Url url: String): Call<ResponseBody>
}
