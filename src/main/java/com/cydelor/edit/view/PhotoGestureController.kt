package com.cydelor.edit.view

import android.annotation.SuppressLint
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

/**
 * Moves and scales a photo rect inside its parent by touch on [view]: one finger drags, two
 * pinch. The gesture is kept in a matrix that maps the rect given by [setImageRect] to where the
 * photo now stands; each change is handed to the matrix listener. Unless allowed, the photo can't
 * leave the parent, grow past it, or shrink below a fifth (or below its first size).
 */
class PhotoGestureController(private val view: View) {
    private val matrix = Matrix()
    private val imageRect = RectF()
    private var parentSize = Point()
    private var moveEnabled = false
    private var moveOutside = false
    private var scaleEnabled = false
    private var scaleOutside = false
    private var keepFirstSize = false
    private var matrixListener: ((Matrix) -> Unit)? = null
    private var touchCallback: ((View, MotionEvent) -> Boolean)? = null
    private var lastX = 0f
    private var lastY = 0f
    private var pointerId = MotionEvent.INVALID_POINTER_ID

    private val scaleDetector = ScaleGestureDetector(view.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            if (scaleEnabled) scaleBy(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    init {
        @SuppressLint("ClickableViewAccessibility")
        view.setOnTouchListener { v, event -> onTouch(v, event) }
    }

    fun setImageRect(rect: RectF) {
        imageRect.set(rect)
        matrix.reset()
    }

    fun setParentSize(size: Point) {
        parentSize = Point(size)
    }

    fun setOnMatrixChangeListener(listener: (Matrix) -> Unit) {
        matrixListener = listener
    }

    fun setOnTouchCallback(callback: (View, MotionEvent) -> Boolean) {
        touchCallback = callback
    }

    /** A copy of the matrix that maps the first rect to the photo's place now. */
    fun currentMatrix(): Matrix = Matrix(matrix)

    fun setMoveEnabled(enabled: Boolean, allowOutside: Boolean) {
        moveEnabled = enabled
        moveOutside = allowOutside
    }

    fun setScaleEnabled(enabled: Boolean, allowOutside: Boolean, keepAtLeastFirstSize: Boolean) {
        scaleEnabled = enabled
        scaleOutside = allowOutside
        keepFirstSize = keepAtLeastFirstSize
    }

    private fun onTouch(v: View, event: MotionEvent): Boolean {
        if (touchCallback?.invoke(v, event) == true) return true
        if (!moveEnabled && !scaleEnabled) return false
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> track(event, 0)
            MotionEvent.ACTION_POINTER_UP -> {
                // The finger that lifted was the one followed: follow another one from here.
                val up = event.actionIndex
                if (event.getPointerId(up) == pointerId) track(event, if (up == 0) 1 else 0)
            }
            MotionEvent.ACTION_MOVE -> {
                val index = event.findPointerIndex(pointerId)
                if (index >= 0 && moveEnabled && !scaleDetector.isInProgress) {
                    moveBy(event.getX(index) - lastX, event.getY(index) - lastY)
                }
                if (index >= 0) {
                    lastX = event.getX(index)
                    lastY = event.getY(index)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                pointerId = MotionEvent.INVALID_POINTER_ID
                matrixListener?.invoke(Matrix(matrix))
            }
        }
        return true
    }

    private fun track(event: MotionEvent, index: Int) {
        pointerId = event.getPointerId(index)
        lastX = event.getX(index)
        lastY = event.getY(index)
    }

    private fun mapped(): RectF = RectF().also { matrix.mapRect(it, imageRect) }

    private fun moveBy(dx: Float, dy: Float) {
        var x = dx
        var y = dy
        if (!moveOutside) {
            val now = mapped()
            x = x.coerceIn(-now.left, maxOf(-now.left, parentSize.x - now.right))
            y = y.coerceIn(-now.top, maxOf(-now.top, parentSize.y - now.bottom))
        }
        if (x == 0f && y == 0f) return
        matrix.postTranslate(x, y)
        matrixListener?.invoke(Matrix(matrix))
    }

    private fun scaleBy(factor: Float, focusX: Float, focusY: Float) {
        val now = mapped()
        if (imageRect.width() <= 0f || now.width() <= 0f) return
        val current = now.width() / imageRect.width()
        var min = if (keepFirstSize) 1f else 0.2f
        var max = Float.MAX_VALUE
        if (!scaleOutside && parentSize.x > 0 && parentSize.y > 0) {
            max = minOf(parentSize.x / imageRect.width(), parentSize.y / imageRect.height())
            min = minOf(min, max)
        }
        val target = (current * factor).coerceIn(min, max)
        val f = target / current
        if (f == 1f) return
        matrix.postScale(f, f, focusX, focusY)
        if (!scaleOutside) {
            // Scaling about the fingers may push an edge out: bring the photo back inside.
            val after = mapped()
            val dx = when {
                after.left < 0 -> -after.left
                after.right > parentSize.x -> parentSize.x - after.right
                else -> 0f
            }
            val dy = when {
                after.top < 0 -> -after.top
                after.bottom > parentSize.y -> parentSize.y - after.bottom
                else -> 0f
            }
            matrix.postTranslate(dx, dy)
        }
        matrixListener?.invoke(Matrix(matrix))
    }
}
