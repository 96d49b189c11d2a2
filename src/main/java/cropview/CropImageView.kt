/*
 * Setters store a display option and redraw, while a new bitmap, a new view size or a fixed-ratio
 * change recomputes the window through resetWindow. The window is kept in view pixels in the Edge
 * coordinates, and drawing, hit testing and transformRectF all read it from there. A gesture runs
 * as down, move, up: down picks a corner or the whole window, each move resizes or shifts it
 * inside the picture's on-screen rectangle, and up or cancel releases it.
 */
package cropview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import com.cydelor.editor.crop.cropwindow.edge.Edge
import crop.CropBoundsUtils
import crop.CropStyle
import java.io.File
import java.io.FileOutputStream

/**
 * Shows a bitmap centred in the view with a crop window over it. The window's edges live in
 * [Edge]; with a fixed aspect ratio the window keeps that ratio. It starts as the largest window
 * that fits the picture, and the user moves it or drags a corner while touch is enabled.
 * [transformRectF] is the window in the bitmap's own pixels.
 */
class CropImageView(context: Context) : View(context) {
    private var bitmap: Bitmap? = null
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val borderPaint = CropStyle.newBorderPaint(context)
    /**
     * Shade over everything outside the window; the default is black at alpha 190 of 255.
     */
    private var overlayPaint = CropStyle.createBackgroundPaint(Color.argb(190, 0, 0, 0))
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 12f * resources.displayMetrics.density
    }
    /**
     * Fills the whole view before the bitmap is drawn, so it shows in the space around the fitted
     * picture.
     */
    private var maskColor = Color.BLACK
    private var fixedAspectRatio = false
    private var aspectX = 1
    private var aspectY = 1
    private var guidelines = 1
    private var showHandles = true
    private var showBorder = true
    private var showSizeText = true
    /**
     * When false, onTouchEvent declines every event, so gestures pass to the parents.
     */
    private var touchEnabled = true
    private val density = resources.displayMetrics.density
    /**
     * Half the side of each corner's touch square, and four times the drawn handle radius; at
     * density 2 that is 48 px of reach and a 12 px circle.
     */
    private val handleSize = 24f * density
    /**
     * Smallest side a corner drag can shrink the window to, unless the picture has less room than
     * that.
     */
    private val minWindow = 40f * density

    /**
     * Index into corners(): 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, or -1 when no
     * corner is held.
     */
    private var dragCorner = -1
    private var dragging = false
    private var lastX = 0f
    private var lastY = 0f

    fun setImageBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
        // If the view has no size yet, this only redraws, and onSizeChanged places the window
        // later.
        resetWindow()
    }

    fun setCropMaskBackgroundColor(color: Int) {
        maskColor = color
        invalidate()
    }

    fun setOverlayBackground(color: Int) {
        overlayPaint = CropStyle.createBackgroundPaint(color)
        invalidate()
    }

    fun setSizeTextVisible(visible: Boolean) {
        showSizeText = visible
        invalidate()
    }

    /** 0 never, 1 while touching, 2 always. */
    fun setGuidelines(guidelines: Int) {
        this.guidelines = guidelines
        invalidate()
    }

    fun setShowGuidelines(show: Boolean) = setGuidelines(if (show) 2 else 0)

    fun setHandlesVisible(visible: Boolean) {
        showHandles = visible
        invalidate()
    }

    fun setShowHandles(show: Boolean) = setHandlesVisible(show)

    fun setShowBorder(show: Boolean) {
        showBorder = show
        invalidate()
    }

    fun setTouchEnabled(enabled: Boolean) {
        touchEnabled = enabled
    }

    fun setFixedAspectRatio(fixed: Boolean) {
        fixedAspectRatio = fixed
        resetWindow()
    }

    fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int) {
        // Zero or negative parts are ignored, so the ratio divisions in resetWindow and
        // resizeCorner never divide by zero.
        if (aspectRatioX <= 0 || aspectRatioY <= 0) return
        aspectX = aspectRatioX
        aspectY = aspectRatioY
        if (fixedAspectRatio) resetWindow()
    }

    /** The crop window in the bitmap's pixels, or null before a bitmap is shown. */
    val transformRectF: RectF?
        get() {
            val source = bitmap ?: return null
            val bounds = bitmapRect(source)
            if (bounds.isEmpty) return null
            // Bitmap pixels per view pixel. A 4000-wide bitmap shown 996 wide gives about 4.016,
            // so an edge 100 px right of the picture's left maps to about x 402.
            val scale = source.width / bounds.width()
            return RectF(
                ((Edge.LEFT.coordinate - bounds.left) * scale).coerceIn(0f, source.width.toFloat()),
                ((Edge.TOP.coordinate - bounds.top) * scale).coerceIn(0f, source.height.toFloat()),
                ((Edge.RIGHT.coordinate - bounds.left) * scale).coerceIn(0f, source.width.toFloat()),
                ((Edge.BOTTOM.coordinate - bounds.top) * scale).coerceIn(0f, source.height.toFloat()),
            )
        }

    /** Saves the cropped picture as a PNG in the cache and returns its path; null if nothing to crop. */
    fun saveCroppedImage(): String? {
        val source = bitmap ?: return null
        val rect = transformRectF ?: return null
        // Truncated to whole pixels, so a window narrower than one bitmap pixel yields nothing.
        val width = rect.width().toInt()
        val height = rect.height().toInt()
        if (width <= 0 || height <= 0 || source.isRecycled) return null
        // Sizes are capped so the cut ends inside the bitmap. With left 100.7 and width 3900.3 on
        // a 4000-wide bitmap, the cut uses left 100 and width 3900.
        val cropped = Bitmap.createBitmap(source, rect.left.toInt(), rect.top.toInt(),
            width.coerceAtMost(source.width - rect.left.toInt()), height.coerceAtMost(source.height - rect.top.toInt()))
        val file = File(context.cacheDir, "crop_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Bitmap.createBitmap can hand back the source itself when the cut covers all of it, and
        // the source is still on screen, so only a distinct copy is recycled.
        if (cropped !== source) cropped.recycle()
        return file.absolutePath
    }

    private fun bitmapRect(source: Bitmap): RectF = CropBoundsUtils.getBitmapRect(source, this, borderPaint.strokeWidth)

    /** The largest window (of the aspect ratio, when fixed) centred on the picture. */
    private fun resetWindow() {
        val source = bitmap
        if (source == null || width == 0 || height == 0) {
            invalidate()
            return
        }
        val bounds = bitmapRect(source)
        var windowWidth = bounds.width()
        var windowHeight = bounds.height()
        if (fixedAspectRatio) {
            val ratio = aspectX.toFloat() / aspectY
            // Trims the longer side. A 996x498 picture (ratio 2) with aspect 1:1 gives 2 > 1, so
            // the window becomes 498x498, centred.
            if (windowWidth / windowHeight > ratio) windowWidth = windowHeight * ratio else windowHeight = windowWidth / ratio
        }
        Edge.LEFT.coordinate = bounds.centerX() - windowWidth / 2
        Edge.RIGHT.coordinate = bounds.centerX() + windowWidth / 2
        Edge.TOP.coordinate = bounds.centerY() - windowHeight / 2
        Edge.BOTTOM.coordinate = bounds.centerY() + windowHeight / 2
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A new size moves and rescales the picture, so the old window coordinates would no longer
        // line up with it.
        resetWindow()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(maskColor)
        val source = bitmap ?: return
        if (source.isRecycled) return
        canvas.drawBitmap(source, null, bitmapRect(source), bitmapPaint)
        val left = Edge.LEFT.coordinate
        val top = Edge.TOP.coordinate
        val right = Edge.RIGHT.coordinate
        val bottom = Edge.BOTTOM.coordinate
        // Four bands around the window, with the side bands only between top and bottom, so no
        // area is shaded twice by a translucent paint.
        canvas.drawRect(0f, 0f, width.toFloat(), top, overlayPaint)
        canvas.drawRect(0f, bottom, width.toFloat(), height.toFloat(), overlayPaint)
        canvas.drawRect(0f, top, left, bottom, overlayPaint)
        canvas.drawRect(right, top, width.toFloat(), bottom, overlayPaint)
        // In mode 1 the thirds grid shows only while a corner or the whole window is held.
        if (guidelines == 2 || (guidelines == 1 && (dragging || dragCorner >= 0))) {
            for (i in 1..2) {
                val x = left + (right - left) * i / 3
                val y = top + (bottom - top) * i / 3
                canvas.drawLine(x, top, x, bottom, borderPaint)
                canvas.drawLine(left, y, right, y, borderPaint)
            }
        }
        if (showBorder) canvas.drawRect(left, top, right, bottom, borderPaint)
        if (showHandles) {
            for ((x, y) in corners()) canvas.drawCircle(x, y, handleSize / 4, borderPaint)
        }
        if (showSizeText) {
            // The label gives the window's size in bitmap pixels, drawn just above its top-left
            // corner.
            transformRectF?.let { canvas.drawText("${it.width().toInt()} x ${it.height().toInt()}", left, top - 4 * density, textPaint) }
        }
    }

    private fun corners() = listOf(
        Edge.LEFT.coordinate to Edge.TOP.coordinate, Edge.RIGHT.coordinate to Edge.TOP.coordinate,
        Edge.LEFT.coordinate to Edge.BOTTOM.coordinate, Edge.RIGHT.coordinate to Edge.BOTTOM.coordinate,
    )

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val source = bitmap
        // Once the down event is declined, Android sends this view nothing more of that gesture.
        if (!touchEnabled || source == null) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The first corner whose square holds the touch wins, so on a window smaller than
                // the squares the top-left corner is preferred.
                dragCorner = corners().indexOfFirst { (x, y) -> Math.abs(x - event.x) < handleSize && Math.abs(y - event.y) < handleSize }
                dragging = dragCorner < 0 && event.x in Edge.LEFT.coordinate..Edge.RIGHT.coordinate &&
                    event.y in Edge.TOP.coordinate..Edge.BOTTOM.coordinate
                lastX = event.x
                lastY = event.y
                invalidate()
                return dragging || dragCorner >= 0
            }
            MotionEvent.ACTION_MOVE -> {
                val bounds = bitmapRect(source)
                // Resizing follows the finger's position, while moving follows its change since
                // the last event.
                if (dragCorner >= 0) resizeCorner(event.x, event.y, bounds) else if (dragging) moveWindow(event.x - lastX, event.y - lastY, bounds)
                lastX = event.x
                lastY = event.y
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragCorner = -1
                dragging = false
                invalidate()
            }
        }
        return true
    }

    private fun moveWindow(dx: Float, dy: Float, bounds: RectF) {
        // Each shift is clamped so no edge leaves the picture. With the left edge 10 px inside it,
        // a dx of -30 becomes -10.
        val shiftX = dx.coerceIn(bounds.left - Edge.LEFT.coordinate, bounds.right - Edge.RIGHT.coordinate)
        val shiftY = dy.coerceIn(bounds.top - Edge.TOP.coordinate, bounds.bottom - Edge.BOTTOM.coordinate)
        for (edge in listOf(Edge.LEFT, Edge.RIGHT)) edge.coordinate += shiftX
        for (edge in listOf(Edge.TOP, Edge.BOTTOM)) edge.coordinate += shiftY
    }

    /** Drags one corner; the opposite corner stays, and a fixed ratio is kept by the width. */
    private fun resizeCorner(x: Float, y: Float, bounds: RectF) {
        val movesLeft = dragCorner == 0 || dragCorner == 2
        val movesTop = dragCorner == 0 || dragCorner == 1
        val anchorX = if (movesLeft) Edge.RIGHT.coordinate else Edge.LEFT.coordinate
        val anchorY = if (movesTop) Edge.BOTTOM.coordinate else Edge.TOP.coordinate
        // Room from the anchor (the corner opposite the held one) to the picture's edge on the
        // dragged side.
        val maxWidth = if (movesLeft) anchorX - bounds.left else bounds.right - anchorX
        val maxHeight = if (movesTop) anchorY - bounds.top else bounds.bottom - anchorY
        // The lower bound is capped at the room so that coerceIn gets a valid range. The distance
        // is absolute, so dragging past the anchor does not flip the window to the anchor's other
        // side.
        var windowWidth = Math.abs(x - anchorX).coerceIn(minWindow.coerceAtMost(maxWidth), maxWidth)
        var windowHeight = Math.abs(y - anchorY).coerceIn(minWindow.coerceAtMost(maxHeight), maxHeight)
        if (fixedAspectRatio) {
            val ratio = aspectX.toFloat() / aspectY
            // Height follows width. When that overflows the room, both shrink: ratio 2, width 600
            // and room 250 give height 300, then height 250 and width 500.
            windowHeight = windowWidth / ratio
            if (windowHeight > maxHeight) {
                windowHeight = maxHeight
                windowWidth = windowHeight * ratio
            }
        }
        // Only the two dragged edges change; the anchor corner's edges stay where they were.
        if (movesLeft) Edge.LEFT.coordinate = anchorX - windowWidth else Edge.RIGHT.coordinate = anchorX + windowWidth
        if (movesTop) Edge.TOP.coordinate = anchorY - windowHeight else Edge.BOTTOM.coordinate = anchorY + windowHeight
    }
}
