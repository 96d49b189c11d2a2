package com.cydelor.base.engine

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.cydelor.base.rcycleply.video.ShortVideoDrawable
import com.cydelor.base.util.TemplateShowTracker
import com.cydelor.base.util.isContextDestroyed
import com.cydelor.base.util.loadTemplateMedia
import com.cydelor.base.util.stopDrawableAnimation
import com.cydelor.store.extension.model.TemplateItem

/**
 * The image helpers the template lists and screens share: loading a template's thumbnail (picture,
 * animated WebP or short video) into a view, starting and stopping its animation, and the checks
 * and view touches that go with it.
 */
object ImageEngine {

    /** Whether the context's screen is gone, so that nothing may be loaded for it. */
    @JvmStatic
    fun isDestroyed(context: Context): Boolean = context.isContextDestroyed()

    @JvmStatic
    fun isUnavailable(context: Context?): Boolean = context == null || isDestroyed(context)

    @JvmStatic
    fun isActivityDestroyed(activity: Activity): Boolean = activity.isDestroyed || activity.isFinishing

    @JvmStatic
    fun isActivityFinishing(activity: Activity): Boolean = activity.isFinishing

    /** Loads a template's thumbnail (type 0 picture, 1 animated, 3 video); animated ones play if [isAnim]. */
    @JvmStatic
    fun loadImage(
        view: ImageView,
        url: String?,
        placeholderId: Int,
        type: Int,
        template: TemplateItem,
        tracker: TemplateShowTracker = TemplateShowTracker(),
        listener: RequestListener<ShortVideoDrawable>? = null,
        isAnim: Boolean = true,
    ) {
        view.loadTemplateMedia(url, placeholderId, type, template, tracker, listener)
        if (!isAnim) view.stopDrawableAnimation()
    }

    /** Loads a list row's thumbnail and tells [tracker] when it shows; it plays while [showing]. */
    @JvmStatic
    fun displayThumbnail(
        view: ImageView,
        url: String?,
        placeholderId: Int,
        type: Int,
        template: TemplateItem,
        tracker: TemplateShowTracker,
        listener: RequestListener<ShortVideoDrawable>?,
        showing: Boolean,
    ) = loadImage(view, url, placeholderId, type, template, tracker, listener, showing)

    /** Loads an animated WebP, which plays once it shows. */
    @JvmStatic
    fun loadWebp(view: ImageView, url: String, placeholderId: Int) {
        if (isDestroyed(view.context)) return
        Glide.with(view).load(url).placeholder(placeholderId).into(view)
    }

    @JvmStatic
    fun pauseAnimation(view: ImageView) = view.stopDrawableAnimation()

    /** Stops the view's animation and lets go of its image. */
    @JvmStatic
    fun releaseImage(view: ImageView) {
        view.stopDrawableAnimation()
        if (!isDestroyed(view.context)) Glide.with(view).clear(view)
    }

    /** Dims the view while it is pressed; returns the view. */
    @SuppressLint("ClickableViewAccessibility")
    @JvmStatic
    fun addTouchFeedback(view: View): View {
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> v.alpha = 0.6f
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
            }
            false
        }
        return view
    }

    @JvmStatic
    fun withClickEffect(view: View): View = addTouchFeedback(view)

    /** The colour with its red, green and blue scaled by [factor] (0.5 gives a darker colour). */
    @JvmStatic
    fun adjustColor(color: Int, factor: Float): Int = Color.argb(
        Color.alpha(color),
        (Color.red(color) * factor).toInt().coerceIn(0, 255),
        (Color.green(color) * factor).toInt().coerceIn(0, 255),
        (Color.blue(color) * factor).toInt().coerceIn(0, 255),
    )

    /** The colour with its alpha set to [alpha] (0 to 1). */
    @JvmStatic
    fun applyAlpha(color: Int, alpha: Float): Int =
        (color and 0x00ffffff) or ((alpha * 255).toInt().coerceIn(0, 255) shl 24)

    /**
     * A decoration that lets [offsets] set each item's offsets, told whether the item is in the
     * first column and the first row of the grid.
     */
    @JvmStatic
    fun createDecoration(
        parent: RecyclerView,
        offsets: (Rect, Boolean, Boolean) -> Unit,
    ): RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            val lp = view.layoutParams
            val spans = when (val lm = parent.layoutManager) {
                is GridLayoutManager -> lm.spanCount
                is StaggeredGridLayoutManager -> lm.spanCount
                else -> 1
            }
            val column = when (lp) {
                is StaggeredGridLayoutManager.LayoutParams -> lp.spanIndex
                is GridLayoutManager.LayoutParams -> lp.spanIndex
                else -> 0
            }
            offsets(outRect, column == 0, position in 0 until spans)
        }
    }

}
