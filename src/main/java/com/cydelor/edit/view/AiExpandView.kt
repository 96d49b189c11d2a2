/*
 * Shows a decoded image over a blurred copy of itself and positions it in one of two modes. In
 * free mode a gesture controller can move and scale the image, and placements are remembered per
 * ratio key; in proportion mode the image is centered and resized with a 200 ms animation.
 * setParentImage or setScaledImage decode the bitmap, compute an image size and a box size, load
 * the blur and call setDataSource, which centers the image in the box through
 * calculateAndApplyPosition. applyRect lays out the child views, and later gesture matrix changes
 * feed back into it without animation. Free-mode positioning reads expandRatio with !!, so
 * setParentImage must run before any free-mode layout.
 */
package com.cydelor.edit.view

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.RectF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.cydelor.base.bean.ExpandMode
import com.cydelor.common.utils.BitmapSaver
import com.cydelor.common.utils.DensityUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.edit.DimenRes
import jp.wasabeef.glide.transformations.BlurTransformation

import databinding.AiExpandBinding

import model.ItemInfo

class AiExpandView(
    context: Context, attributeSet: AttributeSet?
) : ConstraintLayout(context, attributeSet) {
    companion object {
        private const val TAG = "AiExpandView"
    }

    /**
     * Inflates the layout and attaches it to this view on first access; every member that touches
     * a child view goes through it.
     */
    val binding: AiExpandBinding by lazy {
        AiExpandBinding.inflate(
            LayoutInflater.from(getContext()),
            this,
            true
        )
    }

    /**
     * Pixel size of the move-hint drawable, used to center the hint on a corner and to limit the
     * preview height.
     */
    private val overlayMoveSize: Int by lazy {
        resources.getDimensionPixelSize(DimenRes.overlay_move_drawable_size)
    }
    /**
     * Set only by setParentImage; its key indexes the free-mode maps and its ratio pair gives the
     * target width to height.
     */
    private var expandRatio: ItemInfo? = null
    var subscribe: (() -> Unit)? = null
    private var rectCallback: ((RectF) -> Unit)? = null
    private var gestureController: PhotoGestureController? = null
    /**
     * Base rectangles before any gesture transform, one per mode; the gesture matrix maps them to
     * the displayed rectangle.
     */
    private var freeRect: RectF = RectF()
    private var proportionRect = RectF()
    /**
     * Last free-mode rectangle per ratio key, so returning to a key restores where the image was
     * left.
     */
    private var freeRectsByKey = mutableMapOf<String, RectF>()
    /**
     * False while a finger is down or moving, which keeps the move hint hidden during a gesture.
     */
    private var touchReleased = true
    /**
     * Displayed rectangles last applied in each mode; location and positionMoveHint read the free
     * one.
     */
    private var freeLocation: RectF = RectF()
    private var proportionLocation = RectF()
    private var rectsByKey = mutableMapOf<String, RectF>()

    /**
     * setParentImage switches to free mode and setScaledImage to proportion mode; each positioning
     * branch reads it at call time.
     */
    var expandMode: ExpandMode = ExpandMode.EXPAND_PROPORTION_MODE

    private var imagePath: String = ""

    /**
     * Centers a centerBitmapWidth by centerBitmapHeight rectangle inside a parentW by parentH box,
     * then updates the hint visibility.
     */
    fun setDataSource(
        imagePath: String,
        centerBitmapWidth: Int,
        centerBitmapHeight: Int,
        parentW: Int,
        parentH: Int,
    ) {
        Logger2.log(TAG, "setDataSource overlayGifPath:$imagePath")
        this.imagePath = imagePath
        // 计算位置
        calculateAndApplyPosition(
            binding,
            parentW,
            parentH,
            centerBitmapWidth,
            centerBitmapHeight,
        )

        refreshMoveHint()
    }

    /**
     * Holds insets, not coordinates: left and top as stored, right and bottom as distances to the
     * blur background's far edges. Background 1000x800 with freeLocation (100,50,600,450) gives
     * (100,50,400,350).
     */
    val location: RectF
        get() {
            return RectF(
                freeLocation.left,
                freeLocation.top,
                binding.ivBlurBg.width - freeLocation.left - freeLocation.width(),
                binding.ivBlurBg.height - freeLocation.top - freeLocation.height()
            )
        }

    /**
     * When false, positioning stops after the first layout and no gesture controller is created.
     */
    private var touchEnabled = true

    /**
     * The hint appears only in free mode with no touch in progress; the mode is checked again
     * after the 200 ms delay, so switching mode within that window keeps it hidden.
     */
    private fun refreshMoveHint() = if (touchReleased) {
        if (expandMode == ExpandMode.EXPAND_FREE_MODE) {
            postDelayed({
                if (expandMode == ExpandMode.EXPAND_FREE_MODE) binding.ivMoveHint.visibility = VISIBLE
            }, 200)
        } else {
            binding.ivMoveHint.visibility = GONE
        }
    } else {
        binding.ivMoveHint.visibility = GONE
    }

    private fun calculateAndApplyPosition(
        layout: AiExpandBinding,
        parentW: Int,
        parentH: Int,
        centerBitmapWidth: Int,
        centerBitmapHeight: Int
    ) {
        Logger2.log(TAG, "parentW:$parentW,parentH:$parentH")
        // Parent 800x600 with a 400x300 image gives (200,150,600,450).
        val rect = RectF(
            (parentW - centerBitmapWidth) / 2f,
            (parentH - centerBitmapHeight) / 2f,
            centerBitmapWidth + (parentW - centerBitmapWidth) / 2f,
            centerBitmapHeight + (parentH - centerBitmapHeight) / 2f
        )
        // In free mode a rectangle saved for the same key wins over the centered one; proportion
        // mode always recenters.
        if (expandMode == ExpandMode.EXPAND_FREE_MODE) {
            if (freeRectsByKey.containsKey(expandRatio!!.key)) {
                freeRect.set(freeRectsByKey[expandRatio!!.key]!!)
            } else {
                freeRectsByKey[expandRatio!!.key] = rect
                freeRect.set(rect)
            }
        } else {
            proportionRect.set(rect)
        }

        // The first layout is animated and sizes the views to the base rectangle.
        applyRect(
            layout,
            if (expandMode == ExpandMode.EXPAND_FREE_MODE) freeRect else proportionRect,
            parentW,
            parentH,
            true
        )
        if (!touchEnabled) {
            return
        }
        // 重置手势控制器
        gestureController = PhotoGestureController(layout.clPhoto).apply {
            setImageRect(if (expandMode == ExpandMode.EXPAND_FREE_MODE) freeRect else proportionRect)
            setParentSize(Point(parentW, parentH))
            val helpRect = RectF()
            // Each matrix change maps the base rectangle into helpRect and applies it without
            // animation, so only the photo's translation changes.
            setOnMatrixChangeListener { matrix ->
                matrix.mapRect(
                    helpRect,
                    if (expandMode == ExpandMode.EXPAND_FREE_MODE) freeRect else proportionRect
                )
                applyRect(layout, helpRect, parentW, parentH, false)
                postDelayed({
                    Logger2.log(TAG, "getlocation$location")
                }, 1000)
            }
            // Applies the controller's current matrix once right away so the view matches it
            // before any gesture.
            val tempRect = RectF()
            currentMatrix().mapRect(
                tempRect,
                if (expandMode == ExpandMode.EXPAND_FREE_MODE) freeRect else proportionRect
            )
            applyRect(layout, tempRect, parentW, parentH, false)
            // Moving and scaling are allowed only in free mode.
            setMoveEnabled(expandMode == ExpandMode.EXPAND_FREE_MODE, false)
            setScaleEnabled(
                expandMode == ExpandMode.EXPAND_FREE_MODE, false, false
            )

            // ACTION_DOWN and ACTION_MOVE mark a touch in progress; any other action, such as UP
            // or CANCEL, marks it released.
            setOnTouchCallback { _, event ->
                touchReleased = !(event.action == MotionEvent.ACTION_DOWN
                        || event.action == MotionEvent.ACTION_MOVE)
                false
            }
        }
    }


    /**
     * Records rect as the mode's current location and passes it to rectCallback. With animate it
     * sizes the views to the location; without it, ivPhoto is only translated away from its base
     * rectangle.
     */
    private fun applyRect(
        layout: AiExpandBinding,
        rect: RectF,
        parentW: Int,
        parentH: Int,
        animate: Boolean,
    ) {
        if (expandMode == ExpandMode.EXPAND_FREE_MODE) {
            freeRectsByKey[expandRatio!!.key] = rect
            rectsByKey[expandRatio!!.key] = rect
            freeLocation.set(rect)
        } else {
            proportionLocation.set(rect)
        }
        val r = if (expandMode == ExpandMode.EXPAND_FREE_MODE) freeLocation else proportionLocation
        rectCallback?.invoke(rect)
        if (animate) {
            // Free mode sets sizes and margins directly; clContent gets 56 dp of extra width
            // beside the box, the drag space that setParentImage reserves.
            if (expandMode == ExpandMode.EXPAND_FREE_MODE) {
                layout.run {
                    ivPhoto.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                        Logger2.log(TAG, "width:${r.width().toInt()}")
                        width = r.width().toInt()
                        Logger2.log(TAG, "height:${r.height().toInt()}")
                        height = r.height().toInt()
                        Logger2.log(TAG, "topMargin:${r.top.toInt()}")
                        topMargin = r.top.toInt()
                        Logger2.log(TAG, "leftMargin:${r.left.toInt()}")
                        leftMargin = r.left.toInt()
                    }
                    ivBlurBg.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                        width = parentW
                        height = parentH
                    }
                    clPhoto.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                        width = parentW
                        height = parentH
                    }
                    clContent.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                        width =
                            (parentW + DensityUtils.dpToPx(context, 56f))
                        height = parentH
                    }
                }
            } else {
                // animateViewBounds moves margins only when both are above zero, so a zero or
                // negative edge is set at once. With left -112 and top 0, margins jump to those
                // values and only the size animates.
                if (r.left.toInt() <= 0 || r.top.toInt() <= 0) {
                    layout.ivPhoto.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                        leftMargin = r.left.toInt()
                        topMargin = r.top.toInt()
                    }
                }
                animateViewBounds(
                    layout.ivPhoto,
                    r.width().toInt(),
                    r.height().toInt(),
                    r.left.toInt(),
                    r.top.toInt()
                )
                // The container views animate to the box size at the origin.
                animateViewBounds(layout.clPhoto, parentW, parentH, 0, 0)
                animateViewBounds(layout.ivBlurBg, parentW, parentH, 0, 0)
                animateViewBounds(
                    layout.clContent,
                    (parentW + DensityUtils.dpToPx(context, 56f)),
                    parentH,
                    0,
                    0
                )
            }
            positionMoveHint()
        } else {
            // Translation is displayed minus base position: base left 200 mapped to 260 gives
            // translationX 60, while the layout margins stay at the base.
            val resultRect = if (expandMode == ExpandMode.EXPAND_FREE_MODE) freeRect else {
                proportionRect
            }
            layout.ivPhoto.translationY = r.top - resultRect.top
            layout.ivPhoto.translationX = r.left - resultRect.left
            if (touchReleased) {
                positionMoveHint()
                if (expandMode == ExpandMode.EXPAND_FREE_MODE) {
                    postDelayed({
                        if (expandMode == ExpandMode.EXPAND_FREE_MODE) binding.ivMoveHint.visibility = VISIBLE
                    }, 200)
                } else {
                    binding.ivMoveHint.visibility = GONE
                }
            } else {
                binding.ivMoveHint.visibility = GONE
            }
        }
    }


    /**
     * Width and height run from the current size to the target, and margins from their current
     * values (0 without margin params) only when both targets are above zero; all run together for
     * 200 ms.
     */
    fun animateViewBounds(
        view: View, targetWidth: Int, targetHeight: Int, marginLeft: Int, marginTop: Int
    ) {
        val widthAnimator = ValueAnimator.ofInt(view.width, targetWidth).apply {
            addUpdateListener { animator ->
                updateWidth(view, animator)
            }
        }
        val heightAnimator = ValueAnimator.ofInt(view.height, targetHeight).apply {
            addUpdateListener { animator ->
                updateHeight(view, animator)
            }
        }
        val marginAnimator = AnimatorSet()
        if (marginLeft > 0 && marginTop > 0) {
            val left = ValueAnimator.ofInt(
                (view.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0, marginLeft
            ).apply {
                addUpdateListener { animator ->
                    updateLeftMargin(view, animator)
                }
            }
            val top = ValueAnimator.ofInt(
                (view.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0, marginTop
            ).apply {
                addUpdateListener { animator ->
                    updateTopMargin(view, animator)
                }
            }
            marginAnimator.playTogether(widthAnimator, heightAnimator, left, top)
        } else {
            marginAnimator.playTogether(widthAnimator, heightAnimator)
        }
        marginAnimator.duration = 200L
        marginAnimator.start()
    }

    /**
     * 更新宽度的回调方法
     */
    private fun updateWidth(view: View, animator: ValueAnimator) {
        val value = animator.animatedValue as Int
        // Reassigning the same params object triggers a new layout pass, which changing the field
        // alone does not.
        view.layoutParams.width = value
        view.layoutParams = view.layoutParams
    }

    /**
     * 更新高度的回调方法
     */
    private fun updateHeight(view: View, animator: ValueAnimator) {
        val value = animator.animatedValue as Int
        view.layoutParams.height = value
        view.layoutParams = view.layoutParams
    }

    /**
     * 更新左边距的回调方法
     */
    private fun updateLeftMargin(view: View, animator: ValueAnimator) {
        val value = animator.animatedValue as Int
        (view.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = value
        view.layoutParams = view.layoutParams
    }

    /**
     * 更新上边距的回调方法
     */
    private fun updateTopMargin(view: View, animator: ValueAnimator) {
        val value = animator.animatedValue as Int
        (view.layoutParams as ViewGroup.MarginLayoutParams).topMargin = value
        view.layoutParams = view.layoutParams
    }

    /**
     * 设置blur当前背景
     */
    private fun loadBlurBackground(
        backgroundPath: String?, ivPreImage: ImageView
    ) {
        // A null or empty path leaves the current background as it is.
        if (backgroundPath.isNullOrEmpty()) {
            return
        }
        Logger2.log(TAG, "To blur $backgroundPath")
        // Glide loads the image with a blur transform of radius 25 and sampling 25.
        Glide.with(ivPreImage).load(backgroundPath) // 设置图片路径
            .apply(RequestOptions.bitmapTransform(BlurTransformation(25, 25)))
            .into(ivPreImage)
    }

    /**
     * After 200 ms, centers the hint on the point 28 dp to the right of freeLocation's top-right
     * corner. With a 48 px hint, right 600, 28 dp as 84 px and top 50, the margins are 660 and 26.
     */
    private fun positionMoveHint() {
        postDelayed({
            val moveHintSize: Float = overlayMoveSize / 2f
            val params = binding.ivMoveHint.layoutParams as ViewGroup.MarginLayoutParams
            params.leftMargin =
                ((freeLocation.right.toInt() + DensityUtils.dpToPx(context, 28f)) - moveHintSize).toInt()
            params.topMargin = freeLocation.top.toInt() - moveHintSize.toInt()
            binding.ivMoveHint.layoutParams = params
        }, 200)
    }

    /**
     * Free-mode entry. replaceImage drops every stored rectangle so the new image starts centered;
     * otherwise per-key placements survive. Returns false when decoding fails, the bitmap is
     * recycled or a side is zero; ivPhoto already shows the bitmap before that last check.
     */
    fun setParentImage(
        parentHeight: Int,
        parenWidth: Int,
        expandRatio: ItemInfo,
        centerBiampPath: String,
        replaceImage: Boolean
    ): Boolean {
        if (replaceImage) {
            freeRectsByKey.clear()
            rectsByKey.clear()
            freeRect = RectF()
            freeLocation = RectF()
            proportionRect = RectF()
            proportionLocation = RectF()
        }
        binding.ivMoveHint.visibility = GONE
        this.expandRatio = expandRatio
        expandMode = ExpandMode.EXPAND_FREE_MODE
        Logger2.logAll(
            TAG,
            "setParentImage parentHeight : $parentHeight",
            "parenWidth : $parenWidth"
        )
        // The decoded size is bounded by 1024x1024.
        val centerBitmap = BitmapSaver.decodeBitmap(centerBiampPath, 1024, 1024)
        if (centerBitmap == null || centerBitmap.isRecycled) {
            return false
        }
        // 将位图设置到CenterView中
        binding.ivPhoto.setImageBitmap(centerBitmap)

        val originWidth = centerBitmap.width
        val originHeight = centerBitmap.height

        if (originWidth == 0 || originHeight == 0) {
            return false
        }

        val defaultWidth = parentHeight
        val maxWidth = (defaultWidth - DensityUtils.dpToPx(context, 36f))
        // Height limit starts at 444 dp and drops to maxWidth minus the hint size when their gap
        // is at most that size: maxWidth 1200, 444 dp as 1332 and hint 48 give 1152.
        var maxHeight = DensityUtils.dpToPx(context, 444f)

        // 对可预览高做二次纠正
        if (maxWidth - maxHeight <= overlayMoveSize) {
            maxHeight = (maxWidth - overlayMoveSize)
        }

        /// 计算最大的比例：选中的宽高尺寸 * 比例 即：显示时图片的最大宽度 和 最大高度
        val maxPix = Math.min(
            (parenWidth - DensityUtils.dpToPx(context, 56f))
                .toFloat() / expandRatio.ratio.first,  // 减去56，要预留拖动的编辑空间
            maxHeight
                .toFloat() / expandRatio.ratio.second // size444默认最大，预留36dp 作为可操作编辑区
        )
        // 显示出来的宽高比
        val targetWidth = (expandRatio.ratio.first * maxPix).toInt()
        // maxPix is the largest scale at which the ratio fits in (parenWidth - 56 dp) by
        // maxHeight. Ratio 16:9 with 900 and 1152 available gives min(56.25, 128) = 56.25, a
        // 900x506 box.
        val targetHeight = (expandRatio.ratio.second * maxPix).toInt()
        val targetRatio = (targetWidth * 1.0f) / targetHeight
        val originRatio = (originWidth * 1.0f) / originHeight
        val displayWidth: Int
        val displayHeight: Int
        // When both ratios match to two decimals the image takes half the box; otherwise it fits
        // by the limiting side. A 900x506 box and a 1000x1000 bitmap give 506x506.
        if (Math.round(targetRatio * 100.0) / 100.0 == Math.round(originRatio * 100.0) / 100.0) {
            displayWidth = targetWidth / 2
            displayHeight = targetHeight / 2
        } else if (targetRatio > originRatio) {
            //图片宽大于bitmap宽，以bitmap高为准计算宽
            displayHeight = targetHeight
            displayWidth = (targetHeight * originRatio).toInt()
        } else {
            displayHeight = (targetWidth / originRatio).toInt()
            displayWidth = targetWidth
        }
        val blurView = binding.ivBlurBg
        loadBlurBackground(
            centerBiampPath,
            blurView
        )
        // The box is passed as the parent size, so the image is centered in it.
        setDataSource(
            centerBiampPath, displayWidth, displayHeight, targetWidth, targetHeight
        )
        return true
    }


    /**
     * Proportion-mode entry: the box takes the bitmap's aspect ratio within the available area,
     * and the image is the box divided by scale/100, so a scale below 100 makes it larger than the
     * box. scale is a percentage and must be above zero for a finite size.
     */
    fun setScaledImage(
        useAnim: Boolean,
        parentHeight: Int,
        parenWidth: Int,
        scale: Int,
        centerBiampPath: String,
        replaceImage: Boolean
    ): Boolean {
        if (replaceImage) {
            freeRectsByKey.clear()
            rectsByKey.clear()
            freeRect = RectF()
            freeLocation = RectF()
            proportionRect = RectF()
            proportionLocation = RectF()
        }
        expandMode = ExpandMode.EXPAND_PROPORTION_MODE
        binding.ivMoveHint.visibility = GONE
        // ImageView 的最大显示比例 1024 * 1024
        val centerBitmap: Bitmap = BitmapSaver.decodeBitmap(centerBiampPath, 1024, 1024)
            ?: return false
        if (centerBitmap.isRecycled) {
            return false
        }
        // 将位图设置到CenterView中
        binding.ivPhoto.setImageBitmap(centerBitmap)

        val originWidth = centerBitmap.width
        val originHeight = centerBitmap.height

        if (originWidth == 0 || originHeight == 0) {
            return false
        }

        val basicBitmapWidth = originWidth.toFloat()
        val basicBitmapHeight = originHeight.toFloat()

        // Width limit derived from parentHeight minus 36 dp; the 444 dp box height is corrected
        // against it as in setParentImage.
        val holderMaxWidth = (parentHeight - DensityUtils.dpToPx(context, 36f))

        val basicRatioBoxWidth: Int
        var basicRatioBoxHeight = DensityUtils.dpToPx(context, 444f)

        // 对可预览高做二次纠正
        if (holderMaxWidth - basicRatioBoxHeight <= overlayMoveSize) {
            basicRatioBoxHeight = (holderMaxWidth - overlayMoveSize)
        }

        // 宽高比：w/h
        val ratio = basicBitmapWidth / basicBitmapHeight
        // 保证以较小的边为准
        if (parenWidth - DensityUtils.dpToPx(context, 56f) > basicRatioBoxHeight * ratio) {
            // The available width is not limiting, so the width follows the height times the
            // ratio.
            basicRatioBoxWidth = (basicRatioBoxHeight * ratio).toInt()
        } else {
            // Width is limiting: 900 available with ratio 1.5 against a height of 1152 gives a
            // 900x600 box.
            basicRatioBoxHeight = ((parenWidth - DensityUtils.dpToPx(context, 56f)) / ratio).toInt()
            basicRatioBoxWidth = parenWidth - DensityUtils.dpToPx(context, 56f)
        }

        // 当前UI显示尺寸 * 百分比 = 可操作视区 -> 标准尺寸 * 百分比 = 标准位图尺寸
        val tempScale = scale / 100f

        // 标准尺寸 = 可操作视区 / 百分比
        val etStandardWidth = (basicRatioBoxWidth / tempScale)
        // Box 900x600 at scale 80 gives 1125x750, which centers at (-112.5,-75) and so takes the
        // direct-margin path in applyRect.
        val etStandardHeight = (basicRatioBoxHeight / tempScale)

        // 加载背景
        val blurView = binding.ivBlurBg
        loadBlurBackground(
            centerBiampPath,
            blurView
        )
        // 计算位置
        if (useAnim) {
            setDataSource(
                centerBiampPath,
                etStandardWidth.toInt(),
                etStandardHeight.toInt(),
                basicRatioBoxWidth,
                basicRatioBoxHeight
            )
        } else {
            setDataSource(
                centerBiampPath,
                etStandardWidth.toInt(),
                etStandardHeight.toInt(),
                basicRatioBoxWidth,
                basicRatioBoxHeight,
            )
        }
        return true
    }
}
