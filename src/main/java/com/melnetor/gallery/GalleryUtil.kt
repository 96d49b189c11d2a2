/*
 * Reads the device media store to group images and MP4 videos into album buckets, deletes an image
 * by file path, looks up one image by uri, and compares timestamps by calendar day. getPhotos
 * queries images newest first. It files each row into a BucketInfo keyed by bucket id in the
 * caller's map and into an ordered list, and fills an all-files bucket returned at index 0.
 * getVideos adds videos into the same map and all-files bucket, but getPhotos replaces that
 * bucket's item list, so videos survive only if getVideos runs afterwards. collectPhotoInfos
 * interleaves a Property's extra items with a PhotoInfo list by span position.
 */
package com.melnetor.gallery

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils
import com.melnetor.gallery.data.VideoInfo
import com.cydelor.base.album.PhotoInfo
import com.cydelor.base.album.Property
import com.cydelor.edit.StringRes
import java.io.File
import java.util.Locale
import java.util.TimeZone

/**
 * Built only through getInstance, which keeps the first instance it creates, together with the
 * context passed at that time.
 */
class GalleryUtil private constructor(private val mContext: Context) {

    companion object {
        /**
         * Used by toDay and isSameDayOfMillis to turn instants into whole day numbers.
         */
        const val MILLIS_IN_DAY = 24 * 60 * 60 * 1000L
        const val SECONDS_IN_DAY = 24 * 60 * 60
        /**
         * Public and mutable: setting it back to null makes the next getInstance call build a new
         * instance from that call's context.
         */
        var mGalleryUtil: GalleryUtil? = null


        /**
         * getPhotos reads these columns by index 0 to 7, so reordering this array changes which
         * value lands in which PhotoInfo field.
         */
        private val IMAGES = arrayOf(
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT
        )

        /**
         * getVideos looks columns up by VIDEOS[n], so each index there must still name the column
         * it expects.
         */
        private val VIDEOS = arrayOf<String?>(
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.LATITUDE,
            MediaStore.Video.Media.LONGITUDE,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT
        )

        /**
         * The size filter drops zero-byte rows, and the LIKE pattern lets any image MIME type
         * through, for example image/jpeg and image/png.
         */
        private const val IMAGES_SELECTIONS = MediaStore.Images.Media.SIZE + ">0 and " + MediaStore.Images.Media.MIME_TYPE + " like ?"
        private val IMAGES_SELECTION_ARGS = arrayOf("image/%")


        /**
         * Unlike the image filter, this is an exact match, so only rows typed exactly video/mp4
         * are returned.
         */
        private const val VIDEO_SELECTIONS =
            MediaStore.Video.VideoColumns.SIZE + ">0 and " + MediaStore.Video.VideoColumns.MIME_TYPE + "=?"
        private val VIDEO_SELECTION_ARGS = arrayOf("video/mp4")

        /**
         * Adds each extra item whose position equals the given one, or every extra item when
         * position is -1. With doAfterLast it also adds items placed beyond the position. A null
         * property adds nothing, and items whose photoInfo is null are skipped.
         */
        private fun addExtraTypeItem(
            list: java.util.ArrayList<PhotoInfo>,
            aninfo: Property?,
            position: Int,
            doAfterLast: Boolean
        ) {
            if (aninfo != null) {
                for (item in aninfo.extraItems) {
                    if (position == item.position() || position == -1) {
                        val info = item.photoInfo()
                        if (null != info) {
                            list.add(info)
                        }
                    }
                    // An item exactly at position is added by the first check only, so it is never
                    // added twice here.
                    if (doAfterLast && position < item.position()) {
                        val info = item.photoInfo()
                        if (null != info) {
                            list.add(info)
                        }
                    }
                }
            }
        }

        /**
         * itemList must not be null because it is dereferenced with !!. An empty list yields only
         * the extra items. Example: two items with spanSize 2 and extras at 0, 2, 4 and 9 give
         * extra0, item1, extra2, item2, extra4, extra9.
         */
        fun collectPhotoInfos(
            property: Property,
            itemList: List<PhotoInfo>?
        ): java.util.ArrayList<PhotoInfo> {
            val list = java.util.ArrayList<PhotoInfo>()
            if (itemList!!.isEmpty()) {
                addExtraTypeItem(list, property, -1, false)
            } else {
                var n = 0
                for (info in itemList) {
                    addExtraTypeItem(list, property, n, false)
                    info?.let { list.add(it) }
                    // n counts span cells, not items. With spans 1 and 2, n takes the values 0, 1
                    // and 3, so an extra item at position 2 is never matched.
                    n += info.spanSize
                }
                addExtraTypeItem(list, property, n, true)
            }
            return list
        }

        /**
         * Only the first media row whose DATA equals the path is removed. The query result is
         * forced non-null, so a null cursor throws.
         */
        fun DeleteImage(path: String, cr: ContentResolver) {
            val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val selection: String = MediaStore.Images.Media.DATA + " = ?"

            val selectionArgs = arrayOf(
                path
            )

            // Query for the ID of the media matching the file path
            var c = cr.query(uri, arrayOf(MediaStore.Images.Media._ID), selection, selectionArgs, null)!!
            if (c.moveToFirst()) {
                val id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
                // Delete the matching entry through the content provider
                val deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                cr.delete(deleteUri, null, null)
            }
            c.close()

            // The file is deleted whether or not a media row was found.
            val file = File(path)
            if (file.exists()) {
                file.delete()
            }
        }

        /**
         * Videos arrive in ascending DATE_ADDED order. Each kept row goes into the all-files
         * bucket and into its album bucket in albumBucketMap. Buckets created here live only in
         * the map and are not added to any list getPhotos returned.
         */
        fun getVideos(
            context: Context,
            cr: ContentResolver,
            albumBucketMap: MutableMap<Int, BucketInfo?>,
            fileBucket: BucketInfo?
        ) {
            // With a null fileBucket, a fresh bucket is filled and then discarded when the method
            // returns.
            val filebucket: BucketInfo = fileBucket ?: BucketInfo()
            var cur = cr.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                VIDEOS, VIDEO_SELECTIONS, VIDEO_SELECTION_ARGS, MediaStore.Video.Media.DATE_ADDED
            )

            if (cur != null) {
                filebucket.bucket_display_name = context.resources.getString(StringRes.all_files_bucket_name)
                filebucket.bucket_id = -0x1001
                // This sum is temporary, because addPhotoInfo2 resets count to the list size.
                // Example: 10 photos plus a 3-row cursor give 13 here, then 11 after the first
                // video is added.
                filebucket.count += cur.count
            }
            if (filebucket.innerItem == null) {
                filebucket.innerItem = mutableListOf()
            }
            if (cur != null && cur.moveToFirst()) {
                do {
                    val path = cur.getString(cur.getColumnIndex(VIDEOS[0]))
                    // This is a second filter, on top of the MIME type, that keeps only paths
                    // containing "mp4" in any letter case.
                    if (null != path && path.lowercase(Locale.getDefault()).contains("mp4")) {
                        val displayName = cur.getString(cur.getColumnIndex(VIDEOS[1]))
                        val name = cur.getString(cur.getColumnIndex(VIDEOS[2]))
                        val bucketId = cur.getInt(cur.getColumnIndex(VIDEOS[3]))
                        val bucketName = cur.getString(cur.getColumnIndex(VIDEOS[4]))
                        var mimeType = cur.getString(cur.getColumnIndex(VIDEOS[5]))
                        val dateAdd = cur.getLong(cur.getColumnIndex(VIDEOS[6]))
                        var dateModified = cur.getLong(cur.getColumnIndex(VIDEOS[7]))
                        var latitude = cur.getFloat(cur.getColumnIndex(VIDEOS[8]))
                        var longitude = cur.getFloat(cur.getColumnIndex(VIDEOS[9]))
                        val size = cur.getLong(cur.getColumnIndex(VIDEOS[10]))
                        val duration = cur.getLong(cur.getColumnIndex(VIDEOS[11]))
                        val id = cur.getInt(cur.getColumnIndex(VIDEOS[12]))
                        val width = cur.getInt(cur.getColumnIndex(VIDEOS[13]))
                        val hight = cur.getInt(cur.getColumnIndex(VIDEOS[14]))
                        val uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id.toLong())
                        val info = VideoInfo()
                        info._data = path
                        info.mName = displayName
                        info._bucket_id = bucketId
                        info.date_added = dateAdd
                        info.setSize(size)
                        info.setDuration(duration)
                        info._id = id
                        info.uriStr = uri.toString()
                        info.width = width
                        info.height = hight
                        filebucket.addPhotoInfo2(info)
                        // addPhotoInfo2 skips a video that is already in the bucket, so a repeated
                        // call does not duplicate entries.
                        val bucket = albumBucketMap.get(bucketId)
                        if (null != bucket) {
                            bucket.addPhotoInfo2(info)
                        } else {
                            // Because rows are ascending by date, a bucket created here gets its
                            // oldest video as thumbnail.
                            val filebucketype = BucketInfo()
                            filebucketype.bucket_display_name = bucketName
                            filebucketype.bucket_id = bucketId
                            filebucketype.thumb_data = path
                            filebucketype.thumb_uri = uri
                            filebucketype.innerItem = mutableListOf<PhotoInfo>()
                            filebucketype.addPhotoInfo2(info)
                            albumBucketMap.get(bucketId)
                            albumBucketMap.put(bucketId, filebucketype)
                        }
                    }
                } while (cur!!.moveToNext())
            }
            cur?.close()
        }

        /**
         * Returns the all-files bucket followed by the album buckets, in order of each bucket's
         * newest image. On an SQLiteException or a null cursor, it returns an empty list without
         * the all-files bucket.
         */
        fun getPhotos(
            context: Context,
            albumBucketMap: MutableMap<Int, BucketInfo?>,
            fileBucket: BucketInfo?
        ): List<BucketInfo?> {
            val cr = context.contentResolver
            var list = mutableListOf<BucketInfo?>()
            var cur: Cursor? = null
            try {
                cur = cr.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    IMAGES, IMAGES_SELECTIONS, IMAGES_SELECTION_ARGS, MediaStore.Images.Media.DATE_ADDED + " DESC"
                )
            } catch (e: SQLiteException) {
                e.printStackTrace()
                return list
            }
            if (cur == null) {
                return list
            }

            // Retry moving to the first row a few times before reading the cursor
            val nCount = cur.count
            var retryCount = 0;
            // The loop sleeps four times at most, about 200 ms, before giving up. An empty cursor
            // always spends that time and then reads no rows.
            while (!cur.moveToFirst()) {
                try {
                    Thread.sleep(50)
                } catch (e: InterruptedException) {
                }
                retryCount += 1
                if (retryCount > 3) {
                    break;
                }
            }

            val filebucket: BucketInfo = fileBucket ?: BucketInfo()
            filebucket.bucket_display_name = context.resources.getString(StringRes.all_files_bucket_name)
            filebucket.bucket_id = -0x1001
            // Replaces whatever the passed bucket held, including videos added earlier by
            // getVideos.
            filebucket.innerItem = ArrayList()
            filebucket.count = nCount


            // Columns are read by index in the order of IMAGES.
            for (i in 0 until nCount) {
                val path = cur.getString(0)
                val dateAdd = cur.getLong(1)
                val id = cur.getInt(2)
                val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toLong())
                val bucketId = cur.getInt(3)
                val bucketName = cur.getString(4)
                val displayName = cur.getString(5)
                val width = cur.getInt(6)
                val height = cur.getInt(7)

                val info = PhotoInfo()
                info._data = path
                info.date_added = dateAdd
                info._id = id
                info.uriStr = uri.toString()
                info._bucket_id = bucketId
                info.mName = displayName
                info.width = width
                info.height = height

                if (!albumBucketMap.containsKey(bucketId)) {
                    val filebucketype = BucketInfo()
                    filebucketype.bucket_display_name = bucketName
                    filebucketype.bucket_id = bucketId
                    // Rows are sorted newest first, so the first image seen in a bucket becomes
                    // its thumbnail.
                    filebucketype.thumb_data = path
                    filebucketype.thumb_uri = uri
                    filebucketype.innerItem = ArrayList()
                    filebucketype.innerItem!!.add(info)
                    filebucketype.count = filebucketype.innerItem!!.size
                    albumBucketMap.put(bucketId, filebucketype)
                    list.add(filebucketype)
                } else {
                    // The bucket is removed and put back at the same list index, so list order
                    // stays stable. A bucket that is in the map but not in the list, such as one
                    // created by getVideos, keeps position 0 and moves to the front.
                    val bucket = albumBucketMap.remove(bucketId)
                    var position = 0
                    if (list.contains(bucket)) {
                        position = list.indexOf(bucket)
                        list.remove(bucket)
                    }
                    bucket!!.bucket_display_name = bucketName
                    bucket.bucket_id = bucketId
                    bucket.innerItem!!.add(info)
                    bucket.count = bucket.innerItem!!.size
                    albumBucketMap.put(bucketId, bucket)
                    list.add(position, bucket)
                }
                // The all-files thumbnail is the newest image, unless the passed bucket already
                // had one.
                if (TextUtils.isEmpty(filebucket.thumb_data)) {
                    filebucket.thumb_data = path
                }
                filebucket.innerItem!!.add(info)
                cur.moveToNext()
            }

            try {
                cur.close()
            } catch (e: java.lang.Exception) {
            }
            // Inserted after the loop so the album bucket indexes stay stable while the loop runs.
            list.add(0, filebucket)
            return list
        }

        /**
         * Shifts a UTC instant by the default zone's offset at that instant, then divides into a
         * day number. Example: +8h offset and 57,600,000 ms give 86,400,000 / 86,400,000 = day 1.
         */
        private fun toDay(millis: Long): Long {
            val timezone = TimeZone.getDefault()
            return (millis + timezone.getOffset(millis)) / MILLIS_IN_DAY
        }

        /**
         * Both inputs are multiplied by 1000 before toDay, so they are treated as seconds. The
         * result rests on the two local day numbers being equal.
         */
        fun isSameDayOfMillis(ms1: Long, ms2: Long): Boolean {
            val interval = ms1 - ms2
            return interval < MILLIS_IN_DAY && interval > -1 * MILLIS_IN_DAY && toDay(ms1 * 1000) == toDay(ms2 * 1000)
        }


        /**
         * Later calls ignore their context and return the instance built on the first call.
         */
        fun getInstance(context: Context): GalleryUtil? {
            if(mGalleryUtil == null)
                mGalleryUtil=GalleryUtil(context)
            return mGalleryUtil
        }


        /**
         * data must not be null. A null cursor returns null, and the width and height of the
         * result stay unset.
         */
        fun getPhotoInfoFromUri(data: Uri?, cr: ContentResolver): PhotoInfo? {
            val cur: Cursor =
                cr.query(data!!, arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME),
                    null, null, null) ?: return null
            // A uri that yields no row returns null. Columns are read in the order of the
            // projection above.
            if (!cur.moveToFirst()) {
                cur.close()
                return null
            }
            val path = cur.getString(0)
            val dateAdd = cur.getLong(1)
            val id = cur.getInt(2)
            val displayName = cur.getString(3)
            // The uri stored in the result is rebuilt from the row id under the external images
            // table, not copied from data.
            val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toLong())
            val info = PhotoInfo()
            info._data = path
            info.date_added = dateAdd
            info._id = id
            info.mName = displayName
            info.uriStr = uri.toString()
            // A failure while closing still returns the filled info.
            return try {
                cur.close()
                info
            } catch (e: Exception) {
                info
            }
        }
    }

    // An album bucket holding its photos and videos
    class BucketInfo() : Parcelable {

        /**
         * Reads fields in the same order that writeToParcel writes them. Changing one order
         * without the other corrupts every field that follows.
         */
        constructor(source: Parcel): this() {
            bucket_id = source.readInt()
            count = source.readInt()
            bucket_display_name = source.readString()
            thumb_data = source.readString()
            thumb_uri = source.readParcelable<Uri>(Uri::class.java.classLoader)
            innerItem = mutableListOf()
            source.readList(innerItem,PhotoInfo::class.java.classLoader)
        }


        /**
         * Defaults to -1. getPhotos and getVideos give the all-files bucket -0x1001.
         */
        var bucket_id = -1
        @JvmField
        var bucket_display_name :String? = ""
        @JvmField
        var thumb_data:String? = ""
        /**
         * addPhotoInfo2 resets this to the list size, while addPhotoInfo and deletePhotoInfo
         * change it by one.
         */
        @JvmField
        var count = 0
        var innerItem: MutableList<PhotoInfo>? = mutableListOf()
        @JvmField
        var thumb_uri: Uri? = null
        /**
         * Not written to the Parcel, so it is null after unparceling.
         */
        var cover:PhotoInfo?=null

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Matches by _data path and returns the first index, or -1 when nothing matches. A null
         * innerItem throws.
         */
        fun getPosition(photoInfo: PhotoInfo): Int {
            for (i in 0 until innerItem!!.size) {
                val item: PhotoInfo = innerItem!![i]
                if (item._data == photoInfo._data) {
                    return i
                }
            }
            return -1
        }

        /**
         * Inserts before the first item with an older date_added, which keeps the list newest
         * first. Example: with dates [30, 20, 10], 25 goes to index 1, while 5 is not added and
         * false is returned, as it is for an empty list.
         */
        fun addPhotoInfo(photoInfo: PhotoInfo):Boolean {
            var position = 0
            for (item in innerItem!!) {
                if (photoInfo.date_added > item.date_added) {
                    innerItem!!.add(position, photoInfo)
                    ++count
                    return true
                }
                position++
            }
            return false
        }

        /**
         * Appends at the end rather than in date order, ignores an item that is already present by
         * equals, and resyncs count.
         */
        fun addPhotoInfo2(info: PhotoInfo?) {
            if (innerItem == null) {
                innerItem = mutableListOf<PhotoInfo>()
            }

            if (info != null) {
                if (!innerItem!!.contains(info))
                    innerItem!!.add(info)
            }
            count = innerItem!!.size
        }

        /**
         * Removes the first item equal to photoInfo and decrements count. It returns false and
         * leaves count unchanged when no item matches.
         */
        fun deletePhotoInfo(photoInfo: PhotoInfo): Boolean {
            val iterator: Iterator<PhotoInfo> = innerItem!!.iterator()

            var info: PhotoInfo?
            do {
                if (!iterator.hasNext()) {
                    return false
                }

                info = iterator.next()
            }
            while (info != photoInfo)

            innerItem!!.remove(info)
            --this.count
            return true
        }

        /**
         * The write order here is the contract for the Parcel constructor. cover is not written.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(bucket_id)
            dest.writeInt(count)
            dest.writeString(bucket_display_name)
            dest.writeString(thumb_data)
            dest.writeParcelable(thumb_uri, 0)
            dest.writeList(innerItem)
        }

        /**
         * The Parcelable contract requires a CREATOR, which is supplied here as the companion
         * object.
         */
        companion object CREATOR : Parcelable.Creator<BucketInfo> {
            override fun createFromParcel(parcel: Parcel): BucketInfo {
                return BucketInfo(parcel)
            }

            override fun newArray(size: Int): Array<BucketInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

}
