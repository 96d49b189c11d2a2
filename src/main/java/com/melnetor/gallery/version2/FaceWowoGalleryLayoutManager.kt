/*
 * Provides a layout variant with a three-column main grid that has gaps on its outer edges as well
 * as between columns, and a recent strip sized so three and a half items fit across the screen.
 * Margins, the main corner radius and the foreground color come lazily from resources, while the
 * recent corner radius is a fixed 20 pixels. The main decoration splits each column's offsets so
 * every item reserves the same horizontal space, matching the width formula. Image requests in
 * both lists decode to a fixed 240 square with rounded corners.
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

class FaceWowoGalleryLayoutManager(val context: Context) : IGalleryLayoutManager {

    private val mainRowNum = 3
    /**
     * A fractional count: dividing by 3.5 makes each recent item narrow enough that half an item
     * shows after the third.
     */
    private val recentRowNum = 3.5
    private val recentItemMargin: Int by lazy {
        context.resources.getDimension(DimenResources.gallery_recent_item_margin).toInt()
    }
    private val mainItemMargin: Int by lazy {
        context.resources.getDimension(DimenResources.facewowo_main_item_margin).toInt()
    }
    // screen width minus four gaps, split over recentRowNum items
    private val recentItemViewWidth: Int by lazy {
        ((DensityUtils.getScreenWidth(context) - recentItemMargin * 4) * 1f / recentRowNum).toInt()
    }
    // screen width minus the outer and inner gaps, split evenly over the columns
    private val mainItemViewWidth: Int by lazy {
        (((DensityUtils.getScreenWidth(context)) - mainItemMargin * (mainRowNum + 1)) * 1f / mainRowNum).toInt()
    }
    /**
     * A pixel radius passed straight to RoundedCorners, unlike the main radius, which is read from
     * a dimension resource.
     */
    private val recentItemViewRoundedCorner: Int by lazy {
        20
    }
    private val mainItemViewRoundedCorner: Int by lazy {
        context.resources.getDimension(DimenResources.gallery_main_item_corner).toInt()
    }
    private val mForegroundColor: Int by lazy {
        context.resources.getColor(ColorRes.gallery_item_foreground)
    }


    /**
     * Both option builders here use a fixed 240 by 240 target rather than size, then round the
     * center-cropped square with the given radius.
     */
    override fun applyMainItemGlideRequestOptions(size: Int): RequestOptions {
        return RequestOptions()
                .override(240, 240)
                .transform(CenterCrop(), RoundedCorners(mainItemViewRoundedCorner))
                .dontAnimate()
                .error(DrawableRes.gallery_image_default)
                .placeholder(DrawableRes.gallery_image_loding_cover);
    }

    override fun applyRecentItemGlideRequestOptions(size: Int): RequestOptions {
        return RequestOptions()
                .override(240, 240)
                .transform(CenterCrop(), RoundedCorners(recentItemViewRoundedCorner))
                .dontAnimate()
                .error(DrawableRes.gallery_image_default)
                .placeholder(DrawableRes.gallery_image_loding_cover);
    }

    override fun getForeGroundColor(): Int {
        return mForegroundColor
    }

    override fun getMainItemItemDecoration(): RecyclerView.ItemDecoration {
        return object : RecyclerView.ItemDecoration() {
            /**
             * Each column gets 4/3 of a gap in total, split so the outer edges get a full gap and
             * neighbouring items share one gap between them (m/3 + 2m/3). With m = 30, column 0
             * gets 30 left and 10 right, column 1 gets 20 and 20, and column 2 gets 10 left and 30
             * right. A position of -1 matches no branch and keeps the zero offsets that super
             * sets.
             */
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                //根据行数处理左右间距
                when (parent.getChildAdapterPosition(view) % mainRowNum) {
                    0 -> {
                        outRect.left = mainItemMargin
                        outRect.right = (mainItemMargin / 3f).toInt()
                    }
                    1 -> {
                        outRect.right = (mainItemMargin * 2 / 3f).toInt()
                        outRect.left = outRect.right
                    }
                    2 -> {
                        outRect.left = (mainItemMargin / 3f).toInt()
                        outRect.right = mainItemMargin
                    }
                }
                outRect.bottom = mainItemMargin
            }

            /**
             * Applies the same foreground fill as the default manager, drawn across the whole
             * canvas in the pass before children when a LayoutAdapterEx enables it.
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
     * Example: a 1080 px screen with a 30 px gap gives (1080 - 4 × 30) / 3 = 320, and 3 × 320 plus
     * the decoration's 120 px of offsets makes 1080.
     */
    override fun getMainItemViewSize(): Int {
        return mainItemViewWidth
    }

    override fun getRecentItemDecoration(): RecyclerView.ItemDecoration {
        return object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                //处理左右间距(不包括上下间距)
                outRect.right = recentItemMargin
            }
        }
    }

    /**
     * Example: a 1080 px screen with a 12 px gap gives (1080 - 48) / 3.5 ≈ 294.86, truncated to
     * 294; the recent decoration then adds 12 px after each item.
     */
    override fun getRecentItemViewSize(): Int {
        return recentItemViewWidth
    }

    override fun getRowNum(): Int {
        return mainRowNum
    }
}
