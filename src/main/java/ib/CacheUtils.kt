package ib

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.RectF
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.zip.ZipInputStream

/**
 * Helpers of the AI tasks: md5 keys and request signs, the upload/compress cache (JSON entries in
 * the "ai_task_cache" preferences, read back as the caller's class), multipart file parts, and the
 * bitmap and zip steps around an upload. The many names are the forms the tasks call.
 */
object CacheUtils {
    private const val PREFS = "ai_task_cache"
    private val gson = Gson()

    // ---- md5 and signs

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /** Lower-case hex md5 of the UTF-8 text; "" for null. */
    @JvmStatic
    fun getStringMd5(text: String?): String =
        if (text == null) "" else hex(MessageDigest.getInstance("MD5").digest(text.toByteArray()))

    @JvmStatic fun md5(text: String?): String = getStringMd5(text)
    @JvmStatic fun getPathMd5(path: String?): String = getStringMd5(path)
    @JvmStatic fun getMD5String(text: String?): String = getStringMd5(text)
    @JvmStatic fun sign(text: String?): String = getStringMd5(text)
    @JvmStatic fun getSign(text: String?): String = getStringMd5(text)
    @JvmStatic fun hash(text: String?): String = getStringMd5(text)
    @JvmStatic fun createSign(text: String?): String = getStringMd5(text)
    @JvmStatic fun computeSign(text: String?): String = getStringMd5(text)
    @JvmStatic fun generateSign(text: String?): String = getStringMd5(text)
    @JvmStatic fun encode(text: String?): String = getStringMd5(text)

    /** Lower-case hex md5 of the file's bytes; "" when it can't be read. */
    @JvmStatic
    fun getFileMd5(file: File?): String {
        if (file == null || !file.isFile) return ""
        return try {
            val digest = MessageDigest.getInstance("MD5")
            FileInputStream(file).use { input ->
                val buf = ByteArray(8192)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    digest.update(buf, 0, n)
                }
            }
            hex(digest.digest())
        } catch (e: Exception) {
            ""
        }
    }

    @JvmStatic fun getFileMd5(path: String?): String = getFileMd5(path?.let { File(it) })
    @JvmStatic fun md5(file: File?): String = getFileMd5(file)
    @JvmStatic fun fileKey(file: File?): String = getFileMd5(file)
    @JvmStatic fun fileKey(path: String?): String = getFileMd5(path)
    @JvmStatic fun key(file: File?): String = getFileMd5(file)
    @JvmStatic fun key(path: String?): String = getFileMd5(path)
    @JvmStatic fun keyOf(file: File?): String = getFileMd5(file)
    @JvmStatic fun keyOf(path: String?): String = getFileMd5(path)
    @JvmStatic fun fileMd5(file: File?): String = getFileMd5(file)
    @JvmStatic fun fileMd5(path: String?): String = getFileMd5(path)
    @JvmStatic fun getFileMD5s(file: File?): String = getFileMd5(file)

    /** The app's version name, sent with signed requests. */
    @JvmStatic
    fun getVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    // ---- cache entries

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The entry stored under [key], or null when there is none or it no longer parses. */
    @JvmStatic
    fun <T> getCache(context: Context, key: String?, clazz: Class<T>): T? {
        val json = prefs(context).getString(key ?: return null, null) ?: return null
        return try {
            gson.fromJson(json, clazz)
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic fun <T> get(context: Context, key: String?, clazz: Class<T>): T? = getCache(context, key, clazz)
    @JvmStatic fun <T> load(context: Context, key: String?, clazz: Class<T>): T? = getCache(context, key, clazz)
    @JvmStatic fun <T> read(context: Context, key: String?, clazz: Class<T>): T? = getCache(context, key, clazz)
    @JvmStatic fun <T> getCacheData(context: Context, key: String?, clazz: Class<T>): T? = getCache(context, key, clazz)

    /** Stores [data] as JSON under [key], replacing an older entry. */
    @JvmStatic
    fun putCache(context: Context, key: String?, data: Any?) {
        if (key == null || data == null) return
        prefs(context).edit().putString(key, gson.toJson(data)).apply()
    }

    @JvmStatic fun put(context: Context, key: String?, data: Any?) = putCache(context, key, data)
    @JvmStatic fun save(context: Context, key: String?, data: Any?) = putCache(context, key, data)
    @JvmStatic fun saveCache(context: Context, key: String?, data: Any?) = putCache(context, key, data)
    @JvmStatic fun write(context: Context, key: String?, data: Any?) = putCache(context, key, data)
    @JvmStatic fun saveCacheData(context: Context, key: String?, data: Any?) = putCache(context, key, data)
    @JvmStatic fun putCacheData(context: Context, key: String?, data: Any?) = putCache(context, key, data)

    @JvmStatic
    fun removeCache(context: Context, key: String?) {
        if (key != null) prefs(context).edit().remove(key).apply()
    }

    @JvmStatic fun remove(context: Context, key: String?) = removeCache(context, key)
    @JvmStatic fun deleteCache(context: Context, key: String?) = removeCache(context, key)
    @JvmStatic fun removeCacheData(context: Context, key: String?) = removeCache(context, key)

    // ---- upload parts

    /**
     * A multipart part named [name] holding the file at [path]; the part's file name is
     * [fileName] (the cache key the server answers with), else the file's own name.
     */
    @JvmStatic
    @JvmOverloads
    fun createPart(path: String?, name: String, fileName: String? = null): MultipartBody.Part {
        val file = File(path ?: throw NullPointerException("no file to upload"))
        val body = file.asRequestBody("image/*".toMediaTypeOrNull())
        return MultipartBody.Part.createFormData(name, fileName ?: file.name, body)
    }

    @JvmStatic @JvmOverloads fun createMultipartPart(path: String?, name: String, fileName: String? = null) = createPart(path, name, fileName)
    @JvmStatic @JvmOverloads fun createMultiPartFile(path: String?, name: String, fileName: String? = null) = createPart(path, name, fileName)
    @JvmStatic @JvmOverloads fun createMultipartFile(path: String?, name: String, fileName: String? = null) = createPart(path, name, fileName)
    @JvmStatic @JvmOverloads fun createFilePart(path: String?, name: String, fileName: String? = null) = createPart(path, name, fileName)
    @JvmStatic @JvmOverloads fun buildPart(path: String?, name: String, fileName: String? = null) = createPart(path, name, fileName)
    @JvmStatic @JvmOverloads fun getMultipartBodyPart(path: String?, name: String, fileName: String? = null) = createPart(path, name, fileName)
    @JvmStatic @JvmOverloads fun prepareFilePart(path: String?, name: String, fileName: String? = null) = createPart(path, name, fileName)
    @JvmStatic @JvmOverloads fun toMultipartFile(path: String?, name: String, fileName: String? = null) = createPart(path, name, fileName)

    // ---- files and bitmaps

    /** Unpacks the zip at [zipPath] into [dir]; false when it fails. */
    @JvmStatic
    fun unzip(zipPath: String, dir: String): Boolean = try {
        val root = File(dir).canonicalFile
        ZipInputStream(FileInputStream(zipPath)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val out = File(root, entry.name).canonicalFile
                if (out != root && !out.path.startsWith(root.path.trimEnd(File.separatorChar) + File.separator)) continue
                if (entry.isDirectory) out.mkdirs()
                else {
                    out.parentFile?.mkdirs()
                    FileOutputStream(out).use { zip.copyTo(it) }
                }
            }
        }
        true
    } catch (e: Exception) {
        false
    }

    /** Decodes the image at [path], sub-sampled so that it is not much larger than the target. */
    @JvmStatic
    fun decodeBitmap(path: String, targetWidth: Int, targetHeight: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= targetWidth && bounds.outHeight / (sample * 2) >= targetHeight) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /**
     * The part of [bitmap] inside [rect], clipped to the bitmap; the same bitmap when the rect is
     * null, empty or covers it whole.
     */
    @JvmStatic
    fun cropByRect(rect: Rect?, bitmap: Bitmap): Bitmap? {
        val r = Rect(rect ?: return bitmap)
        if (!r.intersect(0, 0, bitmap.width, bitmap.height) || r.isEmpty) return bitmap
        if (r.width() == bitmap.width && r.height() == bitmap.height) return bitmap
        return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height())
    }

    @JvmStatic
    fun cropByRect(rect: RectF?, bitmap: Bitmap): Bitmap? =
        cropByRect(rect?.let { Rect(it.left.toInt(), it.top.toInt(), it.right.toInt(), it.bottom.toInt()) }, bitmap)

    @JvmStatic
    fun saveBitmap(bitmap: Bitmap, path: String, format: Bitmap.CompressFormat): Boolean = try {
        File(path).parentFile?.mkdirs()
        FileOutputStream(path).use { bitmap.compress(format, 95, it) }
    } catch (e: Exception) {
        false
    }
}
