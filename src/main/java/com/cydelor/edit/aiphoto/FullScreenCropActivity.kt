/*
 * Shows a full-screen crop screen for one image. The image path, aspect ratio and an optional
 * earlier crop rectangle arrive as intent extras. onCreate sets the layout and calls initViews,
 * which decodes the image and finishes if that fails; otherwise it builds a CropImageView locked
 * to the ratio. On each layout change, an incoming rectangle in bitmap pixels is mapped to screen
 * coordinates and written into the Edge frame. Confirm reads transformRectF on an IO coroutine,
 * shows a toast if the frame is missing or too small, and otherwise returns it under the key it
 * was read from.
 */
package com.cydelor.edit.aiphoto

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import toast.ToastUtils
import category.CategoryUtils
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.engine.withAlpha
import com.cydelor.edit.ColorRes
import com.cydelor.edit.StringRes
import com.cydelor.editor.crop.cropwindow.edge.Edge
import edit.binding.CropActivityBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import cropview.CropImageView
import crop.CropBoundsUtils
import crop.CropStyle
import imaging.BitmapUtils
import com.cydelor.common.utils.ClickGuard

class FullScreenCropActivity : BaseEditActivity() {

    companion object {

    }

    private val binding by lazy {
        CropActivityBinding.inflate(
            layoutInflater
        )
    }

    private val imagePath: String? by lazy { intent.getStringExtra("key_singlegallery_path") }
    /**
     * first is passed as the width term and second as the height term, both to setAspectRatio and
     * to the minHeight calculation.
     */
    private val ratio: Pair<Int, Int> by lazy { intent.getSerializableExtra("template_ratio") as Pair<Int, Int> }
    private val cropRect: RectF? by lazy { intent?.getParcelableExtra("key_crop_image_rect") }


    private var cropView: CropImageView? = null
    private var bitmapProvider: (() -> Bitmap?)? = null
    private var sourceBitmap: Bitmap? = null

    /**
     * Holds the frame read in generate; this is the value put into the result intent.
     */
    private var transformRect: RectF? = null

    /** 最小宽度 200 像素 */
    private var minWidth = 200

    /** 最小高度 200 像素 */
    private var minHeight = 200

    /**
     * generate calls this from an IO coroutine, so the toast is posted to the UI thread.
     */
    private fun postTooSmallHint() {
        if (isActivityDestroyed()) return
        runOnUiThread {
            ToastUtils.showToast(this@FullScreenCropActivity, StringRes.cropTooSmallTip)
        }
    }

    private fun generate() {
        lifecycleScope.launch(Dispatchers.IO) {
            transformRect = cropView?.transformRectF
            val boundRect = transformRect ?: let {
                postTooSmallHint()
                return@launch
            }
            // The frame is accepted only if both sides reach the minimums; with a 3:4 ratio, a
            // 180-pixel-wide frame is rejected and a 250 by 400 frame passes.
            if (boundRect.width() < minWidth || boundRect.height() < minHeight) {
                postTooSmallHint()
                return@launch
            }
            runOnUiThread {
                // The activity may be destroyed between the IO work and this UI post, so the check
                // is repeated here.
                if (isActivityDestroyed()) return@runOnUiThread
                binding.cropContainer.removeAllViews()
                val intent = Intent()
                intent.putExtra("key_crop_image_rect", transformRect)
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }

    private fun initViews() {
        fun View.setStatusBarHeight() {
            // The bar height is overridden only when the notch height differs from the saved
            // value.
            if (getStatusBarHeightNotch() != CategoryUtils.savedStatusBarHeight) {
                layoutParams.height = getStatusBarHeightNotch()
            }
        }

        binding.statusBarView.setStatusBarHeight()
        binding.btnClose.setOnClickListener {
            binding.cropContainer.removeAllViews()
            finish()
        }

        binding.btnConfirm.setOnClickListener {
            if (ClickGuard.canClick()) {
                generate()
            }
        }
        if (!TextUtils.isEmpty(imagePath)) {
            sourceBitmap = BitmapUtils.decodeBitmap(imagePath, 1024, 1024)
        }
        // Finishing here skips setupCropView, so cropView and bitmapProvider stay null.
        if (sourceBitmap == null || sourceBitmap!!.isRecycled) {
            finish()
            return
        }
        setupCropView()
    }

    private fun applyCropRect(cropRectF: RectF) {
        fun updateCropFrame(left: Float, top: Float, right: Float, bottom: Float) {
            Edge.LEFT.setCoordinate(left)
            Edge.TOP.setCoordinate(top)
            Edge.RIGHT.setCoordinate(right)
            Edge.BOTTOM.setCoordinate(bottom)
        }
        // Returns without change if setupCropView has not yet set the provider or the bitmap is
        // missing.
        val bitmapProvider = bitmapProvider ?: return
        val bitmap = bitmapProvider() ?: return

        val borderThickness = CropStyle.newBorderPaint(this).strokeWidth
        val bitmapBounds = CropBoundsUtils.getBitmapRect(
            bitmap,
            cropView,
            borderThickness
        )

        val imageBoundsWidth = bitmapBounds.width()
        val imageBoundsHeight = bitmapBounds.height()
        val displayWidth = bitmap.width
        val displayHeight = bitmap.height

        /** 裁剪框的大小是按照 Bitmap 原始比例进行变换（缩放和平移），转换成在屏幕的大小和位置 */
        val mScaleFactorWidth = displayWidth * 1.0F / imageBoundsWidth
        val mScaleFactorHeight = displayHeight * 1.0F / imageBoundsHeight
        /** 裁剪框在屏幕上的宽高 */
        val width = cropRectF.width() / mScaleFactorWidth
        val height = cropRectF.height() / mScaleFactorHeight
        /** 裁剪框的起始点，按照原始图片的大小进行一次偏移，转成屏幕的坐标 */
        val startX = cropRectF.left / mScaleFactorWidth + bitmapBounds.left
        val startY = cropRectF.top / mScaleFactorHeight + bitmapBounds.top

        // Example: a 1000 by 800 bitmap shown in 500 by 400 bounds at (20, 100) gives factors of
        // 2.0. A rectangle (100, 200, 500, 600) becomes (70, 200, 270, 400).
        updateCropFrame(startX, startY, startX + width, startY + height)
    }

    private fun setupCropView() {
        cropView = CropImageView(this)
        binding.cropContainer.removeAllViews()
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        params.gravity = Gravity.CENTER
        binding.cropContainer.addView(cropView, params)
        val bitmap = sourceBitmap

        cropView?.apply {
            this.setImageBitmap(bitmap)
            /** 遮罩背景色 */
            val maskColor = resources.getColor(ColorRes.cropMaskBackground)
            setCropMaskBackgroundColor(maskColor)
            setOverlayBackground(maskColor.withAlpha(0.75f))
            setSizeTextVisible(false)
            setShowGuidelines(false)
            setShowHandles(false)
            setFixedAspectRatio(true)
            setAspectRatio(ratio.first, ratio.second)

            minWidth = 200
            // Integer division keeps the minimum on the same ratio: for 3:4, 200 * 4 / 3 gives
            // 266. A ratio.first of zero throws ArithmeticException.
            minHeight = 200 * ratio.second / ratio.first
            bitmapProvider = {
                sourceBitmap!!
            }

            // Runs on every layout change, so each relayout resets the frame to the incoming
            // rectangle. An empty rectangle leaves the view's default frame.
            addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                cropRect?.let { rect ->
                    if (isActivityDestroyed() || rect.isEmpty) return@let
                    /**
                     * 把按照图片真实 Bitmap 比例的裁剪框位置大小，变换到按照屏幕显示的 View 的比例
                     */
                    applyCropRect(rect)
                }
            }
        }

    }

    override fun onBackPressed() {
        // The container is cleared before leaving, as the close button and generate also do.
        binding.cropContainer.removeAllViews()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.layoutRoot)
        initViews()
    }
}
