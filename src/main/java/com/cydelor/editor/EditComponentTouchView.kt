/*
 * Overlay view that turns touches into pinch-zoom and drag for a group of cell views, writing one
 * shared scale and one shared translation to each cell's front, stroke and mask image views.
 * setComponents must run first: it stores the list, centres every child's pivot, takes the first
 * cell's front image view as the reference target and seeds scale and offsets from it. onTouch
 * passes each event to the ScaleGestureDetector and to handleDrag. Both limit movement so the
 * target keeps about keepDistance pixels inside the parent, and both report the target's on-screen
 * bounds through rectCallback. initialScale, cached in a view tag, sets the scale limits.
 */
package com.cydelor.editor

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.cydelor.fxeditor.R
import com.calnonex.component.base.component.static_edit.CellTypeEnum
import com.calnonex.component.base.component.static_edit.IStaticCellView

class EditComponentTouchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), View.OnTouchListener {

    /**
     * Holds the last processed pointer position; it is refreshed after every move, so each drag
     * delta covers one event only.
     */
    private var touchStartX = 0f // 记录触摸的初始位置
    private var touchStartY = 0f
    /**
     * -1 means no finger is tracked; moves are skipped while findPointerIndex gives -1.
     */
    private var pointerId = -1 // 当前跟踪的手指 ID

    /**
     * currentScale is the last computed, unclamped scale; startScale is the gesture baseline;
     * initialScale only scales the min/max limits in scaleView.
     */
    private var currentScale: Float = 1f
    private var startScale = 1f // 开始的缩放值
    private var initialScale = 1f // 初始的缩放值

    /**
     * Absolute translation written to every component view, seeded from the target's translation
     * in setComponents.
     */
    private var offsetX = 0f
    private var offsetY = 0f

    private val components = ArrayList<IStaticCellView>()

    private var scaleDetector: ScaleGestureDetector? =
        ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
            // Zoom-in adds delta to startScale linearly, zoom-out scales delta by currentScale.
            // Example: startScale 2, currentScale 2, scaleFactor 0.9 gives delta -0.1 and 2 - 0.2
            // = 1.8; scaleFactor 1.1 from startScale 1 gives 1.1.
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val delta = detector.scaleFactor - 1
                currentScale = if (delta >= 0) {
                    startScale + delta
                } else {
                    startScale + delta * currentScale
                }
                components.forEach {
                    it.frontStaticImageView?.let { v ->
                        scaleView(v, currentScale, it.viewType)
                    }
                    it.strokeImageView?.let { v ->
                        scaleView(v, currentScale, it.viewType)
                    }
                    it.maskImageView?.let { v ->
                        scaleView(v, currentScale, it.viewType)
                    }
                }

                // When shrinking, visual bounds come from translation and the centred pivot.
                // Example: width 100, pivotX 50, scale 2, translationX 0 gives left -50, right
                // 150.
                if (currentScale - startScale < 0f) {
                    val width = targetView!!.width * targetView!!.scaleX
                    val height = targetView!!.height * targetView!!.scaleY
                    val left = targetView!!.translationX - targetView!!.pivotX * (targetView!!.scaleX - 1f)
                    val top = targetView!!.translationY - targetView!!.pivotY * (targetView!!.scaleY - 1f)
                    val right = left + width
                    val bottom = top + height
                    var moveX = 0f
                    var moveY = 0f
                    // A correction is only tried when the target overflows exactly one horizontal
                    // side; it pushes the target back until keepDistance of it is visible.
                    if (left < 0f && this@EditComponentTouchView.width - right > 0f || left > 0f && this@EditComponentTouchView.width - right < 0f) {
                        if (right < keepDistance) {
                            moveX = (keepDistance - right).coerceAtLeast(0f)
                        } else if (this@EditComponentTouchView.width - left < keepDistance) {
                            moveX = -(keepDistance - (this@EditComponentTouchView.width - left)).coerceAtLeast(0f)
                        }
                    }
                    if (top < 0f && this@EditComponentTouchView.height - bottom > 0f || top > 0f && this@EditComponentTouchView.height - bottom < 0f) {
                        if (bottom < keepDistance) {
                            moveY = (keepDistance - bottom).coerceAtLeast(0f)
                        } else if (this@EditComponentTouchView.height - top < keepDistance) {
                            moveY = -(keepDistance - (this@EditComponentTouchView.height - top)).coerceAtLeast(0f)
                        }
                    }

                    // Corrections are added to the shared offsets and reapplied to all three image
                    // views of every component.
                    if (moveX != 0f || moveY != 0f) {
                        offsetX += moveX
                        offsetY += moveY
                        components.forEach {
                            it.frontStaticImageView?.let { v ->
                                translateView(v, offsetX, offsetY)
                            }
                            it.strokeImageView?.let { v ->
                                translateView(v, offsetX, offsetY)
                            }
                            it.maskImageView?.let { v ->
                                translateView(v, offsetX, offsetY)
                            }
                        }
                    }
                }

                rectCallback?.invoke(getScreenRect())
                // Returning false keeps the detector from resetting its previous span, so
                // scaleFactor stays relative to the gesture's start, matching the fixed startScale
                // it is added to.
                return false
            }

            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                // The baseline is read from the target's actual, clamped scaleX rather than from
                // currentScale.
                startScale = targetView!!.scaleX
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                // Stores the unclamped result as the next baseline.
                startScale = currentScale
            }
        })

    /**
     * Receives the target's screen rectangle after each scale or drag step.
     */
    var rectCallback: ((Rect) -> Unit)? = null

    /**
     * Top-left comes from getLocationOnScreen; size is layout size times scale, truncated to Int.
     * With no target the result is an empty rect at 0,0.
     */
    private fun getScreenRect(): Rect {
        val result = Rect()
        val location = IntArray(2)
        targetView?.getLocationOnScreen(location)
        val width = targetView?.let { it.width * it.scaleX } ?: 0f
        val height = targetView?.let { it.height * it.scaleY } ?: 0f
        // Kotlin index-set syntax here calls Rect.set(left, top, right, bottom).
        result[location[0], location[1], location[0] + width.toInt()] = location[1] + height.toInt()
        return result
    }

    /**
     * Parent of the target; its width and height bound drags.
     */
    private var parentView: View? = null
    private var targetView: View? = null

    init {
        // 在构造函数中设置触摸监听器
        setOnTouchListener(this)
    }

    /**
     * 设置组件列表
     */
    fun setComponents(list: List<IStaticCellView>) {
        // An empty list returns early and keeps the previous components and target.
        if (list.isEmpty()) {
            return
        }
        this.components.clear()
        this.components.addAll(list)
        list.forEach {
            // Each item must be a ViewGroup or the cast throws; clickable children get their click
            // and touch listeners cleared.
            val viewGroup = it as ViewGroup
            val children = viewGroup.children
            for (child in children) {
                if (child.isClickable) {
                    child.setOnClickListener(null)
                    child.setOnTouchListener(null)
                }
                // 中心点处理
                centerPivot(child)
            }
        }
        // The first cell's front image view is the reference for all bounds; !! throws if it is
        // null. Pivots are centred before translation is read below.
        targetView = components[0].frontStaticImageView!!
        parentView = targetView?.parent as View
        startScale = targetView!!.scaleX
        currentScale = startScale
        // The base scale is stored in the view_scaled_tag tag on the first call, so later calls
        // reuse it instead of recomputing from the current scale.
        initialScale =
            if (targetView!!.getTag(R.id.view_scaled_tag) == null) {
                // 首次处理时，若视图已铺满父视图宽或高，则以当前缩放作为基准
                val scale = if (targetView!!.width * targetView!!.scaleX == parentView!!.width.toFloat() || targetView!!.height * targetView!!.scaleY == parentView!!.height.toFloat()) {
                    currentScale
                } else {
                    1f
                }
                targetView!!.setTag(R.id.view_scaled_tag, scale)
                scale
            } else {
                targetView!!.getTag(R.id.view_scaled_tag) as Float
            }
        // Offsets start from the target's current translation so the first drag continues from
        // where it is.
        offsetX = targetView!!.translationX
        offsetY = targetView!!.translationY
    }

    // 设置是否可以平移缩放
    private var translateEnabled = true
    private var scaleEnabled = true

    /**
     * Read by onTouch on each event; turning it off stops drags without affecting pinch.
     */
    fun setTranslateEnabled(enabled: Boolean) {
        this.translateEnabled = enabled
    }

    fun setScaleEnabled(enabled: Boolean) {
        this.scaleEnabled = enabled
    }

    /**
     * Moves the pivot to the centre and compensates translation so the view stays put on screen.
     * Example: width 100, scale 2, pivot 0 becomes pivot 50 and translationX grows by 50, matching
     * the shift the pivot change causes.
     */
    fun centerPivot(view: View) {
        val width = view.width.toFloat()
        val height = view.height.toFloat()
        val scaledWidth = view.scaleX * width
        val scaledHeight = view.scaleY * height
        val pivotX = view.pivotX
        val pivotY = view.pivotY
        val centerX = width / 2f
        val centerY = height / 2f
        view.pivotX = centerX
        view.pivotY = centerY
        val changeX = view.pivotX - pivotX
        val changeY = view.pivotY - pivotY
        // A pivot already at the centre changes nothing, so repeated calls do not drift.
        if (changeX != 0f || changeY != 0f) {
            if (pivotX != 0f && view.pivotX != 0f && pivotX * 2f != scaledWidth && pivotY * 2f != scaledHeight) {
                view.translationX += (centerX - pivotX) * (view.scaleX - 1f)
                view.translationY += (centerY - pivotY) * (view.scaleY - 1f)
            } else {
                // Adds half the extra scaled size on each axis, the same compensation a pivot at 0
                // needs.
                view.translationX += scaledWidth / 2f - centerX
                view.translationY += scaledHeight / 2f - centerY
            }
        }
    }

    /**
     * Sets translation absolutely, not additively.
     */
    private fun translateView(view: View, offsetX: Float, offsetY: Float) {
        view.translationX = offsetX
        view.translationY = offsetY
    }

    /**
     * Before setComponents the event is not consumed; afterwards every event is.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // 只有当targetView非空时才处理触摸事件
        if (targetView == null) {
            return false
        }
        // Both handlers see the same event; handleDrag itself skips moves while a pinch is in
        // progress.
        if (scaleEnabled) {
            scaleDetector?.onTouchEvent(event)
        }
        if (translateEnabled) {
            handleDrag(event)
        }
        return true
    }

    var keepDistance = 0f

    init {
        // 60dp converted to pixels; it is a public var and can be overwritten.
        keepDistance = 60 * resources.displayMetrics.density // 最小保持60dp显示区域
    }

    private fun handleDrag(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // 触摸点被按下时，记录初始触摸点
                touchStartX = event.x
                touchStartY = event.y
                // Tracks the first finger by id, since indices shift as fingers come and go.
                pointerId = event.getPointerId(0)
            }

            MotionEvent.ACTION_MOVE -> {
                val pointerIndex = event.findPointerIndex(pointerId)
                if (pointerIndex != -1) {
                    val currentX = event.getX(pointerIndex)
                    val currentY = event.getY(pointerIndex)

                    // During a pinch no drag is applied, but the start point is still updated
                    // below, so the view does not jump once the pinch ends.
                    if (scaleDetector != null && !scaleDetector!!.isInProgress) {
                        var deltaX = currentX - touchStartX
                        var deltaY = currentY - touchStartY

                        val width = targetView!!.width * targetView!!.scaleX
                        val height = targetView!!.height * targetView!!.scaleY
                        var left = targetView!!.translationX - targetView!!.pivotX * (targetView!!.scaleX - 1f)
                        var top = targetView!!.translationY - targetView!!.pivotY * (targetView!!.scaleY - 1f)

                        // Leftward moves stop once the right edge is within keepDistance. Example:
                        // keepDistance 120, right 200, deltaX -100 gives right 100, so deltaX
                        // becomes -80.
                        if (deltaX < 0) {
                            // 向左移动
                            val right = left + width
                            if (right <= keepDistance) {
                                deltaX = 0f
                            } else if (right + deltaX < keepDistance) {
                                deltaX = keepDistance - right
                            }
                        } else if (deltaX > 0 && left > 0) {
                            // 向右移动
                            if (parentView!!.width - left <= keepDistance) {
                                deltaX = 0f
                            } else if (parentView!!.width - left - deltaX < keepDistance) {
                                deltaX = parentView!!.width - left - keepDistance
                            }
                        }

                        // Same rule vertically, using the bottom edge and parent height.
                        if (deltaY < 0) {
                            // 向上移动
                            val bottom = top + height
                            if (bottom <= keepDistance) {
                                deltaY = 0f
                            } else if (bottom + deltaY < keepDistance) {
                                deltaY = keepDistance - bottom
                            }
                        } else if (deltaY > 0 && top > 0) {
                            // 向下移动
                            if (parentView!!.height - top <= keepDistance) {
                                deltaY = 0f
                            } else if (parentView!!.height - top - deltaY < keepDistance) {
                                deltaY = parentView!!.height - top - keepDistance
                            }
                        }

                        // The clamped delta accumulates into the shared offsets applied to every
                        // component.
                        offsetX += deltaX
                        offsetY += deltaY

                        // 更新所有组件视图的平移
                        components.forEach {
                            it.frontStaticImageView?.let { v ->
                                translateView(v, offsetX, offsetY)
                            }
                            it.strokeImageView?.let { v ->
                                translateView(v, offsetX, offsetY)
                            }
                            it.maskImageView?.let { v ->
                                translateView(v, offsetX, offsetY)
                            }
                        }

                        rectCallback?.invoke(getScreenRect())
                    }

                    touchStartX = currentX
                    touchStartY = currentY
                }
            }

            // Ends tracking until the next ACTION_DOWN.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                pointerId = -1 // 重置 pointerId
            }

            MotionEvent.ACTION_POINTER_UP -> {
                // If the tracked finger lifts, tracking moves to the other one, index 1 when index
                // 0 lifted, else 0, and the start point resets to avoid a jump.
                val pointerIndex = (event.action and MotionEvent.ACTION_POINTER_INDEX_MASK) shr MotionEvent.ACTION_POINTER_INDEX_SHIFT
                val upPointerId = event.getPointerId(pointerIndex)
                if (upPointerId == pointerId) {
                    val newPointerIndex = if (pointerIndex == 0) 1 else 0
                    touchStartX = event.getX(newPointerIndex)
                    touchStartY = event.getY(newPointerIndex)
                    pointerId = event.getPointerId(newPointerIndex)
                }
            }
        }
    }

    /**
     * Clamps to 0.2–1.5 × initialScale for FLOAT cells and 0.5–4 × initialScale otherwise.
     * Example: initialScale 2, FLOAT, requested 3.5 gives 3. One value is written to both axes.
     */
    private fun scaleView(view: View, scaleFactor: Float, tag: String) {
        val maxScale = if (tag == CellTypeEnum.FLOAT.viewType) 1.5f * initialScale else 4f * initialScale
        val minScale = if (tag == CellTypeEnum.FLOAT.viewType) 0.2f * initialScale else 0.5f * initialScale
        val newScale = scaleFactor.coerceAtMost(maxScale).coerceAtLeast(minScale) // 设置缩放范围
        view.scaleX = newScale
        view.scaleY = newScale
    }
}
