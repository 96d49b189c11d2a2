/*
 * Keeps a four-corner frame in view pixels that the user moves, reshapes, rotates and zooms by
 * touch. After each change it sends the corners, mapped into image space, to an AdjustListener.
 * Each edit starts from the committed arrays savedPoints and savedHandles and writes the live
 * arrays points and handles. refreshState then copies live into committed and rebuilds segments
 * and center, which hitTest and the next gesture read. handleTouch needs ACTION_DOWN first,
 * because its hit test and startSegment steer the later moves. onZoomTouch builds up a two-finger
 * pan and zoom in zoomMatrix until the second finger lifts, and onDraw paints the style the mode
 * picks.
 */
package com.cydelor.advanceditor.photoedit.body.adjustview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.cydelor.advanceditor.photoedit.R;
import com.cydelor.common.utils.DensityUtil;
import com.cydelor.edit.anim.MatrixAnimator;
import com.cydelor.edit.anim.MatrixRefreshListener;
import com.cydelor.render.view.EditRenderView;

/**
 * mode 0 paints guides and sends drags to transformSelection, mode 1 paints corner markers and
 * sends drags to moveSelection, and any other value paints and moves nothing. selectedIndex holds
 * hitTest's result: 0 to 3 is a corner, 4 to 7 is the edge segments[index - 4], and -1 is none. It
 * and hitInside keep their values after the finger lifts, so the frame stays drawn until a later
 * press misses it. center is the mean of the committed corners and stays fixed during a gesture.
 */
public class MuscleAdjustView extends View {
    private static final String TAG = "MuscleAdjustView";

    //  编辑与拖拽模式
    private int mode = 0;

    //  当前点击的是第几个点
    private int selectedIndex = -1;

    //  是否在四边形内部选中
    private boolean hitInside = true;

    //  图片实际的边界
    private RectF imageRect = new RectF();

    //  中心点
    private PointF center = new PointF(0, 0);

    //  设计尺寸
    private int[] designSize = new int[]{450, 512};

    //  可见性
    private boolean visible = true;

    //   矩阵刷新回调
    private MatrixRefreshListener refreshListener = null;

    /**
     * Gets onPointsChanged after each live change, on a size change and from the posted runnables;
     * when null, notifyListener still maps the points but hands them to no one.
     */
    private AdjustListener adjustListener;    //  监听器回调
    /**
     * Supplies the view-to-image mapping used by notifyListener and the touch matrix read by
     * getMatrixScale; without it, corners are reported in view pixels.
     */
    private EditRenderView renderView;

    //   保存原始的点
    private float[] savedPoints = {0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F};
    //  当前的点
    private float[] points = {0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F};

    //   保存控制线的原始数据，控制线位于四边形各边的中点
    private float[] savedHandles = {0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F,
            0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F};
    /**
     * Live endpoints of four short control lines, four floats each: 0-3 on the edge from corner 0
     * to 1, 4-7 on corner 2 to 0, 8-11 on corner 2 to 3, and 12-15 on corner 1 to 3. savedHandles
     * is the committed copy in the same layout.
     */
    private float[] handles = {0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F,
            0F, 0F, 0F, 0F, 0F, 0F, 0F};

    //  四边形的上下左右边
    private Segment[] segments = new Segment[]{new Segment(), new Segment(), new Segment(), new Segment()};

    //  开始拖拽的斜线
    private Segment startSegment = new Segment();
    //  拖拽中的斜线
    private Segment moveSegment = new Segment();

    //   坐标变换矩阵
    private Matrix transform = new Matrix();
    //  缩放变换矩阵
    private Matrix zoomMatrix = new Matrix();

    //  点的样式
    private Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    //  线的样式
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    //  可触摸到点的半径
    private float touchRadius = 40F;

    //  上一次的双指连线
    private Segment pinchStart = new Segment();
    //  当前的双指连线
    private Segment pinchCurrent = new Segment();
    //  拉伸图标
    private Bitmap stretchBitmap;
    //  回到原始位置的动画
    private MatrixAnimator animator;

    public MuscleAdjustView(Context context) {
        super(context);
        // init needs the Context for the dp conversions and the resources for the stretch icon, so
        // every constructor calls it.
        init();
    }

    public MuscleAdjustView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MuscleAdjustView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    //   更新线段
    private void updateSegments() {
        // The edges run around the perimeter as corners 0-1, 1-3, 3-2 and 2-0. hitTest reports
        // edge i as selectedIndex 4 + i, and transformSelection relies on this order to know which
        // two corners to move.
        segments[0].set(savedPoints[0], savedPoints[1], savedPoints[2], savedPoints[3]);
        segments[1].set(savedPoints[2], savedPoints[3], savedPoints[6], savedPoints[7]);
        segments[2].set(savedPoints[6], savedPoints[7], savedPoints[4], savedPoints[5]);
        segments[3].set(savedPoints[4], savedPoints[5], savedPoints[0], savedPoints[1]);
    }

    //   计算中点
    private void computeCenter() {
        // Sums the committed corners and divides by 4; corners (0,0), (100,0), (0,50) and (100,50)
        // give center (50,25).
        center.set(0, 0);
        for (int i = 0; i < savedPoints.length; i += 2) {
            center.x += savedPoints[i];
            center.y += savedPoints[i + 1];
        }
        center.x /= 4F;
        center.y /= 4F;
    }

    //   保存当前的状态
    private void saveState() {
        System.arraycopy(points, 0, savedPoints, 0, points.length);
        System.arraycopy(handles, 0, savedHandles, 0, handles.length);
    }

    private void initPaints() {
        pointPaint.setColor(Color.parseColor("#4ba2ff"));
        pointPaint.setStyle(Paint.Style.FILL);

        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(DensityUtil.dp2px(getContext(), 2));
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Because of this invalidate, setMode redraws the frame in the new style.
        invalidate();
    }

    private void refreshState() {
        // saveState has to run first, because updateSegments and computeCenter read the arrays it
        // fills.
        saveState();
        updateSegments();
        computeCenter();
    }

    //   渲染视图当前触摸矩阵的缩放倍数
    private float getMatrixScale() {
        // The array starts out zeroed, so without a render view the result is 0; otherwise it is
        // MSCALE_X of the touch matrix.
        float[] matrixArray = new float[9];
        if (renderView != null) {
            renderView.getScaleView().getTouchMatrix().getValues(matrixArray);
        }
        return matrixArray[Matrix.MSCALE_X];
    }

    private MatrixRefreshListener getOnRefreshListener() {
        // Built once on first use and then reused by every resetZoom animation.
        if (refreshListener == null) {
            refreshListener = new MatrixRefreshListener() {
                @Override
                public void onRefresh(Matrix matrix) {
                    // Each frame maps from the committed arrays, so each frame replaces the
                    // previous one instead of adding to it.
                    matrix.mapPoints(points, savedPoints);
                    matrix.mapPoints(handles, savedHandles);
                    // Only a frame whose scale is exactly 1 is committed into the saved arrays;
                    // every frame is redrawn.
                    if (getScaleFactor(matrix) == 1f) {
                        refreshState();
                    }
                    invalidate();
                }
            };
        }
        return refreshListener;
    }

    //   检测触摸在了哪个点的范围内、哪条边的范围内或四边形内部
    private void hitTest(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        // Both results are cleared first. Corners are tested, then edges, then the interior, and
        // the first hit skips the later tests, so hitInside stays false after a corner or edge
        // hit.
        selectedIndex = -1;
        hitInside = false;

        //   角点检测
        RectF touchRect = new RectF();
        // A corner counts as hit when the touch falls in the square of side 2 × touchRadius around
        // its committed spot; corners are tried in index order, so where squares overlap the lower
        // index wins.
        for (int i = 0; i < savedPoints.length; i += 2) {
            touchRect.set(savedPoints[i] - touchRadius,
                    savedPoints[i + 1] - touchRadius,
                    savedPoints[i] + touchRadius,
                    savedPoints[i + 1] + touchRadius);
            if (touchRect.contains(x, y)) {
                selectedIndex = i / 2;
                break;
            }
        }

        //  记录矩形四边的Region
        Region region = new Region();

        Path path = new Path();
        //  四边检测
        if (selectedIndex < 0) {
            for (int i = 0; i < segments.length; i++) {
                Segment segment = segments[i];
                // Each edge gets two parallelograms, one offset ±touchRadius in x and one in y.
                // Either one alone has zero area for a horizontal or vertical edge, so together
                // they keep a touch band around an edge at any angle.
                Path horizontal = new Path();
                Path vertical = new Path();
                horizontal.moveTo(segment.startX - touchRadius, segment.startY);
                horizontal.lineTo(segment.startX + touchRadius, segment.startY);
                horizontal.lineTo(segment.endX + touchRadius, segment.endY);
                horizontal.lineTo(segment.endX - touchRadius, segment.endY);
                horizontal.close();

                vertical.moveTo(segment.startX, segment.startY - touchRadius);
                vertical.lineTo(segment.startX, segment.startY + touchRadius);
                vertical.lineTo(segment.endX, segment.endY + touchRadius);
                vertical.lineTo(segment.endX, segment.endY - touchRadius);
                vertical.close();

                path.reset();
                path.addPath(horizontal);
                path.addPath(vertical);

                region.setEmpty();
                // Clipping to the view bounds drops touches outside the view, and contains tests
                // the coordinates truncated to int.
                region.setPath(path, new Region(0, 0, getWidth(), getHeight()));
                if (region.contains((int) x, (int) y)) {
                    //  四边是4-7，与角点区分用
                    selectedIndex = 4 + i;
                    break;
                }
            }
        }

        //  最后检测矩形内部
        if (selectedIndex < 0) {
            Path vertical = new Path();
            Path horizontal = new Path();

            // The path combines the perimeter order 0-1-3-2 with the crossed order 0-2-1-3, and
            // the region filled from both, clipped to the view, sets hitInside.
            vertical.moveTo(savedPoints[0], savedPoints[1]);
            vertical.lineTo(savedPoints[2], savedPoints[3]);
            vertical.lineTo(savedPoints[6], savedPoints[7]);
            vertical.lineTo(savedPoints[4], savedPoints[5]);
            vertical.close();

            horizontal.moveTo(savedPoints[0], savedPoints[1]);
            horizontal.lineTo(savedPoints[4], savedPoints[5]);
            horizontal.lineTo(savedPoints[2], savedPoints[3]);
            horizontal.lineTo(savedPoints[6], savedPoints[7]);
            horizontal.close();

            path.reset();
            path.addPath(vertical);
            path.addPath(horizontal);

            region.setEmpty();
            region.setPath(path, new Region(0, 0, getWidth(), getHeight()));
            hitInside = region.contains((int) x, (int) y);
        }
    }

    //   绘制四边形及四个角点
    private void drawPointMarkers(Canvas canvas) {
        // Mode 1 draws from the live arrays: a 2dp outline plus 6dp dots on each corner, and
        // nothing before a press has hit the frame or setMode has set hitInside.
        if (selectedIndex < 0 && !hitInside) {
            return;
        }

        //  绘制线
        linePaint.setStrokeWidth(DensityUtil.dp2px(getContext(), 2));
        canvas.drawLine(points[0], points[1], points[2], points[3], linePaint);
        canvas.drawLine(points[2], points[3], points[6], points[7], linePaint);
        canvas.drawLine(points[6], points[7], points[4], points[5], linePaint);
        canvas.drawLine(points[4], points[5], points[0], points[1], linePaint);

        float radius = DensityUtil.dp2px(getContext(), 6);
        canvas.drawCircle(points[0], points[1], radius, pointPaint);
        canvas.drawCircle(points[2], points[3], radius, pointPaint);
        canvas.drawCircle(points[4], points[5], radius, pointPaint);
        canvas.drawCircle(points[6], points[7], radius, pointPaint);
    }

    //   绘制肌肉调整框、拉伸图标及各边的控制线
    private void drawMuscleGuides(Canvas canvas) {
        // Mode 0 draws from the live arrays: a 1dp outline, the stretch icon on corner 1 (the only
        // corner transformSelection responds to), then 4dp control lines.
        if (selectedIndex < 0 && !hitInside) {
            return;
        }

        //   画矩形轮廓
        linePaint.setStrokeWidth(DensityUtil.dp2px(getContext(), 1));
        canvas.drawLine(points[0], points[1], points[2], points[3], linePaint);
        canvas.drawLine(points[2], points[3], points[6], points[7], linePaint);
        canvas.drawLine(points[6], points[7], points[4], points[5], linePaint);
        canvas.drawLine(points[4], points[5], points[0], points[1], linePaint);

        // Subtracting half the bitmap size puts the icon's center, not its top-left, on corner 1.
        int offsetW = stretchBitmap.getWidth() / 2;
        int offsetH = stretchBitmap.getHeight() / 2;
        canvas.drawBitmap(stretchBitmap, points[2] - offsetW, points[3] - offsetH, pointPaint);

        //   画控制线
        linePaint.setStrokeWidth(DensityUtil.dp2px(getContext(), 4));

        //  上边
        Segment top = new Segment();
        // These four Segments only serve to measure edge lengths for the checks below.
        top.set(points[0], points[1], points[2], points[3]);

        //  右边
        Segment right = new Segment();
        right.set(points[2], points[3], points[6], points[7]);

        //  下边
        Segment bottom = new Segment();
        bottom.set(points[6], points[7], points[4], points[5]);

        //  左边
        Segment left = new Segment();
        left.set(points[4], points[5], points[0], points[1]);

        //  边太短时不画控制线
        if (top.length() > DensityUtil.dp2px(getContext(), 20)) {
            // A control line is skipped once its edge is 20dp or shorter; handles 12-15 belong to
            // edge 1-3 and 8-11 to edge 3-2.
            canvas.drawLine(handles[0], handles[1], handles[2], handles[3], linePaint);
        }
        //  右边
        if (right.length() > DensityUtil.dp2px(getContext(), 20)) {
            canvas.drawLine(handles[12], handles[13], handles[14], handles[15], linePaint);
        }
        //  下边
        if (bottom.length() > DensityUtil.dp2px(getContext(), 20)) {
            canvas.drawLine(handles[8], handles[9], handles[10], handles[11], linePaint);
        }
        //  左边
        if (left.length() > DensityUtil.dp2px(getContext(), 20)) {
            canvas.drawLine(handles[4], handles[5], handles[6], handles[7], linePaint);
        }
    }

    //   计算矩阵缩放的倍数
    private float getScaleFactor(Matrix m) {
        // onZoomTouch only posts translations and uniform scales to zoomMatrix, so for that matrix
        // MSCALE_X is the zoom factor.
        float[] matrixArray = new float[9];
        m.getValues(matrixArray);
        return matrixArray[Matrix.MSCALE_X];
    }

    //   把预览界面上的点，逆计算到图像上
    private float[] mapPointToView(PointF p) {
        // The result relies on mapToImage rewriting this fresh array in place; without a render
        // view the view coordinates come back as they were.
        float[] point = new float[]{p.x, p.y};
        if (renderView != null) {
            renderView.getScaleView().mapToImage(point);
        }
        return point;
    }

    //   逆计算后，通知各点的变化
    private void notifyListener() {
        float[] point;

        float[] pData = new float[8];
        // Sends the live corners, so listeners follow each drag frame by frame. The 8 floats keep
        // corner order 0 to 3 as x,y pairs.
        for (int i = 0; i < points.length; i += 2) {
            point = mapPointToView(new PointF(points[i], points[i + 1]));

            pData[i] = point[0];
            // For example, a mapped y of 0.2 is sent as 0.8.
            pData[i + 1] = 1 - point[1]; //   y轴与android坐标相反

        }
        if (adjustListener != null) {
            adjustListener.onPointsChanged(pData);
        }
    }

    //   拖拽移动的时候控制点，关键代码
    private void moveSelection(MotionEvent e) {
        // In mode 1 a dragged corner follows the finger exactly while the other three keep their
        // committed spots, so the frame can take any four-sided shape. The handles are then
        // rebuilt from the new corners rather than transformed. An edge hit (4 to 7) matches
        // neither branch and changes nothing.
        moveSegment.set(center.x, center.y, e.getX(), e.getY());
        if (selectedIndex >= 0 && selectedIndex <= 3) {
            points[0] = selectedIndex == 0 ? e.getX() : savedPoints[0];
            points[1] = selectedIndex == 0 ? e.getY() : savedPoints[1];

            points[2] = selectedIndex == 1 ? e.getX() : savedPoints[2];
            points[3] = selectedIndex == 1 ? e.getY() : savedPoints[3];

            points[4] = selectedIndex == 2 ? e.getX() : savedPoints[4];
            points[5] = selectedIndex == 2 ? e.getY() : savedPoints[5];

            points[6] = selectedIndex == 3 ? e.getX() : savedPoints[6];
            points[7] = selectedIndex == 3 ? e.getY() : savedPoints[7];

            updateHandles();
            notifyListener();

        } else if (hitInside) {
            //   通过通用矩阵坐标变换进行移动
            transform.setTranslate(
                    moveSegment.endX - startSegment.endX,
                    moveSegment.endY - startSegment.endY);

            // Both drag segments start at center, so the gap between their ends is how far the
            // finger has moved since the press. A press at (200,300) that is now at (230,290)
            // shifts the press-time shape by (30,-10).
            transform.mapPoints(points, savedPoints);
            transform.mapPoints(handles, savedHandles);
            notifyListener();
        }
    }

    /**
     * Mode 0 gestures, each measured against the press stored in startSegment: corner 1 rotates
     * and scales the whole frame about center, an edge slides on its own, and the interior moves
     * the frame. Corners 0, 2 and 3 match no branch, because hitTest leaves hitInside false after
     * a corner hit, so dragging them does nothing.
     */
    private void transformSelection(MotionEvent e) {
        moveSegment.set(center.x, center.y, e.getX(), e.getY());
        //   旋转和缩放的关键代码
        if (selectedIndex == 1) {
            //   旋转并缩放
            float scale = moveSegment.length() / startSegment.length();
            // The scale is the finger's distance from center now over its distance at the press,
            // and the angle is the turn between those two rays in [0, 360). Going from 100 to 150
            // and from 350° to 10° gives scale 1.5 and a 20° turn. With one pivot for both, center
            // stays in place.
            float angle = moveSegment.angleDiff(startSegment);
            transform.setScale(scale, scale, center.x, center.y);
            transform.postRotate(angle, center.x, center.y);
            transform.mapPoints(points, savedPoints);
            // The handles go through the same matrix, so their lines grow and turn with the frame
            // instead of being rebuilt at a fixed length.
            transform.mapPoints(handles, savedHandles);
            notifyListener();

        } else if (selectedIndex >= 4 && selectedIndex <= 7) {
            // Finger travel since the press; edges 4 and 6 use only dy, and edges 5 and 7 use only
            // dx.
            float dx = moveSegment.endX - startSegment.endX;
            float dy = moveSegment.endY - startSegment.endY;
            //   根据选中的边，沿相邻边的垂线方向平移该边
            if (selectedIndex == 4) {
                //  上边
                float rArc = (points[7] - points[5]) / (points[6] - points[4]);
                // rArc is the slope of the opposite edge, corners 2 to 3, and vArc is the angle of
                // its perpendicular; dy is followed along that perpendicular, so dH = -dy × rArc.
                // Slope 0.5 and dy = 20 give dH = -10, and (-10, 20) is perpendicular to (1, 0.5).
                // For a horizontal opposite edge, -1/0 is -Infinity, atan gives -π/2 and dH comes
                // out near zero, so the edge moves straight up or down.
                double vArc = Math.atan(-1F / rArc);   //  垂线的倾角

                double dV = dy;
                double dH = dV / Math.tan(vArc);

                // Both corners of edge 0-1 get the same offset from their committed spots, so the
                // edge stays parallel to where it started.
                points[0] = (float) (savedPoints[0] + dH);
                points[1] = (float) (savedPoints[1] + dV);
                points[2] = (float) (savedPoints[2] + dH);
                points[3] = (float) (savedPoints[3] + dV);
            } else if (selectedIndex == 5) {
                //  右边
                float rArc = (points[1] - points[5]) / (points[0] - points[4]);
                // Slope of the opposite edge, corners 0 to 2; dx becomes dH, and dV = -dx / rArc
                // follows the perpendicular. The starting frame has a vertical opposite edge, so
                // rArc is infinite, -1/rArc is -0 and dV is 0, which gives a pure sideways
                // stretch. Slope 4 and dx = 20 give dV = -5.
                double vArc = Math.atan(-1F / rArc);   //  垂线的倾角

                double dH = dx;
                double dV = Math.tan(vArc) * dH;

                points[2] = (float) (savedPoints[2] + dH);
                points[3] = (float) (savedPoints[3] + dV);
                points[6] = (float) (savedPoints[6] + dH);
                points[7] = (float) (savedPoints[7] + dV);
            } else if (selectedIndex == 6) {
                //  下边
                float rArc = (points[3] - points[1]) / (points[2] - points[0]);
                // Same rule as edge 4, with the opposite edge running from corner 0 to corner 1.
                double vArc = Math.atan(-1F / rArc);   //  垂线的倾角

                double dV = dy;
                double dH = dV / Math.tan(vArc);

                points[4] = (float) (savedPoints[4] + dH);
                points[5] = (float) (savedPoints[5] + dV);
                points[6] = (float) (savedPoints[6] + dH);
                points[7] = (float) (savedPoints[7] + dV);
            } else {
                //  左边
                float rArc = (points[3] - points[7]) / (points[2] - points[6]);
                // Same rule as edge 5, with the opposite edge between corners 1 and 3.
                double vArc = Math.atan(-1F / rArc);   //  垂线的倾角

                double dH = dx;
                double dV = Math.tan(vArc) * dH;

                points[0] = (float) (savedPoints[0] + dH);
                points[1] = (float) (savedPoints[1] + dV);
                points[4] = (float) (savedPoints[4] + dH);
                points[5] = (float) (savedPoints[5] + dV);
            }
            // The handles are rebuilt at their fixed length on the new edge midpoints.
            updateHandles();
            notifyListener();

        } else if (hitInside) {
            // Same translation from the press as in moveSelection.
            transform.setTranslate(
                    moveSegment.endX - startSegment.endX,
                    moveSegment.endY - startSegment.endY);
            transform.mapPoints(points, savedPoints);
            transform.mapPoints(handles, savedHandles);
            notifyListener();
        }
    }

    public boolean isAnimating() {
        // onZoomTouch drops pinches while this is true.
        return animator.isRunning();
    }

    //   初始化四个角点及控制线的位置，以视图中心为中心
    private void initPoints(int w, int h) {
        //   依次为左上、右上、左下、右下（y轴向上）
        points[0] = w / 2F - designSize[0] / 2F;
        // The frame is designSize pixels, not dp, centered in the view; a 1080×1920 view puts
        // corner 0 at (315, 1216) and corner 3 at (765, 704).
        points[1] = h / 2F + designSize[1] / 2F;
        points[2] = w / 2F + designSize[0] / 2F;
        points[3] = h / 2F + designSize[1] / 2F;
        points[4] = w / 2F - designSize[0] / 2F;
        points[5] = h / 2F - designSize[1] / 2F;
        points[6] = w / 2F + designSize[0] / 2F;
        points[7] = h / 2F - designSize[1] / 2F;

        int offsetControl = DensityUtil.dp2px(getContext(), 10);
        //   上边
        handles[0] = (points[0] + points[2]) / 2F - offsetControl;
        // Each handle starts as a 20dp line lying along its edge and centered on the edge's
        // midpoint, which matches what updateHandles builds for a frame aligned to the axes.
        handles[1] = points[1];

        handles[2] = (points[0] + points[2]) / 2F + offsetControl;
        handles[3] = points[1];
        //   左边
        handles[4] = points[0];
        handles[5] = (points[1] + points[5]) / 2F - offsetControl;
        handles[6] = points[0];
        handles[7] = (points[1] + points[5]) / 2F + offsetControl;
        //   下边
        handles[8] = (points[4] + points[6]) / 2F - offsetControl;
        handles[9] = points[5];
        handles[10] = (points[4] + points[6]) / 2F + offsetControl;
        handles[11] = points[5];
        //   右边
        handles[12] = points[6];
        handles[13] = (points[3] + points[7]) / 2F - offsetControl;
        handles[14] = points[6];
        handles[15] = (points[3] + points[7]) / 2F + offsetControl;
    }

    private void init() {

        // Replaces the 40 from the field declaration with a 15dp radius.
        touchRadius = DensityUtil.dp2px(getContext(), 15);

        animator = new MatrixAnimator();

        textPaint.setColor(Color.YELLOW);
        textPaint.setTextSize(DensityUtil.dp2px(getContext(), 8));

        // drawMuscleGuides reads this bitmap's size on every mode-0 draw.
        stretchBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.adedit_muscle_stretch);

        initPaints();

    }

    private void updateHandles() {
        //   中点
        float associatedLength = 10;

        // Each control line is centered on an edge midpoint and reaches offsetControl along the
        // edge's unit vector both ways, so it is 20dp long whatever the edge length. An edge from
        // (0,0) to (100,0) with offsetControl 30 gives a line from (80,0) to (20,0).
        float tPointX = (points[0] + points[2]) / 2F;
        float tPointY = (points[1] + points[3]) / 2F;

        float lPointX = (points[4] + points[0]) / 2F;
        float lPointY = (points[5] + points[1]) / 2F;

        // These two midpoints lie on edge 2-3 (handles 8-11) and on edge 1-3 (handles 12-15).
        float rPointX = (points[4] + points[6]) / 2F;
        float rPointY = (points[5] + points[7]) / 2F;

        float bPointX = (points[6] + points[2]) / 2F;
        float bPointY = (points[7] + points[3]) / 2F;

        //   固定像素间距
        float offsetControl = DensityUtil.dp2px(getContext(), associatedLength);

        // The four edge lengths turn the edge vectors below into unit directions.
        float topLine = (float) Math.sqrt(Math.pow(points[2] - points[0], 2) + Math.pow(points[3] - points[1], 2));
        float letfLine = (float) Math.sqrt(Math.pow(points[4] - points[0], 2) + Math.pow(points[5] - points[1], 2));
        float bottomLine = (float) Math.sqrt(Math.pow(points[4] - points[6], 2) + Math.pow(points[5] - points[7], 2));
        float rightLine = (float) Math.sqrt(Math.pow(points[2] - points[6], 2) + Math.pow(points[3] - points[7], 2));

        //   上边
        handles[0] = tPointX + ((offsetControl / topLine) * (points[2] - points[0]));
        handles[1] = tPointY + ((offsetControl / topLine) * (points[3] - points[1]));

        handles[2] = tPointX - ((offsetControl / topLine) * (points[2] - points[0]));
        handles[3] = tPointY - ((offsetControl / topLine) * (points[3] - points[1]));
        //   左边
        handles[4] = lPointX + ((offsetControl / letfLine) * (points[4] - points[0]));
        handles[5] = lPointY + ((offsetControl / letfLine) * (points[5] - points[1]));
        handles[6] = lPointX - ((offsetControl / letfLine) * (points[4] - points[0]));
        handles[7] = lPointY - ((offsetControl / letfLine) * (points[5] - points[1]));
        //   下边
        handles[8] = rPointX + ((offsetControl / bottomLine) * (points[6] - points[4]));
        handles[9] = rPointY + ((offsetControl / bottomLine) * (points[7] - points[5]));
        handles[10] = rPointX - ((offsetControl / bottomLine) * (points[6] - points[4]));
        handles[11] = rPointY - ((offsetControl / bottomLine) * (points[7] - points[5]));
        //   右边
        handles[12] = bPointX + ((offsetControl / rightLine) * (points[6] - points[2]));
        handles[13] = bPointY + ((offsetControl / rightLine) * (points[7] - points[3]));
        handles[14] = bPointX - ((offsetControl / rightLine) * (points[6] - points[2]));
        handles[15] = bPointY - ((offsetControl / rightLine) * (points[7] - points[3]));
    }

    public void onZoomTouch(MotionEvent e) {
        if (isAnimating()) {
            return;
        }
        switch (e.getActionMasked()) {
            // Records the line from finger 0 to finger 1 when the second finger lands.
            case MotionEvent.ACTION_POINTER_DOWN:
                //   双指缩放的开始
                pinchStart.set(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
                break;

            case MotionEvent.ACTION_MOVE:
                pinchCurrent.set(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
                // The shift is the move of the midpoint between the fingers and the scale is the
                // ratio of their spacing, both against the previous event. Fingers (0,0),(100,0)
                // moving to (10,0),(210,0) give dx = 60, dy = 0 and ratio 2.
                float dx = pinchCurrent.deltaX(pinchStart);
                float dy = pinchCurrent.deltaY(pinchStart);
                float scaleRatio = pinchCurrent.scaleRatio(pinchStart);

                // Each step is posted onto zoomMatrix, which holds the whole pinch since the last
                // commit; scaling about the current midpoint keeps the content under the fingers.
                zoomMatrix.postTranslate(dx, dy);
                zoomMatrix.postScale(scaleRatio, scaleRatio,
                        pinchCurrent.midX(), pinchCurrent.midY());

                //   最大扩2倍
                float scale = getScaleFactor(zoomMatrix);
                if (scale > 2) {
                    // Scales the excess back about the same point: a total of 2.5 gives adjust
                    // 0.8, which caps it at 2. There is no lower limit here; a zoom below 1 is
                    // undone when a finger lifts.
                    float adjust = 2 / scale;
                    zoomMatrix.postScale(adjust, adjust,
                            pinchCurrent.midX(), pinchCurrent.midY());
                }

                // Live points come from the committed ones through the built-up matrix, so
                // savedPoints stay untouched until a finger lifts.
                zoomMatrix.mapPoints(points, savedPoints);
                zoomMatrix.mapPoints(handles, savedHandles);
                // Resetting the start line makes the next event's change relative to this event,
                // which is what the post calls build up.
                pinchStart.set(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // A zoom below 1 animates back to identity; otherwise the zoomed frame is
                // committed and zoomMatrix cleared, because savedPoints now already include that
                // zoom.
                if (getScaleFactor(zoomMatrix) < 1) {
                    resetZoom();
                } else {
                    refreshState();
                    zoomMatrix.reset();
                }
                break;

            default:
                break;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // When hidden nothing is painted, but touches still change and report the points.
        if (!visible) {
            return;
        }

        switch (mode) {
            case 0:
                drawMuscleGuides(canvas);
                break;

            case 1:
                drawPointMarkers(canvas);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "onSizeChanged: w " + getWidth() + "  h " + getHeight());
        // Every size change rebuilds the default frame, dropping earlier edits, then commits and
        // reports it.
        initPoints(w, h);
        refreshState();
        notifyListener();
    }

    public void handleTouch(MotionEvent event) {
        // getAction is used unmasked, so secondary-pointer actions fall through to default and
        // only cause a redraw.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (mode == 0) {
                    transformSelection(event);
                }
                if (mode == 1) {
                    moveSelection(event);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Commits only when the press had a target; a press that hit nothing changed
                // nothing.
                if (selectedIndex >= 0 || hitInside) {
                    refreshState();
                }
                startSegment.clear();
                moveSegment.clear();
                break;

            case MotionEvent.ACTION_DOWN:
                //   记录状态
                transform.reset();

                // Both segments run from center to the press, so later moves compare the finger's
                // position, distance and direction with this one. hitTest then picks, from the
                // committed arrays, which branch those moves take.
                startSegment.set(center.x, center.y, event.getX(), event.getY());
                moveSegment.set(center.x, center.y, event.getX(), event.getY());
                hitTest(event);
                break;
            default:
                break;
        }
        invalidate();
    }

    public void hideHandles() {
        visible = false;
        invalidate();
    }

    public void setMode(int mode) {
        this.mode = mode;
        hitInside = true; //  切换模式后显示选框
        initPaints();
    }

    //   设置监听器
    public void setOnAdjustChangedListener(AdjustListener listener) {
        this.adjustListener = listener;
    }

    //   设置渲染视图，用于把预览上的点逆计算到图像上
    public void setRender(EditRenderView view) {
        this.renderView = view;
    }

    public void setmImageRectF(RectF imageRect) {
        // imageRect is only stored; the report is posted to run later on the UI thread rather than
        // inside this call.
        this.imageRect = imageRect;
        post(new Runnable() {
            @Override
            public void run() {
                notifyListener();
            }
        });
    }

    public void resetLayout() {
        // getWidth and getHeight are read when the posted runnable runs, and the frame returns to
        // its default size and place.
        post(new Runnable() {
            @Override
            public void run() {
                initPoints(getWidth(), getHeight());
                refreshState();
                notifyListener();
            }
        });
    }

    public void showHandles() {
        visible = true;
        invalidate();
    }

    public void resetZoom() {
        // The identity target moves zoomMatrix back to no zoom, and the shared listener redraws
        // each frame from the committed arrays.
        Matrix toState = new Matrix();
        animator.animate(zoomMatrix, toState, getOnRefreshListener());
    }

    public interface AdjustListener {
        void onPointsChanged(float[] points);
    }

    /**
     * A line from start to end, used for drags (center to finger), pinches (finger 0 to finger 1)
     * and edge geometry; its fields start at -1.
     */
    private static class Segment {
        float startX = -1F, startY = -1F;
        float endX = -1F, endY = -1F;

        /**
         * Direction in degrees in [0, 360) from the +x axis. Screen y grows downward, so the angle
         * grows clockwise on screen, the same way postRotate turns. asin gives the acute angle to
         * the x axis, and the signs of dx and dy pick the quadrant: (3,-4) gives 360 - 53.13 =
         * 306.87 and (0,-5) gives 270.
         */
        private float angle() {
            float dx = endX - startX;
            float dy = endY - startY;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len == 0) {
                return 0;
            }
            // [0, 90]
            float angle = (float) Math.toDegrees(Math.asin(Math.abs(dy) / len));
            if (dx <= 0 && dy >= 0) {
                // [90, 180]
                angle = 180 - angle;
            }
            if (dx <= 0 && dy < 0) {
                // [180, 270]
                angle = 180 + angle;
            }
            if (dx > 0 && dy < 0) {
                // [270, 360]
                angle = 360 - angle;
            }
            return angle;
        }

        float midX() {
            return (startX + endX) / 2F;
        }

        float midY() {
            return (startY + endY) / 2F;
        }

        float length() {
            return (float) Math.sqrt((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY));
        }

        //  [0, 360)
        float angleDiff(Segment s) {
            float angle1 = angle();
            float angle2 = s.angle();
            float diff = angle1 - angle2;
            // A negative difference wraps by adding 360, so going from 350° to 10° gives 20, not
            // -340.
            if (angle1 < angle2) {
                diff += 360;
            }
            return diff;
        }

        float scaleRatio(Segment s) {
            return length() / s.length();
        }

        float deltaX(Segment s) {
            // The midpoint shift from s to this segment, taken as half the difference of the
            // endpoint sums.
            return (startX + endX - s.startX - s.endX) / 2F;
        }

        float deltaY(Segment s) {
            return (startY + endY - s.startY - s.endY) / 2F;
        }

        void set(float startX, float startY, float endX, float endY) {
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
        }

        @Override
        public String toString() {
            return "from: " + startX + ", " + startY + "\t" + "to: " + endX + ", " + endY;
        }

        public void clear() {
            startX = startY = endX = endY = -1F;
        }
    }
}
