package com.melnetor.gallery

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import slidecontrol.Mp4JpegWriter
import java.io.ByteArrayOutputStream
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

/**
 * The device's media store for tests: MediaStore's image and video tables in SQLite, registered
 * under the "media" authority, so the app's MediaStore queries read what a test inserts.
 */
class TestMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        for (table in listOf("images", "video")) {
            db.execSQL(
                "CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, title TEXT, " +
                    "bucket_id INTEGER, bucket_display_name TEXT, mime_type TEXT, date_added INTEGER, date_modified INTEGER, " +
                    "latitude REAL, longitude REAL, _size INTEGER, duration INTEGER, width INTEGER, height INTEGER)"
            )
        }
        return true
    }

    private fun table(uri: Uri) = if (uri.pathSegments.contains("video")) "video" else "images"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val id = if (uri.lastPathSegment?.all { it.isDigit() } == true) ContentUris.parseId(uri) else -1
        return if (id >= 0) db.query(table(uri), projection, "_id=?", arrayOf(id.toString()), null, null, sort)
        else db.query(table(uri), projection, selection, args, null, null, sort)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        db.delete(table(uri), "_id=?", arrayOf(ContentUris.parseId(uri).toString()))

    override fun openFile(uri: Uri, mode: String): android.os.ParcelFileDescriptor? {
        val path = query(uri, arrayOf("_data"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
            ?: return null
        return android.os.ParcelFileDescriptor.open(File(path), android.os.ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null

    companion object {
        fun install() {
            Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        }

        /** Writes a photo file of [color] and lists it in the media store; its content uri. */
        fun addPhoto(context: Context, name: String, color: Int = Color.RED, dateAdded: Long = 1000, bucket: Int = 7): Uri {
            val file = File(context.filesDir, name)
            FileOutputStream(file).use {
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                    .compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            val values = ContentValues().apply {
                put("_data", file.absolutePath); put("_display_name", name); put("title", name)
                put("bucket_id", bucket); put("bucket_display_name", "Camera"); put("mime_type", "image/jpeg")
                put("date_added", dateAdded); put("_size", file.length()); put("width", 64); put("height", 64)
            }
            return context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        }

        /** Lists a video of [durationMs] whose frames are [color], then [then], in the media store (see [writeVideo]). */
        fun addVideo(context: Context, name: String, durationMs: Long, dateAdded: Long = 3000, color: Int = Color.RED, then: Int = color): Uri {
            val file = writeVideo(File(context.filesDir, name), durationMs, color, then)
            val values = ContentValues().apply {
                put("_data", file.absolutePath); put("_display_name", name); put("title", name)
                put("bucket_id", 7); put("bucket_display_name", "Camera"); put("mime_type", "video/mp4")
                put("date_added", dateAdded); put("_size", file.length()); put("duration", durationMs)
                put("width", 64); put("height", 64)
            }
            return context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)!!
        }

        /**
         * Writes a real MP4 of [durationMs] at 25 frames a second, each a 64x64 picture, [color] in
         * the first half and [then] in the second (JPEG-coded, as the slide export writes them). The
         * platform's retriever, a shadow here that decodes nothing, is told its length, size and a
         * frame for each millisecond.
         */
        fun writeVideo(file: File, durationMs: Long, color: Int, then: Int = color): File {
            val frames = listOf(color, then).map { c -> Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(c) } }
            val jpegs = frames.map { f -> ByteArrayOutputStream().also { f.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray() }
            val writer = Mp4JpegWriter(File(file.path + ".tmp"), 64, 64, 25)
            val count = (durationMs * 25 / 1000).toInt()
            repeat(count) { writer.addFrame(jpegs[if (2 * it < count) 0 else 1]) }
            writer.finish(file)
            val path = file.absolutePath
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64")
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64")
            for (ms in 0..durationMs) ShadowMediaMetadataRetriever.addFrame(path, ms * 1000, frames[if (2 * ms < durationMs) 0 else 1])
            return file
        }

        /** The frames of an MP4 as the stand-ins write them: the JPEG samples of its media data, as its sample size table lists them. */
        fun frames(video: File): List<Bitmap> {
            val b = ByteBuffer.wrap(video.readBytes())
            val text = String(b.array(), Charsets.ISO_8859_1)
            var at = text.indexOf("mdat") + 4
            val table = text.indexOf("stsz") + 12
            return (0 until b.getInt(table)).map { i ->
                val size = b.getInt(table + 4 + 4 * i)
                BitmapFactory.decodeByteArray(b.array(), at, size).also { at += size }
            }
        }

        /** Tells the retriever what a decoder reads of [video] (see [frames]): its length (the movie header's), size and frame at each millisecond. */
        fun decode(video: File) {
            val frames = frames(video)
            val b = ByteBuffer.wrap(video.readBytes())
            val duration = b.getInt(String(b.array(), Charsets.ISO_8859_1).indexOf("mvhd") + 20).toLong()
            val path = video.absolutePath
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, duration.toString())
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, frames[0].width.toString())
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, frames[0].height.toString())
            for (ms in 0..duration) ShadowMediaMetadataRetriever.addFrame(path, ms * 1000, frames[minOf(frames.size - 1, (ms * frames.size / duration).toInt())])
        }
    }
}
