/*
 * Supplies the default sizing, spacing and image-loading settings for a gallery grid of four equal
 * columns and a separate strip of recent items. Dimensions and the foreground color are read
 * lazily from resources on first use. The main item width comes from the screen width and the
 * column gap, so four items plus the three gaps the main decoration inserts span the screen, give
 * or take the truncated remainder. Each decoration and RequestOptions call builds a new object,
 * while the lazy values are computed once per manager instance.
 */
package com.melnetor.gallery.version2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.cydelor.common.utils.DensityUtils
import com.cydelor.home.ColorRes
import res.DimenResources
import com.cydelor.home.DrawableRes

class DefaultGalleryLayoutManager(val context: Context) : IGalleryLayoutManager {

    private val mainRowNum = 4
    /**
     * Lazy so resources are read on first access rather than at construction; like the other lazy
     * values here, it then stays fixed for the life of this instance, even if the screen width
     * later changes.
     */
    private val recentItemViewWidth: Int by lazy {
        context.resources.getDimension(DimenResources.gallery_recent_item_width).toInt()
    }
    private val mainItemMargin: Int by lazy {
        context.resources.getDimension(DimenResources.gallery_main_item_margin).toInt()
    }
    private val recentItemMargin: Int by lazy {
        context.resources.getDimension(DimenResources.gallery_recent_item_margin).toInt()
    }
    // screen width minus the gaps between the columns, split evenly over the columns
    private val mainItemViewWidth: Int by lazy {
        (((DensityUtils.getScreenWidth(context)) - mainItemMargin * (mainRowNum - 1)) * 1f / mainRowNum).toInt()
    }


    private val recentItemViewRoundedCorner: Int by lazy {
        context.resources.getDimension(DimenResources.gallery_recent_item_corner).toInt()
    }


    private var mainItemViewRoundedCorner: Int = 0
    private val mForegroundColor: Int by lazy {
        context.resources.getColor(ColorRes.gallery_item_foreground)
    }

    /**
     * Decodes each image to a size-by-size square, center-cropped to fill it, with no crossfade;
     * the error drawable shows when loading fails and the placeholder while loading is in
     * progress.
     */
    override fun applyMainItemGlideRequestOptions(size: Int): RequestOptions {
        return RequestOptions()
                .override(size, size)
                .transform(CenterCrop())
                .dontAnimate()
                .error(DrawableRes.gallery_image_default)
                .placeholder(DrawableRes.gallery_image_loding_cover)
    }

    /**
     * Same as the main options except that the center crop is followed by corner rounding, in that
     * order, so the rounding applies to the already cropped square.
     */
    override fun applyRecentItemGlideRequestOptions(size: Int): RequestOptions {
        return RequestOptions()
                .override(size, size)
                .transform(CenterCrop(), RoundedCorners(recentItemViewRoundedCorner))
                .dontAnimate()
                .error(DrawableRes.gallery_image_default)
                .placeholder(DrawableRes.gallery_image_loding_cover)
    }

    override fun getForeGroundColor(): Int {
        return mForegroundColor
    }

    override fun getMainItemItemDecoration(): RecyclerView.ItemDecoration {
        return object : RecyclerView.ItemDecoration() {
            /**
             * Only the first column of each row gets no left offset; every other item is pushed
             * right by one gap, and every item gets a gap below it. Positions 0, 4 and 8 start
             * rows, while position 5 gets left = mainItemMargin. A view without an adapter
             * position gives -1, and -1 % 4 is -1 in Kotlin, so such a view is treated as a
             * non-first column.
             */
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                //根据行数处理左右间距
                if (parent.getChildAdapterPosition(view) % mainRowNum == 0) {
                    outRect.left = 0
                } else {
                    outRect.left = mainItemMargin
                }
                outRect.bottom = mainItemMargin
            }

            /**
             * ItemDecoration.onDraw runs before RecyclerView draws its children, and drawColor
             * fills the whole canvas clip, so the color covers the list area behind the items
             * whenever the adapter is a LayoutAdapterEx with the foreground enabled.
             */
            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                super.onDraw(c, parent, state)
                val adapter = parent.adapter
                if (adapter is LayoutAdapterEx && adapter.isEnableShowForeground()) {
                    c.drawColor(mForegroundColor)
                }
            }
        }
    }

    /**
     * Example: a 1080 px screen with a 12 px gap gives (1080 - 36) / 4 = 261, and 4 × 261 + 3 × 12
     * = 1080.
     */
    override fun getMainItemViewSize(): Int {
        return mainItemViewWidth
    }

    override fun getRecentItemDecoration(): RecyclerView.ItemDecoration {
        return object : RecyclerView.ItemDecoration() {
            /**
             * Every recent item, including the last, gets one gap on its right; only that side is
             * set here.
             */
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                //处理左右间距(不包括上下间距)
                outRect.right = recentItemMargin
            }
        }
    }

    override fun getRecentItemViewSize(): Int {
        return recentItemViewWidth
    }

    /**
     * The four-column count that both the offset rule and the width formula above assume.
     */
    override fun getRowNum(): Int {
        return mainRowNum
    }

}
