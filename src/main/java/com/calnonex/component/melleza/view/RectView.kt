/*
 * Draws a stroked rectangle outline that can be rotated, plus an optional resize-handle bitmap
 * centered on its bottom-right corner. The rectangle is held in screen coordinates, from XML
 * dimensions or setRect. onDraw shifts the canvas back by the view's own screen position, captured
 * in onLayout, so the outline lands at that screen spot. setRotateCenter picks the pivot as the
 * rectangle's top-left or its center. The other setters change paint, geometry or rotation and
 * invalidate, but setResizeSize does not, so its change appears only on the next redraw.
 */
package com.calnonex.component.melleza.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.calnonex.component.melleza.DrawableIds
import com.calnonex.component.melleza.MelleZaResources

class RectView : View {
    private val localRect = Rect()
    private var borderColor = Color.parseColor("#80FCDF00")
    private var borderWidth = 4.0f
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var matrix = Matrix()
    private val borderBounds = Rect()
    private val borderPath = Path()
    private val resizeSize = Rect()
    /**
     * The view's top-left on screen, refreshed in onLayout only when the layout changed; onDraw
     * subtracts it to map screen coordinates into view coordinates.
     */
    private val screenLocation = IntArray(2)
    private var rotateCenterMode = 1  //0:图片中心；1:左上角
    private var rotateDegree = 0f
    /**
     * Built on first access, which is the first draw with a non-empty resizeSize, at a 32dp size.
     */
    private val resizeBitmapLazy = lazy {
        ViewBitmapUtils.getDrawableBitmap(
            this,
            DrawableIds.resizeHandle,
            ViewBitmapUtils.dpToPx(32),
        )
    }
    private val resizeBitmap: Bitmap
        get() = resizeBitmapLazy.value

    private val resizeHandleRect = Rect()
    private var rectLeft = 0f

    private var rectTop = 0f

    private var rectWidth = 0f

    private var rectHeight = 0f

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        // Missing rect dimensions default to 0, so borderBounds stays empty unless the XML gives a
        // width and height.
        val ta = context.obtainStyledAttributes(attrs, MelleZaResources.styleableRectView)
        rectLeft = ta.getDimension(MelleZaResources.rectViewRectLeft, 0f)
        rectTop = ta.getDimension(MelleZaResources.rectViewRectTop, 0f)
        rectWidth = ta.getDimension(MelleZaResources.rectViewRectWidth, 0f)
        rectHeight = ta.getDimension(MelleZaResources.rectViewRectHeight, 0f)
        borderColor = ta.getColor(MelleZaResources.rectViewBorderColor, Color.parseColor("#80FCDF00"))
        borderWidth = ta.getDimension(MelleZaResources.rectViewBorderWidth, 4.0f)
        ta.recycle()
        borderBounds.set(
            rectLeft.toInt(), rectTop.toInt(),
            (rectLeft + rectWidth).toInt(), (rectTop + rectHeight).toInt()
        )
        borderPaint.style = Paint.Style.STROKE
        borderPaint.color = borderColor
        borderPaint.strokeWidth = borderWidth
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context) : this(context, null)

    /**
     * Only right and bottom are set, so the rect spans (0,0) to (right,bottom); if either is 0 or
     * below, it counts as empty and no handle is drawn.
     */
    fun setResizeSize(right: Int = 0, bottom: Int = 0) {
        resizeSize.setEmpty()
        resizeSize.right = right
        resizeSize.bottom = bottom
    }

    override fun onDraw(canvas: Canvas) {
        localRect.setEmpty()
        // Uses only the size with origin 0,0, because the canvas is translated to borderBounds'
        // top-left below.
        localRect.set(0, 0, borderBounds.width(), borderBounds.height())
        canvas.save()

        //Translate to the top left of the location of the view on the screen.
        canvas.translate(-screenLocation[0].toFloat(), -screenLocation[1].toFloat())
        // Example: borderBounds left 300 in a view at screen x 100 draws the outline at view x
        // 200.
        canvas.translate(borderBounds.left.toFloat(), borderBounds.top.toFloat())

        //Rotate the canvas.
        if (rotateCenterMode == 1) {
            canvas.rotate(rotateDegree, localRect.left.toFloat(), localRect.top.toFloat())
        } else if (rotateCenterMode == 0) {
            // Center pivot: a 200x100 rect rotates about (100, 50). Any mode other than 0 or 1
            // leaves it unrotated.
            canvas.rotate(
                rotateDegree, ((localRect.left + localRect.width()) / 2.0f),
                ((localRect.top + localRect.height()) / 2.0f)
            )
        }

        canvas.drawRect(localRect, borderPaint)
        if (!resizeSize.isEmpty) {
            resizeHandleRect.setEmpty()
            // Centers the handle on the bottom-right corner: a 40x40 resizeSize on a 200x100 rect
            // gives (180,80) to (220,120), half outside the outline. Because it is drawn before
            // restore, it rotates with the rect.
            resizeHandleRect.set(localRect.right - resizeSize.width() / 2,
                localRect.bottom - resizeSize.height() / 2,
                localRect.right + resizeSize.width() / 2,
                localRect.bottom + resizeSize.height() / 2)
            if (!resizeBitmap.isRecycled) {
                canvas.drawBitmap(resizeBitmap, null, resizeHandleRect, null)
            }
        }
        canvas.restore()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            getLocationOnScreen(screenLocation)
        }
    }

    fun setBorderColor(color: Int) {
        borderPaint.color = color
        invalidate()
    }

    fun setBorderWidth(width: Int) {
        borderPaint.strokeWidth = width.toFloat()
        invalidate()
    }

    /**
     * rect is taken in screen coordinates, the same space as screenLocation.
     */
    fun setRect(rect: Rect) {
        borderBounds.set(rect)
        invalidate()
    }

    fun setRotate(degree: Float) {
        rotateDegree = degree
        invalidate()
    }

    fun setRotateCenter(mode: Int) {
        rotateCenterMode = mode
        invalidate()
    }
}
