package ib

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.security.MessageDigest
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Small stores and digests used by the AI cloud tasks: JSON entries kept in one preferences file
 * under a key (for example an uploaded file's url under its md5), md5 digests, request signatures
 * and multipart file parts.
 */
object CacheUtils {
    private const val PREFS = "ai_task_cache"
    private val gson = Gson()

    @JvmStatic
    fun getStringMd5(text: String): String = md5(text.toByteArray())

    @JvmStatic
    fun getFileMd5(file: File): String = if (file.exists()) md5(file.readBytes()) else getStringMd5(file.absolutePath)

    /** The md5 of the text in lower-case hex; the servers check it as the request "sign". */
    @JvmStatic
    fun sign(text: String): String = getStringMd5(text)

    @JvmStatic
    fun <T> getCache(context: Context, key: String, clazz: Class<T>): T? {
        val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null) ?: return null
        return try {
            gson.fromJson(json, clazz)
        } catch (e: RuntimeException) {
            null
        }
    }

    @JvmStatic
    fun putCache(context: Context, key: String, value: Any) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, gson.toJson(value)).apply()
    }

    @JvmStatic
    fun removeCache(context: Context, key: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(key).apply()
    }

    /** A multipart part [name] holding the file at [path], sent under [fileName]. */
    @JvmStatic
    fun createPart(path: String?, name: String, fileName: String): MultipartBody.Part {
        val file = File(path!!)
        return MultipartBody.Part.createFormData(name, fileName, file.asRequestBody("image/*".toMediaTypeOrNull()))
    }

    private fun md5(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
}
