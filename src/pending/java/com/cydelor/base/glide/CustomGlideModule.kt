package com.cydelor.base.glide

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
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
@Suppress("DEPRECATION")
class CustomGlideModule : i3.a_2() {

    companion object {
        /**
         * lock() makes these shared options immutable; callers must clone before changing them.
         */
        val requestOptions = RequestOptions.decodeTypeOf(VideoData::class.java).lock()
    }

    override fun a(context: Context, glide: Glide, registry: Registry) {
        super.a(context, glide, registry)
        registry.o(File::class.java, VideoData::class.java, FileVideoLoaderFactory(VideoFileDecoder(context, glide)))
        registry.o(InputStream::class.java, VideoData::class.java, InputStreamVideoDecoder())
        registry.b(VideoModel::class.java, VideoModel::class.java, z2.x_2.a_2.a())
        registry.e("Bitmap", VideoModel::class.java, Bitmap::class.java, VideoBitmapDecoder())
        registry.o(VideoModel::class.java, VideoFrame::class.java, VideoModelLoaderFactory())
    }

    override fun b(context: Context, builder: GlideBuilder) {
        val deviceLevel = DeviceProfile.level()
        // Level-5 devices get a fixed 20 MiB (20,971,520 bytes) memory cache and bitmap pool;
        // others use DeviceProfile.cacheSize().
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

        // When the size is null, the builder keeps its own default pool.
        customBitmapPoolSize?.let {
            builder.setBitmapPool(LruBitmapPool(it.toLong()))
        }
        // When the size is null, the builder keeps its own default memory cache.
        customMemoryCacheSize?.let {
            builder.f(x2.g_2(it.toLong()))
        }
        builder.e(
            x2.f_2(
                context,
                100 * 1024 * 1024L
            )
        )

        // Despite the name, this holds 8 on level-5 devices and DeviceProfile.threadCount()
        // otherwise, not a byte count.
        val diskCacheSizeBytes = when (DeviceProfile.level()) {
            5 -> {
                8
            }

            else -> {
                DeviceProfile.threadCount()
            }
        }

        // A null value skips this step.
        diskCacheSizeBytes?.let {
            val calculator = y2.a_2
                .g()
                .c(it)
                .a()
            builder.h(calculator)
        }
        // 图片格式默认使用RGB_565
        builder.setDefaultRequestOptions(
            RequestOptions()
            .format(DecodeFormat.PREFER_RGB_565)
            .n0(30 * 1000) // 设置加载超时时间
        )
    }
}
