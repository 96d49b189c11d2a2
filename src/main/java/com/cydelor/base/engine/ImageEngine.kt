package com.cydelor.base.engine

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestListener
import com.cydelor.base.rcycleply.video.ShortVideoDrawable
import com.cydelor.base.util.TemplateShowTracker
import com.cydelor.base.util.loadTemplateMedia
import com.cydelor.base.util.stopDrawableAnimation
import com.cydelor.store.extension.model.TemplateItem

/**
 * The image helpers the template lists share: Glide loads of thumbnails and animated previews,
 * the checks that keep loads off a closed screen, press feedback, colours and grid spacing.
 */
object ImageEngine {

    /** True when [context] is (or wraps) an activity that is finishing or destroyed. */
    @JvmStatic
    fun isDestroyed(context: Context): Boolean {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) return isActivityDestroyed(c)
            c = c.baseContext
        }
        return false
    }

    @JvmStatic
    fun isActivityDestroyed(activity: Activity): Boolean = !activity.isActivityAlive()

    @JvmStatic
    fun isUnavailable(context: Context?): Boolean = context == null || isDestroyed(context)

    @JvmStatic
    fun isActivityFinishing(activity: Activity): Boolean = activity.isFinishing

    /**
     * Loads a template's [url] into [view]: type 0 a still image, type 1 an animated one that
     * starts once shown ([isAnim]). A blank url leaves the view as it is.
     */
    @JvmStatic
    fun loadImage(
        view: ImageView, url: String?, placeholder: Int, type: Int, template: TemplateItem?,
        listener: RequestListener<Drawable>? = null, isAnim: Boolean = false,
    ) {
        if (url.isNullOrEmpty() || isDestroyed(view.context)) return
        Glide.with(view).load(url).placeholder(placeholder).skipMemoryCache(type == 1)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).listener(listener).into(view)
        if (isAnim) (view.drawable as? Animatable)?.start()
    }

    /**
     * Loads a list row's thumbnail (type 0 picture, 1 animated, 3 short video) and tells [tracker]
     * when it shows; an animated one keeps playing only while its page is [showing].
     */
    @JvmStatic
    fun displayThumbnail(
        view: ImageView, url: String?, placeholder: Int, type: Int, template: TemplateItem,
        tracker: TemplateShowTracker, listener: RequestListener<ShortVideoDrawable>?, showing: Boolean,
    ) {
        view.loadTemplateMedia(url, placeholder, type, template, tracker, listener)
        if (!showing) view.stopDrawableAnimation()
    }

    /** Stops the view's animation and lets go of its image. */
    @JvmStatic
    fun releaseImage(view: ImageView) {
        view.stopDrawableAnimation()
        if (!isDestroyed(view.context)) Glide.with(view).clear(view)
    }

    /** An animated webp preview; Glide starts it when it is ready. */
    @JvmStatic
    fun loadWebp(view: ImageView, url: String, placeholder: Int) {
        if (isDestroyed(view.context)) return
        Glide.with(view).load(url).placeholder(placeholder).centerCrop().into(view)
    }

    @JvmStatic
    fun pauseAnimation(view: ImageView) {
        (view.drawable as? Animatable)?.takeIf { it.isRunning }?.stop()
    }

    /** [color] darkened by [factor] (0 black, 1 unchanged), alpha kept. */
    @JvmStatic
    fun adjustColor(color: Int, factor: Float): Int = Color.argb(
        Color.alpha(color), (Color.red(color) * factor).toInt(),
        (Color.green(color) * factor).toInt(), (Color.blue(color) * factor).toInt()
    )

    @JvmStatic
    fun <T : View> addTouchFeedback(view: T): T = view.addClickEffect()

    @JvmStatic
    fun <T : View> withClickEffect(view: T): T = addTouchFeedback(view)

    /** [color] with its alpha set to [alpha] (0 to 1). */
    @JvmStatic
    fun applyAlpha(color: Int, alpha: Float): Int =
        (color and 0x00ffffff) or ((alpha * 255).toInt().coerceIn(0, 255) shl 24)

    /**
     * A decoration for a grid: [offsets] gets each item's rect and whether the item is in the
     * first column and the first row.
     */
    @JvmStatic
    fun createDecoration(
        parent: RecyclerView, offsets: (Rect, Boolean, Boolean) -> Unit,
    ): RecyclerView.ItemDecoration = parent.buildItemDecoration { rect, position ->
        val span = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        offsets(rect, position % span == 0, position in 0 until span)
    }
}
