/*
 * Extension helpers for loading template media into an ImageView with Glide, parsing numbers with
 * a fallback, building an app hashtag, and starting or stopping animated drawables.
 * loadTemplateMedia chooses a Glide pipeline by type and applies per-view options from
 * buildRequestOptions. For images it reports each successful load to the tracker, and for type 1
 * it calls startDrawableAnimation.
 */
package com.cydelor.base.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.webp.decoder.WebpDrawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.cydelor.base.R
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.glide.CustomGlideModule
import com.cydelor.base.rcycleply.video.ShortVideoDrawable
import com.cydelor.common.utils.LogUtils
import java.util.Locale
import video.ShortVideoTarget

/**
 * Passing -1 means no placeholder. Both branches skip the memory cache, keep source data on disk,
 * and size the request to the view's current width and height.
 */
fun ImageView.buildRequestOptions(placeHolderViewId: Int): RequestOptions {
    return if (placeHolderViewId == -1) {
        RequestOptions().skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.DATA).override(width, height)
    } else {
        RequestOptions().placeholder(placeHolderViewId).skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.DATA).override(width, height)
    }
}

fun ImageView.loadTemplateMedia(
    url: String?,
    placeholderId: Int,
    type: Int = 0,
    template: TemplateItem,
    tracker: TemplateShowTracker,
    listener: RequestListener<ShortVideoDrawable>? = null,
) {
    if (url == null) {
        return
    }
    // Returns before touching Glide when the context reports it is destroyed.
    if (context.isContextDestroyed()) {
        return
    }
    // Any type other than 0, 1 or 3 loads nothing.
    when (type) {
        // 图片与动图
        0, 1 -> {
            // The options applied later set DiskCacheStrategy.DATA, and because later settings win
            // in Glide, that replaces AUTOMATIC.
            Glide.with(context).load(url).skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .apply(buildRequestOptions(placeholderId))
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?, model: Any?, target: Target<Drawable>,
                        isFirstResource: Boolean,
                    ): Boolean {
                        // Returning false lets Glide still handle the failure on the target as
                        // usual.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable, model: Any,
                        target: Target<Drawable>, dataSource: DataSource,
                        isFirstResource: Boolean,
                    ): Boolean {
                        // The tracker is notified only when a resource is ready, never on failure.
                        tracker.onTemplateLoaded(template)
                        return false
                    }
                }).into(this)
            if (type == 1) {
                startDrawableAnimation()
            }
        }

        // 视频
        3 -> {
            // A null or non-video drawable defaults to loading, so only an existing
            // ShortVideoDrawable can veto a reload through shouldLoad.
            val ret = (drawable as? ShortVideoDrawable)?.shouldLoad() ?: true
            LogUtils.log(
                "ShortVideo",
                "loadVideo ret:$ret drawable:${if (drawable is ShortVideoDrawable) "ShortVideoDrawable" else "nullDrawable"}"
            )
            if (ret) {
                // The timeout is given in milliseconds, so 30 * 1000 means 30 seconds.
                Glide.with(this).`as`(ShortVideoDrawable::class.java)
                    .apply(CustomGlideModule.requestOptions)
                    .load(url)
                    .apply(buildRequestOptions(placeholderId).timeout(30 * 1000))
                    .listener(listener)
                    .into(ShortVideoTarget(this))
            }
        }
    }
}

/**
 * 依据传入的字符串转为Double类型如果转换异常则返回defaultValue
 */
fun String?.parseDoubleOrDefault(defaultValue: Double): Double {
    if (this.isNullOrEmpty()) {
        return defaultValue
    }
    return try {
        this.toDouble()
    } catch (e: Exception) {
        defaultValue
    }
}

/**
 * 依据传入的字符串转为Int类型如果转换异常则返回defaultValue
 */
fun String?.parseIntOrDefault(defaultValue: Int = 0): Int {
    // toInt rejects decimals, so "1.5" returns defaultValue.
    if (this.isNullOrEmpty()) {
        return defaultValue
    }
    return try {
        this.toInt()
    } catch (e: Exception) {
        defaultValue
    }
}

/**
 * 由应用名生成 #Name #Nameapp 格式的话题标签
 */
fun Context.buildAppHashtag(): String {
    var appName = resources.getString(R.string.app_name_x)
    // For example, "Foo.Bar.Lite" becomes "FooBar", giving "#FooBar #FooBarapp". An empty name
    // yields "# #app".
    appName = appName.removeSuffix(".Lite").replace(".", "")
    if (appName.isNotEmpty()) {
        appName = appName[0].titlecase(Locale.getDefault()) + appName.substring(1)
    }
    return "#$appName #${appName}app"
}

/**
 * 动图开始播放动画
 */
fun ImageView.startDrawableAnimation() {
    // Only ShortVideoDrawable and WebpDrawable are started; other drawables and null are ignored.
    drawable?.let { drawable ->
        when (drawable) {
            is ShortVideoDrawable -> drawable.start()
            is WebpDrawable -> drawable.start()
        }
    }
}

/**
 * 动图停止动画
 */
fun ImageView.stopDrawableAnimation() {
    // Mirrors startDrawableAnimation, stopping the same two drawable types.
    drawable?.let { drawable ->
        when (drawable) {
            is ShortVideoDrawable -> drawable.stop()
            is WebpDrawable -> drawable.stop()
        }
    }
}
