/*
 * Tests ServerRequestManager and TemplateSourceManager against a ContentServer. A server is
 * started before the class, so calls made while the application starts also reach it. Each test
 * points the remote-config host and ShineKit at the server. The cases cover template lists with
 * local saving and a one-day expiry, fallbacks on errors, zip downloads and repeated failures,
 * cached AI tools, version and country checks that are kept for a while, signed stitching requests
 * and a retried ad report. waitUntil pumps the main looper and fails the test if its condition is
 * still false after 10 seconds.
 */
package com.cydelor.base.net

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.cydelor.base.AppConfigCache
import com.cydelor.base.CountryCodeStore
import com.cydelor.base.bean.AiToolData
import com.cydelor.base.bean.StitchingData
import com.cydelor.base.bean.UpdateInformation
import com.cydelor.base.manager.ResourceStateManager
import com.cydelor.base.manager.TemplateSourceManager
import com.cydelor.base.other.ResourceState
import com.cydelor.common.utils.PreferenceUtils
import com.cydelor.network.shine.ShineKit
import com.cydelor.network.shine.config.ShineOptions
import com.cydelor.store.extension.model.TemplateGroup
import com.cydelor.store.extension.model.TemplateItem
import contentserver.ContentServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The app server client against the content server replacement, under the program's start. */
@RunWith(RobolectricTestRunner::class)
class ServerRequestManagerTest {
    private lateinit var server: ContentServer
    /**
     * Read on each access, so every use sees the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = ServerRequestManager.instance

    companion object {
        /** Before the Application starts, so the start's calls go to the replacement. */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            ContentServer.start()
        }
    }

    @Before
    fun setUp() {
        // A server is started for each test.
        server = ContentServer.start()
        // The client is built once per process; earlier tests may have started it on another host.
        ServerRequestManager.setRemoteConfigHost(server.url())
        ShineKit.init(ShineOptions.Builder().baseUrl(server.url()).build())
    }

    @After
    fun tearDown() = ServerRequestManager.setRemoteConfigHost(server.url())

    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Asserting here means a timeout fails the test at the wait.
        assertTrue(done())
    }

    /**
     * One group, with the given name, holding one template with id 11.
     */
    private fun templates(name: String) = mapOf("groupList" to listOf(mapOf(
        "id" to 1, "groupName" to name, "resourceList" to listOf(mapOf("id" to 11, "resId" to 11)))))

    /**
     * Exactly one side of the pair is expected to be set: the groups or the error message.
     */
    private fun loadGroups(): Pair<List<TemplateGroup>?, String?> {
        var groups: List<TemplateGroup>? = null
        var error: String? = null
        TemplateSourceManager.getInstance().loadTemplateGroups(app, { groups = it }, { error = it })
        waitUntil { groups != null || error != null }
        return groups to error
    }

    /** The list is fetched; its answer is saved and the saved one counts for a day. */
    private fun fetchAndSave(name: String) {
        server.templates(templates(name))
        assertEquals(name, loadGroups().first!![0].groupName)
        // The fetched list is written to the app's files under template_source.
        waitUntil { File(app.filesDir, "template_source/template_list.json").exists() }
    }

    private fun expireTemplateList() =
        PreferenceUtils.putLong(app, "SP_KEY_AI_PHOTO_HOME_LIST", System.currentTimeMillis() - 86_400_001)

    @Test
    fun templatesFromTheServerThenTheFreshSavedListThenTheServerAgain() {
        fetchAndSave("Hot")
        val sent = server.last(ContentServer.TEMPLATES_NEW)
        // The request carries the package name as cp and ifWise=true.
        assertEquals(app.packageName, sent.query["cp"])
        assertEquals("true", sent.query["ifWise"])
        server.reset()
        server.templates(templates("New"))
        // Even though the server now offers "New", the fresh saved list "Hot" is returned, and no
        // template request is recorded.
        assertEquals("Hot", loadGroups().first!![0].groupName)
        assertNull(server.last(ContentServer.TEMPLATES_NEW))
        expireTemplateList()
        // Once expired, the list is fetched again and "New" is returned.
        assertEquals("New", loadGroups().first!![0].groupName)
    }

    @Test
    fun templateErrorsFallBackToTheSavedList() {
        server.fail(ContentServer.TEMPLATES_NEW, 500)
        // An HTTP 500 gives an error string starting with "code = 500".
        assertTrue(loadGroups().second!!.startsWith("code = 500"))
        server.reset()
        server.raw(ContentServer.TEMPLATES_NEW, "{not json")
        // A body that is not valid JSON gives "request error".
        assertEquals("request error", loadGroups().second)
        server.reset()
        fetchAndSave("Hot")
        expireTemplateList()
        // Port 1 on loopback is unreachable, so the expired saved list "Hot" is still returned
        // rather than an error.
        ServerRequestManager.setRemoteConfigHost("http://127.0.0.1:1")
        assertEquals("Hot", loadGroups().first!![0].groupName)
    }

    @Test
    fun downloadsAndUnpacksATemplateAndRetriesAFailedDownload() {
        val url = server.zip("/files/11.zip", mapOf("11/config.json" to "{}".toByteArray()))
        // a device on the internet
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val template = TemplateItem(id = 11, resId = 11, packageUrl = url, groupName = "Hot")
        // The template needs its local path before its files are loaded into it.
        template.ensureLocalPath(app)
        ResourceStateManager.instance.loadTemplateFiles(template, app)
        waitUntil { ResourceStateManager.instance.getResourceState("11") == ResourceState.ZIP_SUCCESS }
        assertTrue(File(template.localPath, "config.json").exists())
        // The zip request carries platform=1.
        assertEquals("1", server.last("/files/11.zip").query["platform"])
        val failures = mutableListOf<ResourceState>()
        // Each attempt against an unreachable host reports LOAD_FAILED. The second attempt shows
        // that an earlier failure does not stop a new try. The wait for the first attempt expects
        // 1 failure, and the wait for the second expects 2.
        repeat(2) {
            manager.downloadZipResource(app, "gone", "https://127.0.0.1:1/gone.zip", { _, state, _ -> failures += state }) {}
            waitUntil { failures.size == it + 1 }
        }
        assertEquals(listOf(ResourceState.LOAD_FAILED, ResourceState.LOAD_FAILED), failures)
    }

    @Test
    fun aResourceTheServerDoesNotHaveFailsAndIsAskedForAgain() {
        val failures = mutableListOf<ResourceState>()
        repeat(2) {
            manager.downloadZipResource(app, "missing", server.secureUrl() + "/files/missing.zip", { _, state, _ -> failures += state }) {}
            waitUntil { failures.size == it + 1 }
        }
        assertEquals(listOf(ResourceState.LOAD_FAILED, ResourceState.LOAD_FAILED), failures)
        // The server received both requests, so the missing file was asked for again.
        assertEquals(2, server.requests().count { it.path == "/files/missing.zip" })
    }

    @Test
    fun aiToolsAreSavedForTheDetailPage() {
        server.tools(mapOf("aiLabGroupList" to listOf(mapOf("groupId" to 3, "groupName" to "Cartoon"))))
        var tools: AiToolData? = null
        manager.loadAiTools(app, null) { tools = it }
        waitUntil { tools != null }
        var saved: AiToolData? = null
        // The tools come back from the saved copy, not from a new request.
        manager.getCachedToolsData(app, { saved = it }, null)
        waitUntil { saved != null }
        assertEquals("Cartoon", saved!!.aiLabGroupList[0].groupName)
    }

    @Test
    fun updateCheckAndCountryCodeAreKeptForTheirTime() = runBlocking {
        server.version(UpdateInformation(versionCode = 9))
        // The first check fetches version 9. The second still returns 9 even though the server now
        // offers 10.
        assertEquals(9, manager.requestVersion(app)!!.versionCode)
        server.version(UpdateInformation(versionCode = 10))
        assertEquals(9, manager.requestVersion(app)!!.versionCode)
        // Three days plus 1 ms ago, 259,200,001 ms, makes the kept answer old enough to fetch
        // again, and version 10 is returned.
        AppConfigCache.updateRequestTime = System.currentTimeMillis() - 3 * 86_400_000L - 1
        assertEquals(10, manager.requestVersion(app)!!.versionCode)

        server.country("DE")
        manager.requestCountryCode(app)
        // The country code from the server is stored in CountryCodeStore.
        waitUntil { CountryCodeStore.getInstance(app)?.getCountryCode() == "DE" }
        server.reset()
        manager.requestCountryCode(app)
        shadowOf(Looper.getMainLooper()).idle()
        // After the reset, the second call sent no country request.
        assertNull(server.last(ContentServer.COUNTRY))
    }

    @Test
    fun stitchingIsSignedAndARefusedAdReportIsSentAgain() {
        // Only requests signed with key "k" are accepted.
        server.signKey("k")
        server.put(ContentServer.STITCH_CREATE, mapOf("taskId" to "t1", "taskStatus" to "running"))
        val tasks = mutableListOf<StitchingData?>()
        // The matching key yields task t1.
        manager.createStitchingTask("k", listOf("https://cdn/a.jpg")) { tasks += it }
        // The wrong key yields null.
        manager.createStitchingTask("wrong", listOf("https://cdn/a.jpg")) { tasks += it }
        waitUntil { tasks.size == 2 }
        // A set is compared because the two callbacks may arrive in either order.
        assertEquals(setOf("t1", null), tasks.map { it?.taskId }.toSet())
        // The request body carries the image URLs as a JSON array.
        assertEquals("https://cdn/a.jpg", server.last(ContentServer.STITCH_CREATE).json()["imageUrls"].asJsonArray[0].asString)

        server.fail(ContentServer.AD_REPORT, 500)
        manager.reportAdShowWithRetry(2, 11, 1, "home")
        // After the first report is refused with a 500, the report is sent again, for two requests
        // in total, with the scene "home".
        waitUntil { server.requests().count { it.path == ContentServer.AD_REPORT } == 2 }
        assertEquals("home", server.last(ContentServer.AD_REPORT).json()["scene"].asString)
    }
}
