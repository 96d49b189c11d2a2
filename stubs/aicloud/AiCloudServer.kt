// Stand-in for the AI cloud (face fusion, face driving, AIGC, image to video and upload hosts) that the com.cydelor.ai clients
// call. A small HTTP server on this machine: it stores uploaded files, queues jobs, moves each job
// on by one step per status query, and finishes it with a result made from the job's first input (a stitch
// job: its pictures side by side).
package aicloud

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class AiCloudServer {
    class Job(val id: String, val inputs: List<String>) {
        var queries = 0
        var resultUrl: String? = null
    }

    private val gson = Gson()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val files = ConcurrentHashMap<String, ByteArray>()
    val jobs = ConcurrentHashMap<String, Job>()
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /** The url of every uploaded file, in upload order. */
    val uploads: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /** Status queries a job needs before it is done. */
    var stepsPerJob = 2

    /** Expected processing time handed back on enqueue, in seconds. */
    var waitTimeSeconds = 3

    /** Jobs the queue takes at once; one more is refused with code 1002. */
    var queueLimit = 8

    /** The next this many status queries find the engine busy and answer 1100 (retry). */
    val busyQueries = AtomicInteger(0)

    /** The next this many status queries find the service down and get HTTP 503 with no body. */
    val unavailableQueries = AtomicInteger(0)

    /** When set, the picture check before a video job rejects every picture. */
    @Volatile var rejectPictures = false

    /** Delay before every answer, in ms. */
    @Volatile var delayMillis = 0L

    val host: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex -> ex.use { handle(it) } }
    }

    fun start(): AiCloudServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        requests.add(path)
        if (delayMillis > 0) Thread.sleep(delayMillis)
        val query = parseQuery(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes()
        if (handlePart8c(ex, path, body)) return
        when {
            path.startsWith("/files/") -> {
                val data = files[path.removePrefix("/files/")]
                if (data == null) send(ex, 404, ByteArray(0)) else send(ex, 200, data)
            }
            path.endsWith("multipleUpload") -> upload(ex, body)
            path == "/style/v1/videoFaceFusion" -> enqueue(ex, query["imageUrls"] ?: emptyList()) {
                mapOf("jobId" to it.id, "waitTime" to waitTimeSeconds)
            }
            path == "/style/v1/queryVideoFaceFusion" -> query(ex, query["jobId"]?.firstOrNull(), ".mp4") { job, done ->
                val output = mapOf("videoUrl" to if (done) job.resultUrl else "")
                mapOf("jobStatus" to if (done) "处理完成" else "处理中", "waitTime" to waitTimeSeconds, "videoFaceFusionOutput" to output)
            }
            path == "/style/v1/cancelFaceFusion" -> cancel(ex, query["jobId"]?.firstOrNull())
            path == "/style/v1/faceDriven/upload" -> upload(ex, body, single = true)
            path == "/style/v1/videoFaceDriven" -> enqueue(ex, query["imageUrl"] ?: emptyList()) {
                mapOf("jobId" to it.id, "waitTime" to waitTimeSeconds)
            }
            path == "/style/v1/queryVideoFaceDriven" -> query(ex, query["jobId"]?.firstOrNull(), ".mp4") { job, done ->
                val output = mapOf("videoUrl" to if (done) job.resultUrl else "")
                mapOf("jobStatus" to if (done) "处理完成" else "处理中", "waitTime" to waitTimeSeconds, "videoFaceDrivenOutput" to output)
            }
            path == "/style/v1/cancelVideoFaceDriven" -> cancel(ex, query["jobId"]?.firstOrNull())
            path == "/faceDriven/v1/create" -> {
                val inputs = JsonParser.parseString(String(body)).asJsonObject.getAsJsonArray("inputs")
                enqueue(ex, inputs.map { it.asJsonObject.get("url").asString }) { mapOf("jobId" to it.id, "duration" to waitTimeSeconds) }
            }
            path == "/faceDriven/v1/query" -> query(ex, jobIdOf(body), ".mp4") { job, done ->
                // The driven pieces come as a zip (one piece, the input as 0.mp4); the audio is the input too.
                if (done && files[job.id + ".zip"] == null) files[job.id + ".zip"] = zipOf("0.mp4", files[job.inputs.first().substringAfterLast("/")]!!)
                mapOf("status" to if (done) "success" else "doing", "duration" to waitTimeSeconds,
                    "videoUrl" to if (done) "$host/files/${job.id}.zip" else null, "audioUrl" to if (done) job.resultUrl else null,
                    "resultUrl" to if (done) job.resultUrl else null, "resourceItems" to listOf(mapOf("name" to "0.mp4")))
            }
            path == "/faceDriven/v1/cancel" -> cancel(ex, jobIdOf(body))
            path == "/style/v1/face/faceSwap" -> faceSwap(ex, body)
            path.endsWith("/createSwapFace") -> swapFace(ex, body)
            path.endsWith("/createAiStyleTask") -> {
                val styleParams = JsonParser.parseString(String(body)).asJsonObject.getAsJsonObject("styleParams")
                val urls = styleParams.getAsJsonArray("requestUrls").map { it.asJsonObject.get("imgUrl").asString }
                enqueue(ex, urls) { mapOf("jobId" to it.id, "async" to true, "waitTime" to waitTimeSeconds, "jobStatus" to "queue") }
            }
            path.endsWith("/queryAiStyleTask") -> query(ex, jobIdOf(body), ".png") { job, done ->
                mapOf("jobId" to job.id, "jobStatus" to if (done) "success" else "running", "waitTime" to waitTimeSeconds,
                    "responseUrls" to if (done) listOf(job.resultUrl) else emptyList())
            }
            path.endsWith("/cancelAiStyleTask") -> cancel(ex, jobIdOf(body))
            path.endsWith("/livePortraitCreate") -> {
                val urls = JsonParser.parseString(String(body)).asJsonObject.getAsJsonArray("imageUrls").map { it.asString }
                enqueue(ex, urls) { mapOf("taskId" to it.id, "taskStatus" to "queue", "taskReason" to "", "videoUrl" to "") }
            }
            path.endsWith("/livePortraitQuery") -> {
                val taskId = JsonParser.parseString(String(body)).asJsonObject.get("taskId")?.asString
                query(ex, taskId, ".mp4") { job, done ->
                    mapOf("taskId" to job.id, "taskStatus" to if (done) "success" else "running", "taskReason" to "",
                        "videoUrl" to if (done) job.resultUrl else "")
                }
            }
            path.endsWith("/createAiPhotoTaskV2") -> {
                val urls = JsonParser.parseString(String(body)).asJsonObject.getAsJsonArray("imageUrls").map { it.asString }
                enqueue(ex, urls) { mapOf("jobId" to it.id, "async" to true, "waitTime" to waitTimeSeconds, "jobStatus" to "queue") }
            }
            path.endsWith("/queryAiPhotoTask") -> query(ex, jobIdOf(body), ".png") { job, done ->
                mapOf("jobId" to job.id, "jobStatus" to if (done) "success" else "running", "waitTime" to waitTimeSeconds,
                    "responseUrls" to if (done) listOf(job.resultUrl) else emptyList())
            }
            path.endsWith("/image2VideoCreateV2") || path.endsWith("/image2VideoCreateV3") ||
                path.endsWith("/image2video/createTask") || path.endsWith("/beatImage2Video/createNormalTask") -> {
                val urls = JsonParser.parseString(String(body)).asJsonObject.getAsJsonArray("imageUrls").map { it.asString }
                enqueue(ex, urls) { mapOf("taskId" to it.id, "taskStatus" to "queue", "videoUrl" to "") }
            }
            path.endsWith("/image2VideoQuery") || path.endsWith("/image2video/queryTask") ||
                path.endsWith("/beatImage2Video/queryTask") -> {
                val taskId = JsonParser.parseString(String(body)).asJsonObject.get("taskId")?.asString
                query(ex, taskId, ".mp4") { job, done ->
                    mapOf("taskId" to job.id, "taskStatus" to if (done) "success" else "running",
                        "videoUrl" to if (done) job.resultUrl else "")
                }
            }
            path.endsWith("/image2VideoCancel") || path.endsWith("/beatImage2Video/cancelTask") ->
                cancel(ex, JsonParser.parseString(String(body)).asJsonObject.get("taskId")?.asString)
            path.endsWith("/stitchImage/createTask") -> {
                val urls = JsonParser.parseString(String(body)).asJsonObject.getAsJsonArray("imageUrls").map { it.asString }
                enqueue(ex, urls, NAMED) { job -> stitch(job); mapOf("taskId" to job.id, "taskStatus" to "queue") }
            }
            path.endsWith("/stitchImage/queryTask") -> {
                val taskId = JsonParser.parseString(String(body)).asJsonObject.get("taskId")?.asString
                query(ex, taskId, ".jpg", NAMED) { job, done ->
                    mapOf("taskId" to job.id, "taskStatus" to if (done) "success" else "running",
                        "responseUrl" to if (done) job.resultUrl else null)
                }
            }
            path.endsWith("/createInpaintAnything") -> inpaint(ex, body)
            path.endsWith("/image2VideoDetect") -> {
                val url = JsonParser.parseString(String(body)).asJsonObject.get("imageUrl")?.asString
                val pass = !rejectPictures && url != null && files[url.substringAfterLast("/")] != null
                json(ex, mapOf("c" to 200, "m" to "ok", "d" to mapOf("checkPass" to pass, "imageKey" to (url ?: ""),
                    "reason" to if (pass) "" else "no face in picture", "errorCode" to if (pass) null else 1011)))
            }
            path.endsWith("/getFaceInfo") -> {
                val urls = JsonParser.parseString(String(body)).asJsonObject.getAsJsonArray("imageUrls").map { it.asString }
                val images = urls.map { url -> files[url.substringAfterLast("/")]?.let { javax.imageio.ImageIO.read(it.inputStream()) } }
                if (urls.isEmpty() || images.any { it == null }) json(ex, mapOf("c" to 1011, "m" to "no face in input"))
                else json(ex, mapOf("c" to 200, "m" to "ok", "d" to urls.mapIndexed { i, url ->
                    mapOf("imageUrl" to url, "width" to images[i]!!.width, "height" to images[i]!!.height)
                }))
            }
            path.endsWith("/createFaceKeyTaskV2") -> {
                val urls = JsonParser.parseString(String(body)).asJsonObject.getAsJsonArray("images").map { it.asString }
                enqueue(ex, urls) { it.id }
            }
            path.endsWith("/queryFaceKeyTaskV2") -> {
                val taskId = JsonParser.parseString(String(body)).asJsonObject.get("taskId")?.asString
                query(ex, taskId, ".jpg") { job, done ->
                    mapOf("status" to if (done) "success" else "running", "reason" to "",
                        "roopImage" to if (done) job.resultUrl else null, "errPic" to emptyList<Any>())
                }
            }
            path.endsWith("/babyPredictCreate") -> {
                val urls = JsonParser.parseString(String(body)).asJsonObject.getAsJsonArray("imageUrls").map { it.asString }
                enqueue(ex, urls) { mapOf("taskId" to it.id, "taskStatus" to "queue", "taskReason" to "") }
            }
            path.endsWith("/babyPredictQuery") -> {
                val taskId = JsonParser.parseString(String(body)).asJsonObject.get("taskId")?.asString
                query(ex, taskId, ".png") { job, done ->
                    mapOf("taskId" to job.id, "taskStatus" to if (done) "success" else "running", "taskReason" to "",
                        "responseUrls" to if (done) listOf(job.resultUrl) else emptyList())
                }
            }
            path.endsWith("/superResolution/create") -> {
                val urls = JsonParser.parseString(String(body)).asJsonObject.getAsJsonArray("imageUrls").map { it.asString }
                enqueue(ex, urls, NAMED) { mapOf("jobId" to it.id, "finished" to true, "status" to "doing") }
            }
            path.endsWith("/superResolution/query") -> query(ex, jobIdOf(body), ".png", NAMED) { job, done ->
                mapOf("jobId" to job.id, "status" to if (done) "success" else "doing",
                    "imageUrls" to if (done) listOf(job.resultUrl) else emptyList())
            }
            // ---- part 8b: AI photo jobs (v1), AI photo models (lora), custom model templates, face keys (v1) and picture checks ----
            path.endsWith("/createAiPhotoModel") || path.endsWith("/createAiPhotoModelV2") -> {
                val urls = JsonParser.parseString(String(body)).asJsonObject.getAsJsonArray("imageUrls").map { it.asString }
                if (urls.isEmpty()) json(ex, mapOf("c" to 1011, "m" to "no face in input"))
                else Job("lora-" + UUID.randomUUID(), urls).let { job ->
                    jobs[job.id] = job
                    json(ex, mapOf("c" to 200, "m" to "ok", "d" to mapOf("loraId" to job.id, "jobStatus" to "queue", "jobReason" to "")))
                }
            }
            path.endsWith("/createAiPhotoTask") -> {
                val urls = JsonParser.parseString(String(body)).asJsonObject.getAsJsonArray("imageUrls").map { it.asString }
                enqueue(ex, urls) { mapOf("jobId" to it.id, "async" to true, "waitTime" to waitTimeSeconds, "jobStatus" to "queue") }
            }
            path.endsWith("/queryAiPhotoModels") -> {
                val job = jobs[JsonParser.parseString(String(body)).asJsonObject.get("loraId")?.asString]
                if (job == null) json(ex, mapOf("c" to 404, "m" to "no such model"))
                else json(ex, mapOf("c" to 200, "m" to "ok", "d" to listOf(mapOf("loraId" to job.id, "jobReason" to "",
                    "jobStatus" to if (++job.queries >= stepsPerJob) "success" else "running"))))
            }
            path.endsWith("/createPictureDetectTask") -> {
                val urls = JsonParser.parseString(String(body)).asJsonObject.getAsJsonArray("imageUrls").map { it.asString }
                enqueue(ex, urls) { it.id }
            }
            // The check passes when every uploaded picture reads as an image: status 3, else 4 with the reason.
            path.endsWith("/queryPictureDetectTask") -> {
                val json = JsonParser.parseString(String(body)).asJsonObject
                query(ex, (json.get("taskId") ?: json.get("jobId"))?.asString, ".jpg") { job, done ->
                    val pass = !rejectPictures && job.inputs.all { url -> file(url)?.let { javax.imageio.ImageIO.read(it.inputStream()) } != null }
                    mapOf("status" to if (!done) 1 else if (pass) 3 else 4, "reason" to if (!done || pass) "" else "no face in picture")
                }
            }
            // A custom model template is made from its video; the template's id names the job.
            path.endsWith("/image2VideoCustomer/createTemplate") -> {
                val url = JsonParser.parseString(String(body)).asJsonObject.get("videoUrl")?.asString
                if (url.isNullOrEmpty()) json(ex, mapOf("c" to 1011, "m" to "no video in input"))
                else Job(UUID.randomUUID().toString(), listOf(url)).let { job ->
                    jobs[job.id] = job
                    json(ex, mapOf("c" to 200, "m" to "ok", "d" to mapOf("taskId" to job.id)))
                }
            }
            path.endsWith("/image2VideoCustomer/queryTemplate") -> {
                val job = jobs[JsonParser.parseString(String(body)).asJsonObject.get("taskId")?.asString]
                if (job == null) json(ex, mapOf("c" to 404, "m" to "no such template job"))
                else (++job.queries >= stepsPerJob).let { done ->
                    json(ex, mapOf("c" to 200, "m" to "ok", "d" to mapOf("taskId" to job.id, "taskReason" to "",
                        "taskStatus" to if (done) "success" else "running", "templateId" to if (done) "template-" + job.id else null)))
                }
            }
            path.endsWith("/image2VideoCustomer/cancelTemplate") ->
                cancel(ex, JsonParser.parseString(String(body)).asJsonObject.get("taskId")?.asString)
            // A face key job (v1): its face image is made from the first uploaded picture, and every picture passes.
            path.endsWith("/createFaceKeyTask") -> {
                val urls = JsonParser.parseString(String(body)).asJsonObject.getAsJsonArray("imageUrls").map { it.asString }
                enqueue(ex, urls) { it.id }
            }
            path.endsWith("/queryFaceKeyTask") -> {
                val taskId = JsonParser.parseString(String(body)).asJsonObject.get("taskId")?.asString
                query(ex, taskId, ".jpg") { job, done ->
                    mapOf("status" to if (done) "success" else "running", "reason" to "",
                        "roopImage" to if (done) job.resultUrl else null, "errPic" to emptyList<Any>())
                }
            }
            // ---- end of part 8b ----
            else -> json(ex, mapOf("c" to 404, "m" to "unknown path $path"))
        }
    }

    /** Stores each uploaded file; d lists their urls, or is the one url of a [single] upload. */
    private fun upload(ex: HttpExchange, body: ByteArray, single: Boolean = false) {
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = type.substringAfter("boundary=", "").trim('"')
        val urls = splitMultipart(body, boundary).map { part ->
            val name = UUID.randomUUID().toString() + ".jpg"
            files[name] = part
            "$host/files/$name".also { uploads.add(it) }
        }
        if (urls.isEmpty()) json(ex, mapOf("c" to 400, "m" to "no file")) else json(ex, mapOf("c" to 200, "d" to if (single) urls.first() else urls, "m" to "ok"))
    }

    /** The stitch of a job's pictures side by side, kept as its result for when the job is done. */
    private fun stitch(job: Job) {
        val images = job.inputs.map { javax.imageio.ImageIO.read(files[it.substringAfterLast("/")]!!.inputStream()) ?: return }
        val out = java.awt.image.BufferedImage(images.sumOf { it.width }, images.maxOf { it.height }, java.awt.image.BufferedImage.TYPE_INT_RGB)
        var x = 0
        out.createGraphics().apply { images.forEach { drawImage(it, x, 0, null); x += it.width }; dispose() }
        files[job.id + ".jpg"] = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(out, "jpg", it) }.toByteArray()
        job.resultUrl = "$host/files/${job.id}.jpg"
    }

    /** A photo swap answers at once: the result is the first face's image under a new name. */
    private fun faceSwap(ex: HttpExchange, body: ByteArray) {
        val faces = JsonParser.parseString(String(body)).asJsonObject.getAsJsonArray("faceList")
        val input = faces.firstOrNull()?.asJsonObject?.get("imageUrl")?.asString
        val data = input?.let { files[it.substringAfterLast("/")] }
        if (data == null) {
            json(ex, mapOf("c" to 1011, "m" to "no face in input")); return
        }
        val name = UUID.randomUUID().toString() + ".jpg"
        files[name] = data
        json(ex, mapOf("c" to 200, "d" to mapOf("resultUrl" to "$host/files/$name"), "m" to "ok"))
    }

    /** A swap face answers at once: one result per template, each the first image under a new name. */
    private fun swapFace(ex: HttpExchange, body: ByteArray) {
        val json = JsonParser.parseString(String(body)).asJsonObject
        val data = json.getAsJsonArray("imageUrls").firstOrNull()?.asString?.let { files[it.substringAfterLast("/")] }
        if (data == null) {
            json(ex, mapOf("c" to 1011, "m" to "no face in input")); return
        }
        val urls = json.getAsJsonArray("templateIds").map {
            val name = UUID.randomUUID().toString() + ".png"
            files[name] = data
            "$host/files/$name"
        }
        json(ex, mapOf("c" to 200, "d" to mapOf("urlList" to urls), "m" to "ok"))
    }

    /** Inpaint answers at once: one mask per input, each the input's image under a new name. */
    private fun inpaint(ex: HttpExchange, body: ByteArray) {
        val urls = JsonParser.parseString(String(body)).asJsonObject.getAsJsonArray("imageUrls").map { it.asString }
        val inputs = urls.map { files[it.substringAfterLast("/")] }
        if (inputs.isEmpty() || inputs.any { it == null }) {
            json(ex, mapOf("c" to 1011, "m" to "no image in input")); return
        }
        val masks = inputs.map { data ->
            val name = UUID.randomUUID().toString() + ".png"
            files[name] = data!!
            mapOf("url" to "$host/files/$name", "label" to "object")
        }
        json(ex, mapOf("c" to 200, "d" to mapOf("maskUrlList" to masks), "m" to "ok"))
    }

    private fun jobIdOf(body: ByteArray): String? =
        JsonParser.parseString(String(body)).asJsonObject.get("jobId")?.asString

    private fun cancel(ex: HttpExchange, jobId: String?) {
        val removed = jobs.remove(jobId) != null
        json(ex, mapOf("c" to if (removed) 200 else 404, "m" to if (removed) "ok" else "no such job"))
    }

    private fun enqueue(ex: HttpExchange, inputs: List<String>, keys: List<String> = SHORT, data: (Job) -> Any?) {
        if (inputs.isEmpty() || inputs.any { files[it.substringAfterLast("/")] == null }) {
            reply(ex, keys, 1011, null, "no face in input"); return
        }
        if (jobs.size >= queueLimit) {
            reply(ex, keys, 1002, null, "queue is full"); return
        }
        val job = Job(UUID.randomUUID().toString(), inputs)
        jobs[job.id] = job
        reply(ex, keys, 200, data(job), "ok")
    }

    /** An answer in the envelope the client reads: keys name the code, data and message fields. */
    private fun reply(ex: HttpExchange, keys: List<String>, code: Int, data: Any?, msg: String) =
        json(ex, mapOf(keys[0] to code, keys[1] to data, keys[2] to msg))

    /** One step of the job; when it is done its result is the first input under a new name. */
    private fun query(ex: HttpExchange, jobId: String?, resultExt: String, keys: List<String> = SHORT,
                      data: (Job, Boolean) -> Map<String, Any?>) {
        val job = jobs[jobId]
        if (job == null) {
            reply(ex, keys, 404, null, "no such job"); return
        }
        if (unavailableQueries.getAndUpdate { if (it > 0) it - 1 else 0 } > 0) {
            send(ex, 503, ByteArray(0)); return
        }
        if (busyQueries.getAndUpdate { if (it > 0) it - 1 else 0 } > 0) {
            reply(ex, keys, 1100, null, "busy, retry"); return
        }
        job.queries++
        val done = job.queries >= stepsPerJob
        if (done && job.resultUrl == null) {
            val name = job.id + resultExt
            files[name] = files[job.inputs.first().substringAfterLast("/")]!!
            job.resultUrl = "$host/files/$name"
        }
        reply(ex, keys, 200, data(job, done), "ok")
    }

    companion object {
        private val SHORT = listOf("c", "d", "m")
        private val NAMED = listOf("code", "data", "msg")
    }

    fun file(url: String): ByteArray? = files[url.substringAfterLast("/")]

    private fun zipOf(name: String, data: ByteArray): ByteArray {
        val bytes = java.io.ByteArrayOutputStream()
        java.util.zip.ZipOutputStream(bytes).use { it.putNextEntry(java.util.zip.ZipEntry(name)); it.write(data); it.closeEntry() }
        return bytes.toByteArray()
    }

    private fun json(ex: HttpExchange, value: Any) {
        ex.responseHeaders.add("Content-Type", "application/json")
        send(ex, 200, gson.toJson(value).toByteArray())
    }

    private fun send(ex: HttpExchange, code: Int, data: ByteArray) {
        ex.sendResponseHeaders(code, if (data.isEmpty()) -1 else data.size.toLong())
        if (data.isNotEmpty()) ex.responseBody.write(data)
    }

    private fun parseQuery(raw: String?): Map<String, List<String>> =
        (raw ?: "").split('&').filter { it.contains('=') }.groupBy(
            { URLDecoder.decode(it.substringBefore('='), "UTF-8") },
            { URLDecoder.decode(it.substringAfter('='), "UTF-8") })

    /** The contents of every part that carries a filename. */
    private fun splitMultipart(body: ByteArray, boundary: String): List<ByteArray> {
        if (boundary.isEmpty()) return emptyList()
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("filename=")) null
            else part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }

    // ---- part 8c: baby predict v2, emo video picture check, makeup, inpaint cleaner, AI customize ----

    /** Answers the paths of part 8c's tasks; false leaves the path to the table above. */
    private fun handlePart8c(ex: HttpExchange, path: String, body: ByteArray): Boolean {
        when {
            path.endsWith("/babyPredictCreateV2") -> {
                val urls = JsonParser.parseString(String(body)).asJsonObject.getAsJsonArray("imageUrls").map { it.asString }
                enqueue(ex, urls) { mapOf("taskId" to it.id, "taskStatus" to "queue", "taskReason" to "") }
            }
            path.endsWith("/babyPredictQueryV2") -> {
                val taskId = JsonParser.parseString(String(body)).asJsonObject.get("taskId")?.asString
                query(ex, taskId, ".png") { job, done ->
                    mapOf("taskId" to job.id, "taskStatus" to if (done) "success" else "running", "taskReason" to "",
                        "responseUrls" to if (done) listOf(job.resultUrl) else emptyList())
                }
            }
            path.endsWith("/emoImageDetect") -> {
                val items = JsonParser.parseString(String(body)).asJsonObject.getAsJsonArray("imageUrls").map { it.asJsonObject }
                json(ex, mapOf("c" to 200, "m" to "ok", "d" to items.map { item ->
                    val url = item.get("imgUrl").asString
                    val image = if (rejectPictures) null else imageOf(url)
                    if (image == null) mapOf("index" to item.get("index").asInt, "code" to 1011, "message" to "no face in picture")
                    // The face is taken as the middle half of the picture, cut out with the whole picture around it.
                    else mapOf("index" to item.get("index").asInt, "imageKey" to url, "code" to 0, "message" to "",
                        "face_bbox" to listOf(image.width / 4, image.height / 4, image.width * 3 / 4, image.height * 3 / 4),
                        "ext_bbox" to listOf(0, 0, image.width, image.height))
                }))
            }
            path.endsWith("/createAiCustomizeTask") -> {
                val request = JsonParser.parseString(String(body)).asJsonObject
                val urls = request.getAsJsonArray("imageUrls")?.map { it.asString } ?: emptyList()
                customizeResults[enqueueAndId(ex, urls) { mapOf("jobId" to it.id, "async" to true, "waitTime" to waitTimeSeconds,
                    "jobStatus" to "queue") } ?: return true] = request.get("resultCount")?.asInt ?: 1
            }
            path.endsWith("/queryAiCustomizeTask") -> query(ex, jobIdOf(body), ".png") { job, done ->
                // Each result is the job's first input under a name of its own.
                val urls = if (!done) emptyList() else (0 until (customizeResults[job.id] ?: 1)).map { i ->
                    val name = "${job.id}-$i.png"
                    files[name] = files[job.inputs.first().substringAfterLast("/")]!!
                    mapOf("url" to "$host/files/$name", "detect" to false, "savePath" to "")
                }
                mapOf("jobId" to job.id, "jobStatus" to if (done) "success" else "running", "waitTime" to waitTimeSeconds,
                    "urlListObjects" to urls)
            }
            path.endsWith("/cancelAiCustomizeTask") -> cancel(ex, jobIdOf(body))
            // A style job on a photo and a look (makeup) answers one result per input: each input under a new name.
            path.endsWith("/queryAiStyleTask") && (jobs[jobIdOf(body)]?.inputs?.size ?: 0) >= 2 ->
                query(ex, jobIdOf(body), ".png") { job, done ->
                    val urls = if (!done) emptyList() else job.inputs.mapIndexed { i, input ->
                        val name = "${job.id}-$i.png"
                        files[name] = files[input.substringAfterLast("/")]!!
                        "$host/files/$name"
                    }
                    mapOf("jobId" to job.id, "jobStatus" to if (done) "success" else "running", "waitTime" to waitTimeSeconds,
                        "responseUrls" to urls)
                }
            path.endsWith("/createInpaintCleaner") -> {
                // The job comes back done: the cleaned image is the input image under a new name.
                val url = JsonParser.parseString(String(body)).asJsonObject.get("imageUrl")?.asString ?: ""
                val data = if (rejectPictures) null else files[url.substringAfterLast("/")]
                if (data == null) json(ex, mapOf("c" to 1011, "m" to "no image in input"))
                else {
                    val name = UUID.randomUUID().toString() + ".png"
                    files[name] = data
                    json(ex, mapOf("c" to 200, "m" to "ok", "d" to mapOf("imageUrls" to listOf("$host/files/$name"))))
                }
            }
            else -> return false
        }
        return true
    }

    /** Result counts of the AI customize jobs, by job id. */
    private val customizeResults = ConcurrentHashMap<String, Int>()

    /** Enqueues like [enqueue] and gives the new job's id, or null when it was refused. */
    private fun enqueueAndId(ex: HttpExchange, inputs: List<String>, data: (Job) -> Any?): String? {
        var id: String? = null
        enqueue(ex, inputs) { job -> id = job.id; data(job) }
        return id
    }

    private fun imageOf(url: String) = files[url.substringAfterLast("/")]?.let { javax.imageio.ImageIO.read(it.inputStream()) }

    // ---- end of part 8c ----
}
