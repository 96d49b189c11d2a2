/*
 * Draws an overlay and turns touches on it into edits of the layer cells below: one-finger drags
 * and pinches move and scale the front and stroke image views of the current cell list, taps
 * select or report layers through LayerTouchCallback, a corner button reports filled cells, and a
 * long press drags a snapshot to swap two layers. dispatchTouchEvent decides for each event
 * whether the long-press drag, the GestureDetector or handleTouch receives it. handleTouch then
 * feeds the ScaleGestureDetector and handleDrag, which share scale, committedScale, translateX/Y
 * and touchHandled. updateViewList must run first to set targetView and parentView, or the move
 * and scale steps are skipped. onLayout must cache the screen location before onDraw converts
 * screen rects.
 */
package com.calnonex.component.melleza.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.component.ILayerCellView
import com.calnonex.component.base.component.static_edit.CellTypeEnum
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.text.IDynamicTextView
import com.calnonex.component.melleza.DrawableIds
import com.calnonex.component.melleza.ViewTagIds
import com.calnonex.component.melleza.extension.toRect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import bitmaputil.SizedBitmapLoader
import kotlin.math.sqrt

/**
 * One instance serves many layers: updateViewList swaps the edited cell list, and reset drops the
 * current one, while gesture state lives in the fields below.
 */
@Suppress("unused")
class EditTouchView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
    View(context, attrs, defStyleAttr) {
    /**
     * Built in init; its listener reads targetView and writes scale, committedScale and
     * translateX/Y.
     */
    private val scaleDetector: ScaleGestureDetector
    /**
     * Set by onScaleBegin and onScale so that handleTouch stops calling handleDrag once a pinch
     * starts; dispatchTouchEvent clears it on ACTION_UP, so dragging stays off for the rest of
     * that gesture.
     */
    private var touchHandled = false
    /**
     * 60 dp converted to pixels, for example 180 px at density 3; drags and shrinking pinches keep
     * at least this much of the target between its edge and the border.
     */
    var keepDistance = 60 * resources.displayMetrics.density // 可配置的边界保留距离

    /**
     * Supplies findLayerAt hit testing and receives tap, select, swap and filled-cell events.
     */
    var mTouchCallback: LayerTouchCallback? = null
    /**
     * Called only in floatMode, after each pinch step and each drag step, with getScreenRect of
     * the target.
     */
    var rectCallback: ((rect: Rect) -> Unit)? = null

    /**
     * Id of the list now in cellViews; it is empty before the first updateViewList and after
     * reset.
     */
    private var layerId: String = ""

    //单层原始View
    private var selectedCellView: StaticModelCellView? = null

    //多个子view，但是由一个大的layer组成
    private val cellViews = mutableListOf<IStaticCellView>()

    //存放上次的子view信息，用于还原和缓存切换
    private val layerCellMap = mutableMapOf<String, MutableList<IStaticCellView>>()

    /**
     * Keyed by layer id; holds the translation and scale a layer had when updateViewList first
     * switched away from it, written once per id until reset clears it.
     */
    private val layerStateMap = mutableMapOf<String, CellTransformState>()

    /**
     * Ids of layers that were switched away from, with no duplicates; restoreInitialTransforms
     * walks them to restore each cached list.
     */
    private val layerIds = mutableListOf<String>()

    //父布局
    private var parentView: View? = null
    //操作单个子图层
    private var targetView: View? = null

    /**
     * Pointer whose movement drives handleDrag; on ACTION_POINTER_UP it moves to the remaining
     * finger so the drag does not jump.
     */
    private var activePointerId = MotionEvent.INVALID_POINTER_ID

    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * Running translation given to every front and stroke view; pinch boundary corrections also
     * add to it.
     */
    private var translateX = 0f
    private var translateY = 0f
    /**
     * Live pinch value before clamping; setViewScale clamps only what the views receive.
     */
    private var scale = 1f
    /**
     * Base of the current pinch; onScaleBegin takes it from the target's scaleX and onScaleEnd
     * sets it to scale.
     */
    private var committedScale = 1f
    /**
     * Reference for the 0.5x to 4x clamp; init sets it to 1 and updateViewList replaces it with
     * the value from the view tag.
     */
    private var baseScale = 0f
    /**
     * Taken from the first front view in updateViewList. Translation and pivot are read before
     * normalizePivot moves the pivot, so restoreInitialTransforms puts them back as a matching
     * pair.
     */
    private var initialScale = 0f
    private var initialTranslateX = 0f
    private var initialTranslateY = 0f
    private var initialPivotX = 0f
    private var initialPivotY = 0f

    /**
     * Becomes true once handleTouch gets past the target check; only reset clears it.
     */
    private var mTouchActive = false

    private var translateEnabled = true
    private var scaleEnabled = true

    /**
     * Rect of the static cell under a long press or under the dragging finger, treated as screen
     * coordinates and drawn as the highlight while dragging.
     */
    private var selectedRect: Rect? = Rect()
    /**
     * Treated as screen coordinates; onDraw shifts it by locationOnScreen to place the delete
     * button and the tap bounds.
     */
    private var layerRect: Rect = Rect()
    /**
     * Shared local rect: it sizes the delete button area and then the highlight frame.
     */
    private val layerBounds = RectF()
    /**
     * Layer size at the origin; the tap tests map it through layerMatrix into view coordinates.
     */
    private val boundsRect = RectF()
    private val locationOnScreen = IntArray(2)

    /**
     * Gate for the long-press drag, checked in onLongPress.
     */
    private var supportedSwap = false

    private val strokePaint = Paint()
    /**
     * The setter keeps strokePaint in step, so a change shows at the next highlight draw.
     */
    var swapRectColor: Int = Color.RED
        set(value) {
            field = value
            strokePaint.color = value
        }

    private val delRect = RectF()  // 删除按钮绘制区域
    /**
     * Only drawDelButton writes it, so isFilledCellTapped tests against the button as it was last
     * drawn.
     */
    private val delHitRect = RectF() // 命中检测区域（扩大点击区域）
    /**
     * Assigned by loadDelBitmap from the coroutine started in init; its width sets the side of the
     * square button.
     */
    private lateinit var delBitmap: Bitmap //删除按钮
    /**
     * Gate both for drawing the button and for isFilledCellTapped.
     */
    private var delEnabled = false

    private val touchDownPoint = PointF() // 记录按下坐标
    private var touchDownTime = 0L    // 记录按下时间

    /**
     * Set by updateViewList. In this mode taps report the current layerId, long press and the tap
     * checks in handleTouch are skipped, and move and scale run whether or not the cell is filled.
     */
    private var floatMode = false

    /**
     * initGestures must run here because dispatchTouchEvent and onDraw use gestureDetector and
     * dragBmpPaint, which it creates.
     */
    init {
        scaleDetector =
            ScaleGestureDetector(context,
                object : ScaleGestureDetector.OnScaleGestureListener {

                     // Returns false so the detector keeps accumulating: scaleFactor stays
                     // relative to the span at the start, which is why scale is rebuilt from
                     // committedScale on each call instead of multiplied.
                     override fun onScale(detector: ScaleGestureDetector): Boolean {
                         if (targetView == null) return false

                         touchHandled = true
                         // Don't let the object get too small or too large.
                         val delta = detector.scaleFactor - 1
                         // Growth adds delta directly, while shrinking scales delta by the
                         // previous scale. For example, with committedScale 2 and previous scale
                         // 2, factor 0.8 gives 2 + (-0.2 × 2) = 1.6, and factor 1.5 gives 2.5.
                         scale = committedScale + if ((delta >= 0f)) (delta) else delta * scale

                         // The target is cellViews[0]'s front view, so the bounds check below sees
                         // the clamped scale just applied.
                         for (cellView in cellViews) {
                             cellView.frontStaticImageView?.let { setViewScale(it, scale) }
                             cellView.strokeImageView?.let { setViewScale(it, scale) }
                         }

                         //仅在缩小时限制
                         if (scale - committedScale < 0f) {

                             val originalWidth = targetView!!.width.toFloat()
                             val originalHeight = targetView!!.height.toFloat()
                             val currentWidthN = originalWidth * targetView!!.scaleX
                             val currentHeightN = originalHeight * targetView!!.scaleY

                             // 计算当前实际位置
                             val currentLeft =
                                 targetView!!.translationX - (targetView!!.pivotX * (targetView!!.scaleX - 1))
                             // Drawn edge = translation - pivot × (scale - 1), measured from the
                             // layout position; for example, pivot 100, scale 1.5 and translation
                             // 0 put the top at -50.
                             val currentTop =
                                 targetView!!.translationY - (targetView!!.pivotY * (targetView!!.scaleY - 1))
                             val currentRight = currentLeft + currentWidthN
                             val currentBottom = currentTop + currentHeightN

                             var dx = 0f
                             var dy = 0f

                             // 水平方向边界检查
                             if ((currentLeft < 0f && width - currentRight > 0f) ||
                                 (currentLeft > 0f && width - currentRight < 0f)
                             ) {
                                  // Runs only when exactly one horizontal edge lies outside this
                                  // view's width. It pushes the target right until its right edge
                                  // is keepDistance from the left border, or left until its left
                                  // edge is keepDistance from the right border; for example,
                                  // keepDistance 120 and currentRight 80 give dx 40.
                                  if (currentRight < keepDistance) {
                                     dx = (keepDistance - currentRight).coerceAtLeast(0f)
                                 } else if (width - currentLeft < keepDistance) {
                                     dx =
                                         -((keepDistance - (width - currentLeft)).coerceAtLeast(
                                             0f))
                                 }
                             }

                             // 垂直方向边界检查
                             if ((currentTop < 0f && height - currentBottom > 0f) ||
                                 (currentTop > 0f && height - currentBottom < 0f)
                             ) {
                                  // Same rule on the vertical axis, against this view's height.
                                  if (currentBottom < keepDistance) {
                                     dy = (keepDistance - currentBottom).coerceAtLeast(0f)
                                 } else if (height - currentTop < keepDistance) {
                                     dy =
                                         -((keepDistance - (height - currentTop)).coerceAtLeast(
                                             0f))
                                 }
                             }

                             // 应用位置调整
                             if (dx != 0f || dy != 0f) {
                                 // Corrections accumulate into translateX/Y, so the next drag
                                 // continues from the corrected spot.
                                 translateX += dx
                                 translateY += dy

                                 for (cellView in cellViews) {
                                     cellView.frontStaticImageView?.let {
                                         setViewTranslation(
                                             it,
                                             translateX,
                                             translateY
                                         )
                                     }
                                     cellView.strokeImageView?.let {
                                         setViewTranslation(
                                             it,
                                             translateX,
                                             translateY
                                         )
                                     }
                                 }
                             }
                         }

                         // Reports the target's new screen rect so a floating caller can follow
                         // it.
                         if (floatMode)
                            rectCallback?.invoke(getScreenRect())
                        return false
                    }

                    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                        Logger2.d("EditTouchXX", "onScaleBegin")
                        // Starts from the view's actual, clamped scale, so a pinch that ended
                        // beyond a limit resumes from that limit.
                        committedScale = targetView?.scaleX ?: 1f
                        touchHandled = true
                        return true
                    }

                    override fun onScaleEnd(detector: ScaleGestureDetector) {
                        Logger2.d("EditTouchXX", "onScaleEnd")
                        // This value is replaced again at the next onScaleBegin.
                        committedScale = scale
                    }
                })

        // Queued on the main dispatcher, so delBitmap is assigned after construction finishes.
        CoroutineScope(Dispatchers.Main).launch {
            loadDelBitmap()
        }

        initGestures()
        strokePaint.apply {
            color = swapRectColor
            flags = Paint.ANTI_ALIAS_FLAG
            style = Paint.Style.STROKE
            strokeWidth = 5f
        }

        // Stays 1 until updateViewList reads the tag of a target.
        baseScale = 1.0f

    }

    private var longPressActive = false   // 是否检测到长按
    private var isDraggingLayer = false   // 是否正在拖动图层
    /**
     * Set only when the long-pressed cell is the selected, filled cell.
     */
    private var dragLayerCell: IStaticCellView? = null
    /**
     * Snapshot taken on long press; it is recycled on the ACTION_UP that ends a drag and on
     * ACTION_CANCEL.
     */
    private var dragBitmap: Bitmap? = null
    private lateinit var dragBmpPaint: Paint
    /**
     * Sums the finger movement since the drag started; startDragLayer replaces it for each new
     * drag.
     */
    private var dragMatrix = Matrix()
    private val dragLastPoint = PointF()
    /**
     * Last static cell found under the finger during a drag; it becomes the swap partner.
     */
    private var mTargetLayerCell: IStaticCellView? = null
    /**
     * Unfilled cell picked by a single tap; it is cleared on the next ACTION_UP before the gesture
     * detector sees it, and on ACTION_CANCEL.
     */
    private var mTapUpLayerCell : IStaticCellView? = null
    /**
     * Starting rect of the dragged layer, in the same screen space as selectedRect.
     */
    private val dragStartRect = Rect()

    private val dragDrawMatrix = Matrix()
    /**
     * Decides whether an ACTION_UP is a short tap on the layer area for an unfilled selection. It
     * returns false in floatMode, with no selection, or when the single selection present is
     * filled; when both selectedCellView and mTapUpLayerCell are set, it makes no filled check.
     */
    private fun isDelButtonTapped(event: MotionEvent): Boolean {
        if (floatMode) return false

        if (selectedCellView == null && mTapUpLayerCell == null) {
            Logger2.d("edit_param", "No hit layer,can not add bmp")
            return false
        } else {
            if (selectedCellView == null && mTapUpLayerCell != null) {
                if (mTapUpLayerCell!!.isViewFilled) {
                    Logger2.d("edit_param", "mTapUpLayer filled,does not need to add bmp")
                    return false
                }
            } else if (selectedCellView != null && mTapUpLayerCell == null) {
                if (selectedCellView!!.isViewFilled) {
                    Logger2.d("edit_param", "selectedCellView filled,does not need to add bmp")
                    return false
                }
            }
        }

        if (event.action == MotionEvent.ACTION_UP) {
            // 判断条件：按下和抬起同时在hitRect内，时间和移动小于阈值
            val pressDuration = System.currentTimeMillis() - touchDownTime
            val moveX = event.x - touchDownPoint.x
            val moveY = event.y - touchDownPoint.y
            val moveDistance = sqrt(moveX * moveX + moveY * moveY)

            val boundsTmpRect = RectF()
            // layerMatrix is the one left by the last onDraw.
            layerMatrix.mapRect(boundsTmpRect, boundsRect)

            // A tap needs a press of at most 20 000 ms, movement of at most 50 px, and both the
            // down and up points inside the mapped bounds. For example, view at screen (0,100) and
            // layer at (50,300) with size 200 give bounds (50,200)-(250,400).
            return pressDuration <= 20 * 1000 &&
                    moveDistance <= 50f &&
                    boundsTmpRect.contains(touchDownPoint.x, touchDownPoint.y) &&
                    boundsTmpRect.contains(event.x, event.y)
        }
        return false
    }
    /**
     * Same tap test, but against the enlarged delete hit area, and only for a filled selection
     * with the button enabled.
     */
    private fun isFilledCellTapped(event: MotionEvent): Boolean {
        if (selectedCellView == null || !selectedCellView!!.isViewFilled || !delEnabled) return false
        if (event.action == MotionEvent.ACTION_UP) {
            val pressDuration = System.currentTimeMillis() - touchDownTime
            val moveX = event.x - touchDownPoint.x
            val moveY = event.y - touchDownPoint.y
            val moveDistance = sqrt(moveX * moveX + moveY * moveY)
            val boundsTmpRect = RectF()
            layerMatrix.mapRect(boundsTmpRect, delHitRect)
            // 按下和抬起均需在hitRect内
            return pressDuration <= 20 * 1000 &&
                    moveDistance <= 50f &&
                    boundsTmpRect.contains(touchDownPoint.x, touchDownPoint.y) &&
                    boundsTmpRect.contains(event.x, event.y)
        }
        return false
    }

    /**
     * With no selectedCellView the button is drawn anyway; with one, it is drawn only when the
     * cell is filled and of FRONT type. The button is a square of delBitmap.width pixels in the
     * top-right corner of layerBounds.
     */
    private fun drawDelButton(canvas: Canvas) {
        if (selectedCellView != null) {
            if (!selectedCellView!!.isViewFilled) return
            if (selectedCellView!!.viewType !=CellTypeEnum.FRONT.viewType) return
        }
        delRect.set(
            layerBounds.right - delBitmap.width,
            layerBounds.top,
            layerBounds.right,
            layerBounds.top + delBitmap.width
        )

        // 更新命中检测区域（扩大点击区域）
        delHitRect.setEmpty()
        // For example, a 48 px bitmap on a 200 px layer gives delRect (152,0)-(200,48) and a hit
        // area of (132,-20)-(220,68), before layerMatrix shifts both.
        delHitRect.set(
            delRect.left - 20f,  // 左右各扩展20f像素
            delRect.top - 20f,   // 上下各扩展20f像素
            delRect.right + 20f,
            delRect.bottom + 20f
        )

        canvas.drawBitmap(delBitmap, null, delRect, null)
    }

    /**
     * Reports only when both the dragged cell and the target cell exist and their ids differ.
     */
    private fun notifyLayerSwap() {
        val selectId = dragLayerCell?.layerId ?: return

        val targetId = mTargetLayerCell?.layerId ?: return

        if (selectId == targetId) return

        mTouchCallback?.onLayerSwapped(selectId, targetId)
    }

    /**
     * Starts a drag only when the layer under the finger is the current selectedCellView and is
     * filled; otherwise isDraggingLayer stays false and the long press only highlights.
     */
    private fun startDragLayer(event: MotionEvent) {
        val hitLayer = mTouchCallback?.findLayerAt(event)

        if (hitLayer == selectedCellView) {
            if (hitLayer is IStaticCellView) {
                dragLayerCell = hitLayer
                if (!dragLayerCell!!.isViewFilled) {
                    dragLayerCell = null
                }

                isDraggingLayer = dragLayerCell != null
                Logger2.d("edit_param", "isDragLayer = $isDraggingLayer")

                if (isDraggingLayer == true) {
                    // The snapshot starts at this rect; onDraw then adds dragMatrix.
                    val screenRect = dragLayerCell!!.toRect()
                    dragStartRect.set(screenRect)// 获取图层初始位置
                    dragMatrix = Matrix() // 重置变换矩阵
                }
            }
        }
    }


    private lateinit var mSimpleOnGestureListener: GestureDetector.SimpleOnGestureListener
    private lateinit var gestureDetector: GestureDetector

    private fun initGestures() {
        mSimpleOnGestureListener = object: GestureDetector.SimpleOnGestureListener() {
            // Returns the default false, so ACTION_DOWN still reaches handleTouch through
            // dispatchTouchEvent.
            override fun onDown(e: MotionEvent): Boolean {
                Logger2.d("EditTouchXX", "onDown")
                Logger2.d("edit_param", "mSimpleOnGestureListener onDown")
                //onDown在onTouch前执行
                return super.onDown(e)
            }

            // Fires while the finger is held. From then on dispatchTouchEvent consumes events
            // early, until ACTION_DOWN, ACTION_CANCEL or the ACTION_UP that ends a drag clears
            // longPressActive.
            override fun onLongPress(e: MotionEvent) {
                Logger2.d("EditTouchXX", "onLongPress")

                if (floatMode) {
                    super.onLongPress(e)
                    return
                }

                super.onLongPress(e)
                if (!isSupportedSwap()) return
                longPressActive = true
                startDragLayer(e)

                // Runs after startDragLayer, so a snapshot exists only for a real drag.
                refreshDragBitmap()

                // The highlight rect follows the pressed static cell even when no drag starts, but
                // onDraw draws it only while dragging.
                val pressedLayer = mTouchCallback?.findLayerAt(e)

                if (pressedLayer is IStaticCellView) {
                    selectedRect = pressedLayer.toRect()
                    postInvalidate()
                }
                Logger2.d("edit_param", "mSimpleOnGestureListener onLongPress")
            }

            override fun onShowPress(e: MotionEvent) {
                Logger2.d("EditTouchXX", "onShowPress")
                super.onShowPress(e)
                Logger2.d("edit_param", "mSimpleOnGestureListener onShowPress")
            }

            // Outside floatMode its result routes the ACTION_UP: true sends it to
            // super.dispatchTouchEvent and skips handleTouch, while false lets handleTouch run its
            // delete and select checks.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                Logger2.d("EditTouchXX", "onSingleTapUp")
                Logger2.d("edit_param", "mSimpleOnGestureListener onSingleTapUp")

                if (floatMode) {
                    mTouchCallback?.onLayerTapped(layerId)
                    return super.onSingleTapUp(e)
                }

                val tapedLayer = mTouchCallback?.findLayerAt(e)


                if (tapedLayer != null) {
                    if (tapedLayer is IStaticCellView) {
                        // Only cells other than the current layer are handled; tapping the current
                        // layer falls through to the default false.
                        if (tapedLayer.layerId != layerId) {

                            // Returning false hands this ACTION_UP to handleTouch, which reports
                            // the delete button through onFilledCellUp.
                            if (isFilledCellTapped(e)) {
                                return false
                            }

                            // A filled cell is reported as tapped; an unfilled one becomes
                            // mTapUpLayerCell and is reported as selected, unless a long press is
                            // active.
                            if (tapedLayer.isViewFilled) {
                                mTouchCallback?.onLayerTapped(tapedLayer.layerId)
                                return true
                            } else {
                                if (!longPressActive) {
                                    mTapUpLayerCell = tapedLayer
                                    mTapUpLayerCell?.let {
                                        mTouchCallback?.onLayerSelected(it.layerId)
                                    }
                                    return true
                                }
                            }
                        }
                    } else if (tapedLayer is IDynamicTextView) {
                        mTouchCallback?.onLayerTapped(tapedLayer.layerId)
                        return true
                    }
                }
                return super.onSingleTapUp(e)
            }
        }

        gestureDetector = GestureDetector(context, mSimpleOnGestureListener)

        // The alpha 0xCC of this color also applies to bitmaps drawn with the paint, so the
        // snapshot shows at about 80% opacity.
        dragBmpPaint = Paint().apply {
            color = 0xCC000000.toInt()
            style = Paint.Style.FILL
            isAntiAlias = true
        }
    }
    /**
     * inSampleSize 2 decodes the image at half its width and height.
     */
    private fun loadDelBitmap() {
        val options = BitmapFactory.Options().apply {
            inSampleSize = 2
        }
        delBitmap = BitmapFactory.decodeResource(context.resources, DrawableIds.btnCancel, options)
    }

    /**
     * True only with the button enabled and a filled selectedCellView; onDraw uses it to decide
     * whether to draw the button.
     */
    private fun hasFilledSelection(): Boolean {
        if (delEnabled) {
            return selectedCellView?.isViewFilled == true
        }
        return false
    }

    private fun setViewTranslation(view: View, x: Float, y: Float) {
        view.translationX = x
        view.translationY = y
    }

    /**
     * On a single-pointer ACTION_UP it first checks the delete button, then the select tap.
     * Afterwards, with a target present, it feeds the scale detector and the drag, and it consumes
     * the event.
     */
    private fun handleTouch(motionEvent: MotionEvent): Boolean {
        Logger2.d("edit_param", "onTouch event = ${motionEvent.action}")
        val pointerCount = motionEvent.pointerCount

        //```````````删除按钮点击事件
        if (pointerCount == 1) {

            // ``````````记录key的touchdown元素
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                // Down time and point feed the tap tests on the matching ACTION_UP.
                touchDownTime = System.currentTimeMillis()
                touchDownPoint.apply {
                    x = motionEvent.x
                    y = motionEvent.y
                }
            }

            if (motionEvent.action == MotionEvent.ACTION_UP) {
                // In floatMode this ACTION_UP lets the next gesture drag again.
                if(floatMode) touchHandled = false
                //``````判断是否点击删除缓存
                if (isFilledCellTapped(motionEvent)) {
                    selectedCellView?.let { mTouchCallback?.onFilledCellUp(it.layerId) }
                    postInvalidate()
                    return true
                }
                //``````判断点击方式，将选中元素传入

                val handleUpEventClick = isDelButtonTapped(motionEvent)
                // Reports selectedCellView first, otherwise mTapUpLayerCell.
                if (handleUpEventClick && !floatMode) {
                    if (selectedCellView != null) {
                        mTouchCallback?.onLayerSelected(selectedCellView?.layerId ?: "")
                    } else if (mTapUpLayerCell != null) {
                        mTouchCallback?.onLayerSelected(mTapUpLayerCell?.layerId ?: "")
                    }
                    return true
                }
            }
        }
        // Without a target from updateViewList, nothing moves or scales and the event is reported
        // as not consumed.
        if (targetView == null) return false

        mTouchActive = true

        // Expects updateViewList to have set selectedCellView along with targetView; editing runs
        // only for filled cells, or for any cell in floatMode.
        if (selectedCellView!!.isViewFilled || floatMode) {
            if (scaleEnabled) {
                // The scale detector sees each event first so it can set touchHandled before
                // handleDrag would move the target.
                scaleDetector.onTouchEvent(motionEvent)
            }

            if (translateEnabled) {
                if (!touchHandled) {
                    handleDrag(motionEvent)
                }
            }
        }

        // Consumed even when editing is skipped for an unfilled cell.
        return true
    }

    private fun setViewPivot(view: View, x: Float, y: Float) {
        view.pivotX = x
        view.pivotY = y
    }

    private fun handleDrag(motionEvent: MotionEvent) {
        if (targetView == null || parentView == null) return

        when (motionEvent.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchX = motionEvent.x
                lastTouchY = motionEvent.y
                // Tracking begins with the first finger.
                activePointerId = motionEvent.getPointerId(0)
            }

            MotionEvent.ACTION_MOVE -> {
                val pointerIndex = motionEvent.findPointerIndex(activePointerId)
                // If the tracked finger is no longer in the event, the move is skipped.
                if (pointerIndex == -1) return


                val x = motionEvent.getX(pointerIndex)
                val y = motionEvent.getY(pointerIndex)
                // During a pinch only the last touch point updates, so the first move after the
                // pinch does not jump.
                if (!scaleDetector.isInProgress) {
                    val originalWidth = targetView!!.width.toFloat()
                    val originalHeight = targetView!!.height.toFloat()

                    // 计算当前缩放后的尺寸
                    val currentWidth = originalWidth * targetView!!.scaleX
                    val currentHeight = originalHeight * targetView!!.scaleY

                    // 计算手势位移
                    var dx = x - lastTouchX
                    var dy = y - lastTouchY

                    val distance = keepDistance

                    // 获取当前实际位置（需考虑pivot影响）
                    val currentLeft =
                        targetView!!.translationX - (targetView!!.pivotX * (targetView!!.scaleX - 1))
                    val currentTop =
                        targetView!!.translationY - (targetView!!.pivotY * (targetView!!.scaleY - 1))
                    val currentRight = currentLeft + currentWidth
                    val currentBottom = currentTop + currentHeight

                    // 水平方向保持距离约束
                    if (dx < 0) { // 向左拖动（减小translationX）
                        // 当前元素右边缘距离父布局左边缘的距离
                        val distanceToLeft = currentRight
                        // For example, with keepDistance 120, currentRight 200 and dx -100: 200 -
                        // 100 < 120, so dx becomes -80 and the right edge stops at 120.
                        if (distanceToLeft <= distance) {
                            dx = 0f // 已经小于等于保留距离，禁止继续往左拖动
                        } else if (distanceToLeft + dx < distance) {
                            // 拖动后会小于保留距离，需要限制拖动距离
                            dx = distance - distanceToLeft
                        }
                    } else if (dx > 0 && currentLeft > 0) { // 向右拖动（增大translationX）
                        // 当前元素左边缘距离父布局右边缘的距离
                        val distanceToRight = parentView!!.width - currentLeft
                        // Reached only when currentLeft > 0; while the left edge is at or left of
                        // 0, moving right has no limit.
                        if (distanceToRight <= distance) {
                            dx = 0f // 已经小于等于保留距离，禁止继续往右拖动
                        } else if (distanceToRight - dx < distance) {
                            // 拖动后会小于保留距离，需要限制拖动距离
                            dx = parentView!!.width - currentLeft - distance
                        }
                    }

                    // 垂直方向保持距离约束
                    if (dy < 0) { // 向上拖动（减小translationY）
                        // 当前元素下边缘距离父布局上边缘的距离
                        val distanceToTop = currentBottom
                        if (distanceToTop <= distance) {
                            dy = 0f // 已经小于等于保留距离，禁止继续往上拖动
                        } else if (distanceToTop + dy < distance) {
                            // 拖动后会小于保留距离，需要限制拖动距离
                            dy = distance - distanceToTop
                        }
                    } else if (dy > 0 && currentTop > 0) { // 向下拖动（增大translationY）
                        // 当前元素上边缘距离父布局下边缘的距离
                        val distanceToBottom = parentView!!.height - currentTop
                        // Same as the horizontal rule; downward limits apply only while currentTop
                        // > 0.
                        if (distanceToBottom <= distance) {
                            dy = 0f // 已经小于等于保留距离，禁止继续往下拖动
                        } else if (distanceToBottom - dy < distance) {
                            // 拖动后会小于保留距离，需要限制拖动距离
                            dy = parentView!!.height - currentTop - distance
                        }
                    }

                    // Limits here use parentView's size, while onScale uses this view's size.
                    translateX += dx
                    translateY += dy


                    for (cellView in cellViews) {
                        cellView.frontStaticImageView?.let { setViewTranslation(it, translateX, translateY) }
                        cellView.strokeImageView?.let { setViewTranslation(it, translateX, translateY) }
                    }

                        if(floatMode) rectCallback?.invoke(getScreenRect())
                }
                // Updated on every move, even during a pinch, so the next move measures from here.
                lastTouchX = x
                lastTouchY = y
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Gesture end clears pointer tracking.
                touchHandled = false
                activePointerId = MotionEvent.INVALID_POINTER_ID
            }

            MotionEvent.ACTION_POINTER_UP -> {
                // Index of the finger that lifted, read from the action bits.
                val pointerIndex =
                    (motionEvent.action and MotionEvent.ACTION_POINTER_INDEX_MASK) shr MotionEvent.ACTION_POINTER_INDEX_SHIFT

                val pointerId = motionEvent.getPointerId(pointerIndex)
                if (pointerId == activePointerId) {
                    // Hands tracking to the other of the first two pointers; a third finger is
                    // never chosen.
                    val newPointerIndex = if (pointerIndex == 0) 1 else 0
                    lastTouchX = motionEvent.getX(newPointerIndex)
                    lastTouchY = motionEvent.getY(newPointerIndex)
                    activePointerId = motionEvent.getPointerId(newPointerIndex)
                }
            }
        }
    }

    /**
     * For example, baseScale 1 allows 0.5 to 4, so a requested 5 becomes 4 and 0.3 becomes 0.5.
     */
    private fun setViewScale(view: View, scale: Float) {
        // 允许的最大放大倍数为4倍
        val maxScale = baseScale * 4.0f

        // 允许的最小缩小倍数为0.5倍
        val minScale = baseScale * 0.5f

        // 确保scale在允许的范围内
        val finalScale = scale.coerceAtMost(maxScale).coerceAtLeast(minScale)

        view.scaleX = finalScale
        view.scaleY = finalScale
    }

    /**
     * Recycles any old snapshot before capturing the dragged cell, which it casts to
     * StaticModelCellView.
     */
    private fun refreshDragBitmap() {
        if (isDraggingLayer) {
            dragLayerCell?.let { layer ->
                SizedBitmapLoader.recycle(dragBitmap)
                dragBitmap = null
                layer as StaticModelCellView

                if (layer.isViewFilled) dragBitmap = SizedBitmapLoader.captureView(layer)
            }
        }
    }

    /**
     * Top-left from getLocationOnScreen and size from width and height times scale, truncated to
     * whole pixels; with no target the result is an empty rect at (0,0).
     */
    private fun getScreenRect() : Rect{
        val rect = Rect()
        val location = IntArray(2)
        // 步骤1:获取view左上角的屏幕坐标
        targetView?.getLocationOnScreen(location)

        // 步骤2:获取当前view缩放后的宽高（无view时为0）
        val currentScaleX = targetView?.let { it.width * it.scaleX } ?: 0f
        val currentScaleY = targetView?.let { it.scaleY * it.height} ?: 0f

        // 步骤3:根据view的左上角坐标，宽度的缩放尺寸和高度的缩放尺寸，生成rect
        rect.apply {
            left = location[0]
            top = location[1]
            right = location[0] + currentScaleX.toInt()
            bottom = location[1] + currentScaleY.toInt()
        }

        return rect
    }

    /**
     * Drops the current layer, the id list and the stored states, and leaves floatMode;
     * layerCellMap and selectedCellView are not touched.
     */
    fun reset() {
        SizedBitmapLoader.recycle(dragBitmap)
        cellViews.clear()
        layerIds.clear()
        layerStateMap.clear()
        targetView = null
        parentView = null
        mTouchActive = false
        layerId = ""
        floatMode = false
    }

    fun isTouchActive(): Boolean {
        return mTouchActive
    }

    fun isSupportedSwap(): Boolean {
        return supportedSwap
    }

    /**
     * Moves the pivot to the centre and adjusts translation so the view stays where it was drawn.
     * With pivot p and scale s the drawn left is translationX + p(1 - s), so moving the pivot by d
     * needs translationX += d(s - 1); for example, width 100, scale 2 and old pivot 0 give pivot
     * 50 and translationX + 50.
     */
    fun normalizePivot(view: View) {
           // 保存原始属性
           val w = view.width
           val h = view.height
           val sW = w * view.scaleX
           val sH = h * view.scaleY
           val oldPx = view.pivotX
           val oldPy = view.pivotY

           // 设置新pivot
           view.pivotX = w / 2f
           view.pivotY = h / 2f

           // 计算需要补偿的translate值
           val dx = view.pivotX - oldPx
           val dy = view.pivotY - oldPy
           // A pivot that is already centred changes nothing.
           if (dx != 0f || dy != 0f) {
               // This branch adds (sW - w)/2 and (sH - h)/2, which matches the general formula on
               // an axis whose old pivot is 0.
               if((oldPx == 0f || view.pivotX == 0f) || oldPx * 2f == sW || oldPy * 2f == sH){
                   view.translationX += (sW / 2f) - w / 2f
                   view.translationY += (sH / 2f) - h / 2f
               } else {
                   view.translationX += (w / 2f - oldPx) * (view.scaleX - 1f)
                   view.translationY += (h / 2f - oldPy) * (view.scaleY - 1f)
               }
           }
       }


   /**
    * Switches editing to a new cell list: it caches the outgoing list and its starting state under
    * the old id, then captures the new list's starting transform, centres pivots and derives
    * baseScale. The first entry must be a StaticModelCellView and a ViewGroup, and its front image
    * becomes the target.
    */
   fun updateViewList(updateLayerId: String, viewList: List<IStaticCellView>, isFloat: Boolean) {

        Logger2.d("EditTouchXX", "updateViewList = $updateLayerId isFloat = $isFloat")

        lastTouchX = 0f
        lastTouchY = 0f
        floatMode = isFloat

        if (viewList.isNotEmpty())
            // selectedCellView and floatMode change even when the early return below follows.
            selectedCellView = viewList[0] as StaticModelCellView


        if (viewList.isEmpty() || viewList[0]?.frontStaticImageView == null) return

        if (layerId.isNotEmpty()) {
            if(!layerIds.contains(layerId)) layerIds.add(layerId)

            if (cellViews.isNotEmpty()) {
                // The outgoing cells are copied into the map entry, so clearing cellViews below
                // leaves the cache intact.
                val existingList = layerCellMap.getOrPut(layerId) { mutableListOf() }
                existingList.clear()     // 清除旧cell
                existingList.addAll(cellViews)

                // Only the first snapshot per id is kept; switching away from the same layer again
                // does not overwrite it.
                if (layerStateMap[layerId] == null) layerStateMap[layerId] =
                        CellTransformState(initialTranslateX, initialTranslateY, initialScale)
            }
        }

        layerId = updateLayerId

        cellViews.clear()
        cellViews.addAll(viewList)

        val firstStrokeImage = cellViews[0].frontStaticImageView!!


        // 保存初始变换值
        initialTranslateX = firstStrokeImage.translationX
        initialTranslateY = firstStrokeImage.translationY
        initialPivotX = firstStrokeImage.pivotX
        initialPivotY = firstStrokeImage.pivotY

        for (staticCellView in viewList) {
            val cellview = staticCellView as ViewGroup
            for (view in cellview.children) {
                // Clickable children lose their click and touch listeners, so they no longer react
                // to touches themselves.
                if (view.isClickable) {
                    view.setOnClickListener(null)
                    view.setOnTouchListener(null)
                }

                // Centres the pivot of every child, the target included, before scale and
                // translation are read below.
                normalizePivot(view)
            }
        }

        // The target's parent supplies the bounds for drag limits; the cast fails if that parent
        // is not a View.
        parentView = firstStrokeImage.parent as View
        targetView = firstStrokeImage

        // 保存初始缩放状态
        scale = firstStrokeImage.scaleX
        // normalizePivot changes only pivot and translation, so this scale is the one the view had
        // on entry.
        committedScale = scale

        // 记录初始缩放
        val key = ViewTagIds.scaleTag
        // Stored as a tag on the target so later calls for the same view reuse the first value. It
        // is 1 when neither the scaled width nor the scaled height equals the parent's size,
        // otherwise the current scale; for example, a view scaled to the parent's width keeps its
        // current scale as the base.
        baseScale = if (firstStrokeImage.getTag(key) === null) {
            val isByOwn =
                firstStrokeImage.width * firstStrokeImage.scaleX != parentView!!.width.toFloat() && firstStrokeImage.height * firstStrokeImage.scaleY != parentView!!.height.toFloat()
            val defaultScale = if (isByOwn) 1f
            else scale
            firstStrokeImage.setTag(key, defaultScale)
            defaultScale
        } else {
            firstStrokeImage.getTag(key) as Float
        }

        // 保存初始平移值
        translateX = firstStrokeImage.translationX
        // Read after normalizePivot, so these include its adjustment, unlike initialTranslateX/Y.
        translateY = firstStrokeImage.translationY

        // 保存初始值
        initialScale = scale
    }


    /**
     * Order per event: in floatMode the gesture detector comes first; then drag bookkeeping by
     * action; then long press or drag consumes the event; otherwise the gesture detector runs, and
     * handleTouch gets the event only if it is not consumed.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if(floatMode) {
            // In floatMode an event the detector does not consume goes straight to handleTouch,
            // and nothing below runs for it.
            if (!gestureDetector.onTouchEvent(event)) {
                return handleTouch(event)
            }
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                Logger2.d("EditTouchXX", "ACTION_DOWN")
                // Each new gesture starts with no long press, no drag and no swap target.
                longPressActive = false
                isDraggingLayer = false  // 重置拖动状态
                mTargetLayerCell = null
                dragLastPoint.set(event.x, event.y)
            }

            MotionEvent.ACTION_UP -> {
                touchHandled = false
                Logger2.d("EditTouchXX", "ACTION_UP")
                //当拖动并松手时，交换图层，并重置状态，
                if (isDraggingLayer) {
                    // A finished drag reports the swap, drops the snapshot and consumes the
                    // ACTION_UP.
                    notifyLayerSwap()
                    longPressActive = false
                    isDraggingLayer = false              // 重置拖动状态
                    SizedBitmapLoader.recycle(dragBitmap)  // 清除 layer 快照
                    dragBitmap = null
                    invalidate()  // 刷新界面
                    return true
                }
                // Cleared before the gesture detector sees this ACTION_UP, so onSingleTapUp can
                // set it again for this same tap.
                mTapUpLayerCell = null
            }


            MotionEvent.ACTION_MOVE -> {

                // dragMatrix adds each step's finger movement, so the snapshot follows the finger.
                if (isDraggingLayer) {
                    // 1. 更新变换矩阵：让拖动的 layer cell 跟随手指移动
                    dragMatrix.postTranslate(
                        event.x - dragLastPoint.x,  // X轴位移
                        event.y - dragLastPoint.y   // Y轴位移
                    )
                    dragLastPoint.set(event.x, event.y)  // 更新上一个触摸点

                    val currentLayerId =
                        mTouchCallback?.findLayerAt(event)
                    // Only static cells become the swap target; moving over other content keeps
                    // the last target.
                    if (currentLayerId is IStaticCellView) {
                        mTargetLayerCell = currentLayerId
                        selectedRect = currentLayerId.toRect()
                        Logger2.d("edit_param", "mTargetLayer Id = ${mTargetLayerCell!!.layerId}")
                    }
                    invalidate()

                }
            }

            // Abandons any drag without a swap and consumes the cancel.
            MotionEvent.ACTION_CANCEL -> {
                Logger2.d("EditTouchXX", "ACTION_CANCEL")
                longPressActive = false
                isDraggingLayer = false              // 重置拖动状态
                SizedBitmapLoader.recycle(dragBitmap)  // 清除 layer 快照
                dragBitmap = null
                invalidate()  // 刷新界面
                mTapUpLayerCell = null
                return true
            }
        }


        if (longPressActive || isDraggingLayer) {
            // 阻止事件继续传递给子视图
            return true
        }


        // An event the detector consumes, such as a tap that onSingleTapUp handled, goes to the
        // default View dispatch and skips handleTouch.
        if (gestureDetector.onTouchEvent(event)) {
            return super.dispatchTouchEvent(event)
        }

        if (longPressActive) {
            return super.dispatchTouchEvent(event)
        } else {
            // The event is consumed whatever handleTouch returns, so this view keeps receiving the
            // rest of the gesture.
            handleTouch(event)
            return true
        }
    }

    /**
     * Rebuilt in each onDraw and read by the tap tests, so they use the geometry of the last
     * frame.
     */
    private val layerMatrix = Matrix()

    /**
     * Three passes, each in its own save and restore: the delete button in layer space, the drag
     * snapshot, and the highlight frame.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.save()

        boundsRect.setEmpty()
        layerBounds.setEmpty()
        layerMatrix.reset()
        canvas.setMatrix(layerMatrix)
        layerBounds.set(0f, 0f, layerRect.width().toFloat(), layerRect.height().toFloat())
        boundsRect.set(0f, 0f, layerRect.width().toFloat(), layerRect.height().toFloat())
        // Converts screen coordinates into this view by subtracting its screen position and adding
        // the layer's; for example, a view at (0,100) and a layer at (50,300) give a shift of
        // (50,200).
        layerMatrix.setTranslate(
            -locationOnScreen[0].toFloat(),
            -locationOnScreen[1].toFloat()
        )
        layerMatrix.postTranslate(layerRect.left.toFloat(), layerRect.top.toFloat())
        canvas.setMatrix(layerMatrix)

        // Cleared first, so it stays empty when no button is drawn.
        delRect.setEmpty()
        if (hasFilledSelection()){
            drawDelButton(canvas)
        }
        canvas.restore()

        // 拖动
        canvas.save()

        dragDrawMatrix.reset()
        canvas.setMatrix(dragDrawMatrix)
        dragDrawMatrix.setTranslate(
            -locationOnScreen[0].toFloat(),
            -locationOnScreen[1].toFloat()
        )
        // The snapshot starts at the dragged layer's rect and then follows dragMatrix.
        dragDrawMatrix.postTranslate(dragStartRect.left.toFloat(), dragStartRect.top.toFloat())
        dragDrawMatrix.postConcat(dragMatrix)

        // Drawn only while a long press is active and the snapshot can be used.
        if (SizedBitmapLoader.isAvailable(dragBitmap))
            if (longPressActive)
                canvas.drawBitmap(dragBitmap!!, dragDrawMatrix, dragBmpPaint)

        canvas.restore()

        val currentSelectedRect = selectedRect
        // The highlight frame shows only during a drag.
        if (currentSelectedRect != null && isDraggingLayer) {
            canvas.save()
            layerBounds.setEmpty()

            val left = currentSelectedRect.left
            val top = currentSelectedRect.top
            val width = currentSelectedRect.width()
            val height = currentSelectedRect.height()

            // 坐标转换：手动计算相对位置
            layerBounds.set(0f, 0f, width.toFloat(), height.toFloat())

            // selectedRect is treated as screen coordinates, so it is shifted back by this view's
            // screen position.
            canvas.translate(-locationOnScreen[0].toFloat(), -locationOnScreen[1].toFloat())
            canvas.translate(left.toFloat(), top.toFloat())
            // 绘制高亮框
            canvas.drawRect(layerBounds, strokePaint)
            canvas.restore()

        }
    }


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Cached here for onDraw; it is not refreshed if the view moves on screen without a new
        // layout.
        getLocationOnScreen(locationOnScreen)
    }

    fun setDelEnable(enabled: Boolean) {
        delEnabled = enabled
    }

    fun setLayerRect(rect: Rect) {
        // Redraws so the button and the tap area follow the new layer rect.
        layerRect = rect
        postInvalidate()
    }

    fun setScaleEnabled(enabled: Boolean) {
        scaleEnabled = enabled
    }

    fun setSupportedSwap(supported: Boolean) {
        // Checked at each long press.
        supportedSwap = supported
    }

    fun setTranslateEnabled(enabled: Boolean) {
        translateEnabled = enabled
    }

    /**
     * Returns the current list to its starting transform, then every cached layer to its stored
     * translation and scale. Scale still passes through setViewScale, so it is clamped by the
     * current baseScale, and cached layers also receive the current layer's initial pivot.
     */
    fun restoreInitialTransforms() {
        // 恢复本页动态贴图的状态
        for (cellView in cellViews) {
            cellView.frontStaticImageView?.let {
                setViewTranslation(it, initialTranslateX, initialTranslateY)
                setViewScale(it, initialScale)
                setViewPivot(it, initialPivotX, initialPivotY)
            }
            cellView.strokeImageView?.let {
                setViewTranslation(it, initialTranslateX, initialTranslateY)
                setViewScale(it, initialScale)
                setViewPivot(it, initialPivotX, initialPivotY)
            }
        }


        // 恢复其它页的动态贴图的状态
        for (i in layerIds) {
            // Layers without a stored state are skipped.
            if (layerStateMap[i] != null) {
                val cellList = layerCellMap[i]
                val state = layerStateMap[i]
                cellList?.let {
                    for (cellView in it) {
                        cellView.frontStaticImageView?.let {
                            setViewTranslation(it, state!!.translateX, state.translateY)
                            setViewScale(it, state.scale)
                            setViewPivot(it, initialPivotX, initialPivotY)
                        }

                        cellView.strokeImageView?.let {
                            setViewTranslation(it, state!!.translateX, state.translateY)
                            setViewScale(it, state.scale)
                            setViewPivot(it, initialPivotX, initialPivotY)
                        }
                    }
                }
            }
        }
    }

}
