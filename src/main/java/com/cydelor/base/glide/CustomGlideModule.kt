/*
 * Configures the app's Glide instance in two parts. It adds loaders and decoders that turn files,
 * input streams and VideoModel values into video data, bitmaps and frames. It also sizes the
 * memory cache, bitmap pool and source threads from DeviceProfile, using fixed values when its
 * level is 5; a null profile value leaves Glide's default in place. Every request defaults to
 * RGB_565 decoding with a 30-second timeout.
 */
package com.cydelor.base.glide

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.executor.GlideExecutor
import com.bumptech.glide.load.model.UnitModelLoader
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import device.DeviceProfile
import stream.InputStreamVideoDecoder
import video.FileVideoLoaderFactory
import video.VideoBitmapDecoder
import video.VideoData
import video.decode.VideoFileDecoder
import video.VideoFrame
import video.VideoModel
import video.VideoModelLoaderFactory
import java.io.File
import java.io.InputStream

/**
 * Glide config
 */
@GlideModule
@Suppress("DEPRECATION")
class CustomGlideModule : AppGlideModule() {

    companion object {
        /**
         * Shared options asking Glide to decode into VideoData; lock() stops further changes to
         * this shared instance.
         */
        val requestOptions = RequestOptions.decodeTypeOf(VideoData::class.java).lock()
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        super.registerComponents(context, glide, registry)
        // Appended components rank after those Glide already registered for the same types.
        registry.append(File::class.java, VideoData::class.java, FileVideoLoaderFactory(VideoFileDecoder(context, glide)))
        registry.append(InputStream::class.java, VideoData::class.java, InputStreamVideoDecoder())
        registry.append(VideoModel::class.java, VideoModel::class.java, UnitModelLoader.Factory.getInstance<VideoModel>())
        // VideoModel passes through the unit loader above unchanged and is decoded straight to
        // Bitmap in the "Bitmap" bucket.
        registry.append("Bitmap", VideoModel::class.java, Bitmap::class.java, VideoBitmapDecoder())
        registry.append(VideoModel::class.java, VideoFrame::class.java, VideoModelLoaderFactory())
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        val deviceLevel = DeviceProfile.level()
        // Level 5 gets 20 MiB (20 * 1024 * 1024 = 20,971,520 bytes) for both the memory cache and
        // the bitmap pool.
        val customMemoryCacheSize = when (deviceLevel) {
            5 -> {
                20 * 1024 * 1024L
            }

            else -> {
                DeviceProfile.cacheSize()
            }
        }
        val customBitmapPoolSize = when (DeviceProfile.level()) {
            5 -> {
                20 * 1024 * 1024L
            }

            else -> {
                DeviceProfile.cacheSize()
            }
        }

        customBitmapPoolSize?.let {
            builder.setBitmapPool(LruBitmapPool(it.toLong()))
        }
        customMemoryCacheSize?.let {
            builder.setMemoryCache(LruResourceCache(it.toLong()))
        }
        // A 100 MiB disk cache in the app's internal cache directory, set whatever the device
        // level.
        builder.setDiskCache(
            InternalCacheDiskCacheFactory(
                context,
                100 * 1024 * 1024L
            )
        )

        val sourceThreadCount = when (DeviceProfile.level()) {
            5 -> {
                8
            }

            else -> {
                DeviceProfile.threadCount()
            }
        }

        // Replaces the source executor only when a thread count is known; level 5 uses 8 threads.
        sourceThreadCount?.let {
            val sourceExecutor = GlideExecutor
                .newSourceBuilder()
                .setThreadCount(it)
                .build()
            builder.setSourceExecutor(sourceExecutor)
        }
        // 图片格式默认使用RGB_565
        builder.setDefaultRequestOptions(
            RequestOptions()
            .format(DecodeFormat.PREFER_RGB_565)
            .timeout(30 * 1000) // 设置加载超时时间
        )
    }
}
