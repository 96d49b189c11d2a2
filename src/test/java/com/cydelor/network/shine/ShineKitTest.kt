/*
 * Runs the ShineKit network client against a local ContentServer that is started before each test,
 * with ShineKit's base url resolved through LocalHostConfig. The tests cover a parsed GET with
 * headers and query parameters, the RequestException handed to the exception callback for each
 * kind of failure, a raw-string POST, and multipart upload. They also cover downloads to a file,
 * made either through ShineKit.download or through a request that carries a save path. Upload and
 * download are chained: the urls an upload returns are fed back to download, and the bytes are
 * compared with what was sent.
 */
package com.cydelor.network.shine

import com.cydelor.base.net.LocalHostConfig
import com.cydelor.network.shine.config.NetworkResponseCode
import com.cydelor.network.shine.config.RequestMethod
import com.cydelor.network.shine.config.RequestOptions
import com.cydelor.network.shine.config.ShineOptions
import com.cydelor.network.shine.exception.RequestException
import com.cydelor.network.shine.interf.IDownloadListener
import contentserver.ContentServer
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ShineKitTest {
    /**
     * Parsed result of the ab-test call; as a data class it lets the whole result be compared in
     * one equality check.
     */
    data class AbTest(val abTest: String, val abTestName: String)

    private lateinit var server: ContentServer

    @Before
    fun setUp() {
        server = ContentServer.start()
        // Runs after the server is up, so the relative paths used by each test resolve against it.
        ShineKit.init(ShineOptions.Builder().baseUrl(LocalHostConfig.resolve("https://cpi.netshine.example")).build())
    }

    @Test
    fun getParsesTheDataOfTheAnswer() = runBlocking {
        // Primes the ab-test answer. The header value 7 is passed as an Int and is checked on the
        // server as the string "7".
        server.abTest("B", "home_style")
        val result = SimpleShineKit.get<AbTest>(
            "common/common/info/getAbTestFlag", headers = mapOf("userid" to 7),
            queryParams = mapOf("cp" to "app", "platform" to "1")
        )
        assertEquals(AbTest("B", "home_style"), result)
        assertEquals("7", server.last(ContentServer.AB_TEST).header("userid"))
        // without the required fields the server refuses and the caller hears of it
        var error: RequestException? = null
        // Without the cp and platform query parameters the server answers 400. get then returns
        // null and passes an exception carrying that status to the callback.
        assertNull(SimpleShineKit.get<AbTest>("common/common/info/getAbTestFlag", exception = { error = it }))
        assertEquals(400, error!!.statusCode)
    }

    @Test
    fun errorPaths() = runBlocking {
        val errors = mutableListOf<RequestException>()
        // Four failures are produced in order: a 500 status, a body that is not JSON, a reset
        // server, and a port nothing listens on. The collected statuses 500, null, 200, null show
        // the unparsable body gives no statusCode but is kept in errBody. The reset server answers
        // 200 while the exception carries errCode 404.
        server.fail(ContentServer.COUNTRY, 500)
        assertNull(SimpleShineKit.get<String>("common/country/getCountryCode", exception = { errors += it }))
        server.reset()
        server.raw(ContentServer.COUNTRY, "{not json")
        assertNull(SimpleShineKit.get<String>("common/country/getCountryCode", exception = { errors += it }))
        server.reset()
        assertNull(SimpleShineKit.get<String>("common/country/getCountryCode", exception = { errors += it }))
        // An explicit baseUrl overrides the one from init. With no server on loopback port 1 the
        // connection fails, and the failure is reported with errCode ERROR_CODE_IO and no status.
        assertNull(SimpleShineKit.get<String>("common/country/getCountryCode", baseUrl = "http://127.0.0.1:1", exception = { errors += it }))
        assertEquals(listOf(500, null, 200, null), errors.map { it.statusCode })
        assertEquals("{not json", errors[1].errBody)
        assertEquals(404, errors[2].errCode)
        assertEquals(NetworkResponseCode.ERROR_CODE_IO, errors[3].errCode)
    }

    @Test
    fun postUploadAndDownload() = runBlocking {
        server.billing("purchaseFailReport", true)
        // rawStringResponse returns the answer text unparsed, so the check searches the JSON text
        // for the data field. The map body is sent as JSON, as the recorded request's orderId
        // shows.
        val raw = SimpleShineKit.post<String>("/billing/property/purchaseFailReport", body = mapOf("orderId" to "o1"), rawStringResponse = true)
        assertTrue(raw!!.contains("\"data\":true"))
        assertEquals("o1", server.last("/billing/property/").json().get("orderId").asString)

        // 20000 bytes cycling through 0 to 250, so a truncated or reordered transfer would fail
        // the array comparison.
        val bytes = ByteArray(20000) { (it % 251).toByte() }
        val part = MultipartBody.Part.createFormData("file", "a.bin", bytes.toRequestBody("application/octet-stream".toMediaType()))
        val urls = SimpleShineKit.upload<List<String>>("upload", listOf(part))!!
        // the uploaded file is served back over TLS, as the client turns resource urls into https
        val target = File(System.getProperty("java.io.tmpdir"), "shine-${System.nanoTime()}/a.bin")
        var finished: String? = null
        val listener = object : IDownloadListener {
            override fun onStart() {}
            override fun onProgress(progress: Int) {}
            override fun onFinish(savePath: String) { finished = savePath }
            override fun onFail(exception: RequestException) {}
        }
        // The target sits in a fresh directory named by nanoTime. On success the listener's
        // onFinish gets the absolute path of the saved file.
        ShineKit.download(urls[0], target.path, listener)
        assertArrayEquals(bytes, target.readBytes())
        assertEquals(target.absolutePath, finished)
        assertTrue(server.last("/files/upload/").secure)
    }

    @Test
    fun uploadSendsTheFilesOfTheGivenPaths() = runBlocking {
        val bytes = ByteArray(3000) { (it % 7).toByte() }
        val file = File(System.getProperty("java.io.tmpdir"), "shine-${System.nanoTime()}.bin").apply { writeBytes(bytes) }
        // This overload takes file paths plus a body map. The map's entries are sent as multipart
        // form fields, shown by name="uid" in the recorded body.
        val urls = ShineKit.upload<List<String>>(listOf(file.path), "upload", body = mapOf("uid" to 7))!!
        assertTrue(server.last(ContentServer.UPLOAD).bodyText().contains("name=\"uid\""))
        val back = File(file.parentFile, "back-${file.name}")
        ShineKit.download(urls[0], back.path)
        assertArrayEquals(bytes, back.readBytes())
    }

    @Test
    fun aRequestWithASavePathSavesTheFileWhateverTheResultType() = runBlocking {
        val bytes = ByteArray(5000) { (it % 13).toByte() }
        val url = server.file("/files/notes.txt", bytes)
        val target = File(System.getProperty("java.io.tmpdir"), "shine-${System.nanoTime()}/notes.txt")
        // The file url serves as the base url with an empty path. Setting downloadSavedPath makes
        // the request write the answer body to that file.
        val result = SimpleShineRequest(RequestMethod.GET, baseUrl = url, path = "", downloadSavedPath = target.path)
            .request<Unit>()
        // a download has no parsed body to give as the result
        assertNull(result)
        assertArrayEquals(bytes, target.readBytes())
    }

    @Test
    fun aRepositoryDownloadForAUnitResultSavesTheFileAndGivesNoResult() = runBlocking {
        val bytes = ByteArray(3000) { (it % 7).toByte() }
        val url = server.file("/files/repo.bin", bytes)
        val target = File(System.getProperty("java.io.tmpdir"), "shine-${System.nanoTime()}/repo.bin")
        val options = RequestOptions.Builder().baseUrl(url).downloadSavedPath(target.path).build()
        // The same save-to-file behaviour, here through RequestOptions and the request on
        // ShineKit.instance; the Unit result is null.
        assertNull(ShineKit.request<Unit>(ShineKit.instance, options))
        assertArrayEquals(bytes, target.readBytes())
    }
}
