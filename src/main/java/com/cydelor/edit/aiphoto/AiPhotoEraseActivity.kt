/*
 * Turns strokes painted over the shown photo into a mask file and passes the photo and mask on to
 * the next screen. The base class may already have finished the activity during onCreate, so the
 * binding is only inflated when it has not, and isBindingReady lets the base's onResume see that.
 * MaskView keeps its strokes in view coordinates. saveMask maps them onto the photo's pixel grid
 * only when Generate is tapped. Replacing the photo drops all strokes, because they were drawn
 * over the old picture.
 */
package com.cydelor.edit.aiphoto

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bumptech.glide.Glide
import com.cydelor.base.AppConfigCache
import com.cydelor.base.RouterHelper
import com.cydelor.base.util.ARouterHelper
import com.cydelor.common.utils.ClickGuard
import edit.binding.ActivityAiPhotoEraseBinding
import immersion.ImmersionCallback
import java.io.File
import java.io.FileOutputStream
import picture.editor.pictureeditor.pics.fx.R
import toast.ToastUtils

/**
 * AI erase (route /edit/aiphotoerase): the user paints over what should go away; "Generate" saves
 * the strokes as a black and white mask the size of the photo and hands photo and mask to the
 * template task screen (/gallery/facecombinetask, from "tool_erase"), which runs the inpaint job.
 */
class AiPhotoEraseActivity : AiPhotoEditBaseActivity(), ImmersionCallback {
    private lateinit var binding: ActivityAiPhotoEraseBinding
    private lateinit var maskView: MaskView

    override fun getRouterPath() = "/edit/aiphotoerase"

    override fun getBackButton(): View = binding.topBarLayout.ivBack

    override fun getReplaceButton(): View = binding.topBarLayout.ivReplace

    override fun getAdContainer(): ViewGroup = binding.flAdContainer

    override fun getNotchView(): View = binding.viewTopNotchTool

    /**
     * The base onResume reads the ad container, which would throw if the binding was never
     * inflated because onCreate returned early.
     */
    override fun isBindingReady(): Boolean = ::binding.isInitialized

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base onCreate finishes the activity when the template or the photo path is missing,
        // so there is nothing to show.
        if (isFinishing) return
        binding = ActivityAiPhotoEraseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        maskView = MaskView(this)
        binding.flEraseContainer.addView(maskView, FrameLayout.LayoutParams(-1, -1))
        // This runs after setContentView because the base's initViews reaches the back, replace
        // and notch views through the binding getters.
        initViews()
        showPhoto()
        binding.tvEraseUndo.setOnClickListener { maskView.undo() }
        binding.flGenerate.root.setOnClickListener { if (ClickGuard.isValidClick()) generate() }
        if (AppConfigCache.isVip(false)) binding.flGenerate.ivAdIcon.visibility = View.GONE
    }

    override fun onImagePicked(path: String) {
        setPhotoPath(path)
        // Strokes keep their view positions, so after a photo swap they would mark the wrong area.
        maskView.clear()
        showPhoto()
    }

    private fun showPhoto() {
        Glide.with(this).load(photoPath).into(binding.ivErasePhoto)
    }

    /** Saves the mask and opens the task screen, after the generation ad for free users. */
    private fun generate() {
        val photo = photoPath ?: return
        // The nanoTime suffix gives each tap its own file, so a mask already handed to the task
        // screen is not overwritten.
        val mask = maskView.saveMask(photo, File(cacheDir, "erase_mask_${System.nanoTime()}.png"))
        // saveMask returns null when nothing is painted, and also when the photo's size or this
        // view's size is unknown. The same tip is shown in every case.
        if (mask == null) {
            ToastUtils.show(this, R.string.ai_erase_empty_tip)
            return
        }
        onStartGenerate()
        val open = Runnable {
            beforeJump()
            RouterHelper.getInstance().build("/gallery/facecombinetask")
                .withString("face_fusion_from", "tool_erase")
                .withStringArrayList("intent_photo_path", arrayListOf(photo))
                .withString("mask_path", mask.path)
                .withParcelable("key_mv_entry_info", templateItem)
                .let { ARouterHelper.navigateOptional(it, this) }
        }
        // For free users, runAfterAd runs open when the ad closes or fails, or at once when no ad
        // is ready.
        if (AppConfigCache.isVip(false)) open.run() else runAfterAd(open)
    }

    /** The strokes painted over the photo, in view coordinates. */
    @SuppressLint("ViewConstructor")
    class MaskView(context: Context) : View(context) {
        private val strokes = ArrayList<Path>()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(128, 255, 64, 64)
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            strokeWidth = 24f * context.resources.displayMetrics.density
        }

        fun isEmpty() = strokes.isEmpty()

        fun undo() {
            if (strokes.isNotEmpty()) strokes.removeAt(strokes.size - 1)
            invalidate()
        }

        fun clear() {
            strokes.clear()
            invalidate()
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Each ACTION_DOWN starts a new Path, so undo removes one whole stroke. Up, cancel and
            // other actions are consumed without a redraw.
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> strokes.add(Path().apply { moveTo(event.x, event.y) })
                MotionEvent.ACTION_MOVE -> strokes.lastOrNull()?.lineTo(event.x, event.y)
                else -> return true
            }
            invalidate()
            return true
        }

        override fun onDraw(canvas: Canvas) {
            strokes.forEach { canvas.drawPath(it, paint) }
        }

        /**
         * Writes the mask at the photo's pixel size (white where painted, black elsewhere), the
         * photo being shown centred to fit this view; null when nothing is painted.
         */
        fun saveMask(photoPath: String, out: File): File? {
            if (strokes.isEmpty()) return null
            val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Only the photo's size is read here; no pixels are decoded.
            android.graphics.BitmapFactory.decodeFile(photoPath, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || width <= 0 || height <= 0) return null
            // This is the fit scale. For a 2000×1000 photo in a 1000×1000 view, scale = min(0.5,
            // 1.0) = 0.5, and the photo shows as 1000×500 with 250 px left empty above and below.
            val scale = minOf(width.toFloat() / bounds.outWidth, height.toFloat() / bounds.outHeight)
            val mask = Bitmap.createBitmap(bounds.outWidth, bounds.outHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(mask)
            canvas.drawColor(Color.BLACK)
            // The translate is applied inside the scale. In the example, view point (x, y) maps to
            // 2·(x, y − 250), so view y 250…750 covers mask rows 0…1000.
            canvas.scale(1 / scale, 1 / scale)
            canvas.translate(-(width - bounds.outWidth * scale) / 2, -(height - bounds.outHeight * scale) / 2)
            // The copy keeps the stroke width, cap and join. Because of the canvas scale, the
            // brush covers as much of the photo in the mask as it did on screen.
            val white = Paint(paint).apply { color = Color.WHITE }
            strokes.forEach { canvas.drawPath(it, white) }
            FileOutputStream(out).use { mask.compress(Bitmap.CompressFormat.PNG, 100, it) }
            mask.recycle()
            return out
        }
    }
}
