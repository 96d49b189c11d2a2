/*
 * A view that replays scripted brush strokes: each CoursePoint passed to addPoint is scaled from a
 * 1440-wide reference space and drawn as a smoothed path into an offscreen mask bitmap. onDraw
 * draws the background, then shows the overlay only where the mask has paint, so strokes uncover
 * the overlay. setBitmap must run with a non-null background before any point is added, because it
 * fixes the size and creates the mask and its canvas. The brush is either a tiled shader of the
 * current thumb or, in mode 0, a clearing eraser. animateScale shares the matrix that onDraw
 * applies, and it adds two extra handle bitmaps while running.
 */
package com.cydelor.beautyedit.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.cydelor.advanceditor.editbase.base.ResultCallback;
import com.cydelor.common.utils.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class CourseView extends View {
    /**
     * Drawn first and used to set the view size in setBitmap.
     */
    private Bitmap background;
    /**
     * Shown only through the mask, so only painted areas of it are visible.
     */
    private Bitmap overlay;
    private Bitmap[] thumbs;
    /**
     * Alpha mask that strokes are painted into. It is null until setBitmap sets the size.
     */
    private Bitmap mask;
    /**
     * Optional pen-tip bitmap drawn at the current stroke position. When null, a brush-painted
     * point is drawn there instead.
     */
    private Bitmap handle;

    private int width;
    private int height;

    /**
     * Draws into mask. resetCanvas points it at a fresh bitmap.
     */
    private Canvas canvas;

    private Paint paint = new Paint(Paint.DITHER_FLAG); // 绘图的画笔
    private Paint brushPaint; // 笔画的画笔
    private float defaultStrokeWidth;

    /**
     * Last accepted pen position in reference-scaled pixels. It is -1 when no stroke is active,
     * and onDraw places the pen tip here.
     */
    private float lastX = -1;
    private float lastY = -1;
    private Path currentPath;
    private List<CourseStroke> strokes = new ArrayList<>();
    private List<CourseStroke> pendingStrokes = new ArrayList<>();
    private CourseStroke currentStroke;

    /**
     * -1 until setMode is called. Only 0 changes the brush, turning it into the eraser.
     */
    private int mode = -1; // 选中的画笔类型

    private boolean initialized = false;

    /**
     * Index into thumbs for the brush shader. Every stroke start and end resets it to 0.
     */
    private int thumbIndex = 0;

    // 底图的显示区域
    private Rect bounds = null;

    private boolean hidden = false;

    /**
     * Scale applied to the whole layered drawing in onDraw. Only animateScale and resetCanvas
     * change it.
     */
    private Matrix matrix = null;
    /**
     * Anchor points for the two extra handles drawn during animation. They are set once in
     * setBitmap from the view size.
     */
    private float[] startHandle = null;
    private float[] endHandle = null;
    boolean animating = false;

    public CourseView(Context context) {
        super(context);
        init();
    }

    public CourseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Builds the brush with the default 18dp width, then keeps the view invisible for 100 ms. The
     * Runnable re-lays out and shows the view on the handler's thread.
     */
    private void init() {
        matrix = new Matrix();

        Context context = getContext();
        setLayerType(LAYER_TYPE_SOFTWARE, brushPaint);
        defaultStrokeWidth = DensityUtil.dp2px(context, 18);
        updatePaint();
        this.setVisibility(INVISIBLE);
        // 延迟0.1秒再显示
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestLayout();
                setVisibility(VISIBLE);
            }
        }, 100);
    }

    /**
     * Rebuilds brushPaint from scratch but carries over the current stroke width, so a mode or
     * thumb change keeps the width. In eraser mode the CLEAR transfer mode wipes mask pixels under
     * the stroke. Otherwise the current thumb tiles as a shader, and with no thumb the stroke is
     * plain white.
     */
    private void updatePaint() {
        float strokeWidth = defaultStrokeWidth;
        if (brushPaint != null) {
            strokeWidth = brushPaint.getStrokeWidth();
        }
        brushPaint = new Paint();
        brushPaint.setAntiAlias(true);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeWidth(strokeWidth);
        brushPaint.setColor(Color.WHITE);
        if (mode == 0) {
            // eraser
            brushPaint.setAlpha(0);
            brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            Bitmap thumb = getPaintBmp();
            if (thumb != null) {
                BitmapShader paintBmp = new BitmapShader(thumb, BitmapShader.TileMode.REPEAT, BitmapShader.TileMode.REPEAT);
                brushPaint.setShader(paintBmp);
            }
        }
    }

    /**
     * Both axes use the width-based factor so the aspect ratio is kept. For example, with width
     * 960 the factor is 0.6667 and (438, 1130) maps to (292, 753.3). Types other than 0, 1 and 2
     * are ignored without a redraw.
     */
    private void dispatchPoint(int type, float x, float y) {
        float sx = x;
        float sy = y;
        float widthScale = width/1440f;
        float heightScale = widthScale;
        sx *= widthScale;
        sy *= heightScale;
        switch (type) {
            case 0:
                startStroke(sx, sy);
                invalidate();
                break;

            case 1:
                endStroke(sx, sy);
                invalidate();
                break;

            case 2:
                moveStroke(sx, sy);
                invalidate();
                break;
        }
    }

    /**
     * Scripted strokes: each array starts with a type 0 point, continues with type 2 points and
     * ends with a type 1 point. Coordinates are in the 1440-wide reference space, and the last
     * value is the point's time.
     */
    public static CoursePoint[] CURVE_POINTS_1 = new CoursePoint[]{new CoursePoint(0, 438, 1130, 0), new CoursePoint(2, 438, 1130, 97), new CoursePoint(2, 474.92044f, 1119, 188), new CoursePoint(2, 510.97113f, 1117, 284), new CoursePoint(2, 536.34174f, 1122, 367), new CoursePoint(2, 566.0915f, 1134.061f, 447), new CoursePoint(2, 595.8261f, 1150.4131f, 538), new CoursePoint(2, 613.7239f, 1159, 616), new CoursePoint(2, 628.2559f, 1166, 710), new CoursePoint(2, 644.2663f, 1172.6332f, 787), new CoursePoint(2, 659.8314f, 1176.9156f, 863), new CoursePoint(2, 676.25964f, 1180, 939), new CoursePoint(2, 691.2434f, 1185, 1015), new CoursePoint(2, 706.8355f, 1187, 1096), new CoursePoint(2, 726.5516f, 1189, 1173), new CoursePoint(2, 740.6463f, 1190, 1247), new CoursePoint(2, 760.9924f, 1190, 1344), new CoursePoint(2, 775.44305f, 1190, 1442), new CoursePoint(2, 784.82666f, 1190, 1519), new CoursePoint(2, 792.08905f, 1186.9109f, 1594), new CoursePoint(2, 805.4624f, 1184.5376f, 1670), new CoursePoint(2, 815.4625f, 1182.2687f, 1744), new CoursePoint(2, 827.07117f, 1179, 1819), new CoursePoint(2, 835.88556f, 1174.5573f, 1895), new CoursePoint(2, 845, 1175, 1969), new CoursePoint(1, 845, 1175, 1969)};
    public static CoursePoint[] CURVE_POINTS_2 = new CoursePoint[]{new CoursePoint(0, 818, 842, 0), new CoursePoint(2, 818, 842, 98), new CoursePoint(2, 844.4034f, 824.29834f, 382), new CoursePoint(2, 857.28644f, 820, 457), new CoursePoint(2, 869.4596f, 816.5404f, 514), new CoursePoint(2, 885.77875f, 813, 569), new CoursePoint(2, 896.20557f, 811, 623), new CoursePoint(2, 907.567f, 809, 678), new CoursePoint(2, 922.56775f, 808, 733), new CoursePoint(2, 934.1157f, 808, 789), new CoursePoint(2, 946.46606f, 811, 845), new CoursePoint(2, 964.20245f, 814, 900), new CoursePoint(2, 977.0147f, 818, 954), new CoursePoint(2, 986.69543f, 821, 1010), new CoursePoint(2, 996.78503f, 825, 1065), new CoursePoint(2, 1007.3342f, 828, 1119), new CoursePoint(2, 1017, 832, 1174), new CoursePoint(1, 1017, 832, 1175)};
    public static CoursePoint[] CURVE_POINTS_3 = new CoursePoint[]{new CoursePoint(0, 456, 883, 0), new CoursePoint(2, 484.9244f, 875, 115), new CoursePoint(2, 514.72473f, 872, 170), new CoursePoint(2, 568.5193f, 867, 245), new CoursePoint(2, 632.9955f, 870.1106f, 315), new CoursePoint(2, 727.9967f, 875, 387), new CoursePoint(2, 773.45f, 877, 441), new CoursePoint(2, 814.0317f, 882.0106f, 496), new CoursePoint(2, 875.4202f, 895.4033f, 572), new CoursePoint(2, 908.3509f, 906.1754f, 632), new CoursePoint(2, 947.4087f, 924.7634f, 690), new CoursePoint(2, 973.7159f, 935.3579f, 748), new CoursePoint(2, 1007.39984f, 952.9332f, 806), new CoursePoint(2, 1030.5317f, 968.53174f, 869), new CoursePoint(2, 1042, 977.051f, 947), new CoursePoint(2, 1045, 981.6885f, 1003), new CoursePoint(2, 1045, 984.3202f, 1058), new CoursePoint(2, 1045, 986.9414f, 1113), new CoursePoint(2, 1045, 989, 1169), new CoursePoint(2, 1037.5889f, 990, 1226), new CoursePoint(2, 1028.8395f, 991, 1282), new CoursePoint(2, 1008.5389f, 987.13477f, 1338), new CoursePoint(2, 986.33887f, 983, 1394), new CoursePoint(2, 962.6332f, 979, 1451), new CoursePoint(2, 934.4031f, 974, 1507), new CoursePoint(2, 911.167f, 969, 1564), new CoursePoint(2, 880.0611f, 962, 1620), new CoursePoint(2, 850.7616f, 957.55237f, 1677), new CoursePoint(2, 817.6064f, 952.3213f, 1733), new CoursePoint(2, 770.82446f, 941.9415f, 1792), new CoursePoint(2, 737.863f, 934.7726f, 1850), new CoursePoint(2, 687.97894f, 926, 1924), new CoursePoint(2, 656.1037f, 924, 1982), new CoursePoint(2, 612.7953f, 922, 2037), new CoursePoint(2, 573.6389f, 925, 2093), new CoursePoint(2, 533.8952f, 927.5864f, 2148), new CoursePoint(2, 496.58508f, 933.88293f, 2203), new CoursePoint(2, 464.5434f, 940.1522f, 2260), new CoursePoint(2, 448.29788f, 947.3511f, 2316), new CoursePoint(2, 431.7388f, 960.2612f, 2371), new CoursePoint(2, 423.07294f, 973.8541f, 2427), new CoursePoint(2, 418, 990.12476f, 2483), new CoursePoint(2, 415.60565f, 999, 2539), new CoursePoint(2, 415, 1000.5f, 2594), new CoursePoint(2, 415, 996.89124f, 2672), new CoursePoint(2, 430.3952f, 987.5349f, 2756), new CoursePoint(2, 461.58817f, 974.27454f, 2841), new CoursePoint(2, 484.1451f, 967.95166f, 2899), new CoursePoint(2, 506.94193f, 963.7645f, 2954), new CoursePoint(2, 550.8229f, 957.4354f, 3010), new CoursePoint(2, 588.7824f, 951.2029f, 3066), new CoursePoint(2, 636.91473f, 945, 3122), new CoursePoint(2, 700.88464f, 947.2693f, 3178), new CoursePoint(2, 743.9373f, 956.125f, 3233), new CoursePoint(2, 778.81647f, 964.7633f, 3289), new CoursePoint(2, 821.20154f, 981.0403f, 3345), new CoursePoint(2, 847.0254f, 993.6836f, 3400), new CoursePoint(2, 868.60626f, 1007.6063f, 3454), new CoursePoint(2, 893.4384f, 1024.6256f, 3508), new CoursePoint(2, 910.2207f, 1038.2207f, 3562), new CoursePoint(2, 923.58905f, 1050.589f, 3616), new CoursePoint(2, 937.45056f, 1061.967f, 3670), new CoursePoint(2, 953.8655f, 1076.731f, 3725), new CoursePoint(2, 961.0623f, 1083.0623f, 3780), new CoursePoint(2, 966.1251f, 1088, 3837), new CoursePoint(2, 968, 1088, 3890), new CoursePoint(1, 968, 1088, 3891)};
    public static CoursePoint[] CURVE_POINTS_4 = new CoursePoint[]{new CoursePoint(0, 458, 1022, 0), new CoursePoint(2, 462, 1046.203f, 408), new CoursePoint(2, 469, 1059.4956f, 503), new CoursePoint(2, 473.81793f, 1074.818f, 579), new CoursePoint(2, 477, 1087.1744f, 653), new CoursePoint(2, 484.5439f, 1105.0879f, 727), new CoursePoint(2, 491, 1118.83f, 799), new CoursePoint(2, 500.2662f, 1138.2662f, 904), new CoursePoint(2, 505.60693f, 1150.6069f, 977), new CoursePoint(2, 508.94516f, 1159.9452f, 1049), new CoursePoint(2, 514, 1174.4071f, 1121), new CoursePoint(2, 517, 1190.1033f, 1203), new CoursePoint(2, 512.96466f, 1202.0354f, 1298), new CoursePoint(2, 506.70044f, 1203, 1371), new CoursePoint(2, 490.33755f, 1195.3375f, 1452), new CoursePoint(2, 471.95752f, 1177.915f, 1546), new CoursePoint(2, 460.57538f, 1156.7262f, 1628), new CoursePoint(2, 453, 1130.6414f, 1723), new CoursePoint(2, 440, 1091.3693f, 1796), new CoursePoint(2, 436.51044f, 1068.5314f, 1870), new CoursePoint(2, 430.17447f, 1037.6979f, 1945), new CoursePoint(2, 429, 1025, 2017), new CoursePoint(1, 429, 1025, 2018)};

    /**
     * Starts a new path at the point and draws it once into the mask so a lone tap still leaves a
     * dot. Uses canvas, so setBitmap must have run.
     */
    private void startStroke(float x, float y) {
        thumbIndex = 0;
        pendingStrokes.clear();

        currentStroke = new CourseStroke();
        currentStroke.thumbs = thumbs;

        currentPath = new Path();
        currentStroke.path = currentPath;

        currentPath.moveTo(x, y);
        canvas.drawPath(currentPath, brushPaint);

        lastX = x;
        lastY = y;
    }

    /**
     * Points closer than 4 px on both axes are dropped. Accepted points extend the path with a
     * quadratic curve whose control point is the previous point and whose end is the midpoint,
     * which smooths corners. For example, last (100, 100) and new (106, 101) give quadTo(100, 100,
     * 103, 100.5). The whole path is redrawn into the mask each time.
     */
    private void moveStroke(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        // 至少移动4像素才记录下来
        if (dx >= 4 || dy >= 4) {
            if (currentPath != null) {
                currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (lastY + y) / 2);
                canvas.drawPath(currentPath, brushPaint);
            }

            lastX = x;
            lastY = y;
        }
    }

    /**
     * Closes the path with a line to the last accepted point, not to the given point, then records
     * the stroke. Resetting lastX and lastY to -1 moves the pen tip off the visible area.
     */
    private void endStroke(float x, float y) {
        if (currentPath != null) {
            currentPath.lineTo(lastX, lastY);
            canvas.drawPath(currentPath, brushPaint);
        }
        if (currentStroke != null) {
            strokes.add(currentStroke);
        }

        currentPath = null;
        lastX = -1;
        lastY = -1;

        thumbIndex = 0;
    }

    /**
     * Returns null when there are no thumbs or the index is past the end, and updatePaint then
     * leaves the brush without a shader.
     */
    private Bitmap getPaintBmp() {
        if (thumbs == null || thumbs.length <= thumbIndex) {
            return null;
        }

        return thumbs[thumbIndex];
    }

    /**
     * Wipes the mask and drops the recorded strokes. The brush settings stay as they are.
     */
    public void clear() {
        resetCanvas();

        strokes.clear();
        pendingStrokes.clear();
    }

    public float getPaintWidth() {
        return brushPaint.getStrokeWidth();
    }

    /**
     * 添加一个曲线点
     *
     * @param p 曲线点
     */
    public void addPoint(CoursePoint p) {

        dispatchPoint(p.type, p.x, p.y);
    }

    /**
     * 重置画布，即清除所有的MASK内容
     */
    public void resetCanvas() {
        animating = false;
        if (matrix != null) {
            matrix.reset();
        }
        if (mask != null) {
            mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(mask);
            invalidate(); // 需要刷新
        }
    }

    public void setHidden(boolean isHidden) {
        hidden = isHidden;
        invalidate(); // 需要刷新
    }

    /**
     * Animates the matrix scale from 1 to scale about the view centre. The last frame delivers the
     * end value exactly, which is how completion is detected. postInvalidate is used to redraw
     * each frame.
     */
    public void animateScale(final long duration, final float scale, final ResultCallback<Boolean> callback) {
        animating = true;

        ValueAnimator va = ValueAnimator.ofFloat(1, scale);
        va.setDuration(duration);
        va.setInterpolator(new AccelerateInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                matrix.reset();
                matrix.postScale(value, value, width / 2, height / 2);

                if (value == scale && callback != null) {
                    animating = false;
                    callback.onResultAttached(true);
                }

                postInvalidate();
            }
        });
        va.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The outer layer holds the matrix-transformed background and masked overlay, so the scale
        // applies to both.
        int sc = canvas.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);
        canvas.concat(matrix);

        // 先画底图
        if (background != null) {
            paint.setXfermode(null);
            canvas.drawBitmap(background, null, bounds, paint);
        }

        if (!hidden) {
            // The inner layer isolates DST_IN, so the mask trims only the overlay and leaves the
            // background below intact.
            int ssc = canvas.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);

            // 用颜料图层覆盖底图
            if (overlay != null) {
                canvas.drawBitmap(overlay, null, bounds, paint);
            }

            // 用MASK来控制图层只露出MASK中的内容。
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            if (mask != null) {
                canvas.drawBitmap(mask, 0, 0, paint);
            }

            paint.setXfermode(null);
            canvas.restoreToCount(ssc);
        }

        // The pen tip is drawn after the layers are restored, so the matrix is not applied. The
        // position is mapped by hand to follow the scale.
        canvas.restoreToCount(sc);

        // 画笔头
        if (handle != null) {
            float[] xy = new float[]{lastX, lastY};
            matrix.mapPoints(xy);
            canvas.drawBitmap(handle, xy[0] - handle.getWidth() / 2, xy[1] - handle.getHeight() / 2, null);
        } else {
            // Without a handle bitmap the position is not mapped through the matrix.
            canvas.drawPoint(lastX, lastY, brushPaint);
        }

        // The two extra handles are offset 10 px in opposite diagonal directions from their mapped
        // anchors.
        if (animating && handle != null) {
            float[] xy = new float[2];
            // 动画中可以显示上下两个指针。
            if (startHandle != null) {
                xy[0] = startHandle[0];
                xy[1] = startHandle[1];
                matrix.mapPoints(xy);
                canvas.drawBitmap(handle, xy[0] - handle.getWidth() / 2 - 10, xy[1] - handle.getHeight() / 2 + 10, null);
            }

            if (endHandle != null) {
                xy[0] = endHandle[0];
                xy[1] = endHandle[1];
                matrix.mapPoints(xy);
                canvas.drawBitmap(handle, xy[0] - handle.getWidth() / 2 + 10, xy[1] - handle.getHeight() / 2 - 10, null);
            }
        }
    }

    /**
     * The bitmaps are replaced on every call, but sizing runs only on the first call with a
     * non-null background. Width is fixed at 320dp and height keeps the background's aspect ratio
     * in integer arithmetic. For example, a 1080×1440 background at 960 px width gives height
     * 1280, startHandle (320, 853) and endHandle (640, 426). The view must already have layout
     * params, that is, it must be inside a parent.
     */
    public void setBitmap(Bitmap bmp, Bitmap ovlay, Bitmap hdl) {
        background = bmp;
        overlay = ovlay;
        handle = hdl;

        if (!initialized && background != null) {
            initialized = true;
            width = DensityUtil.dp2px(getContext(), 320);
            height = background.getHeight() * width / background.getWidth();
            startHandle = new float[]{width / 3, height * 2 / 3};
            endHandle = new float[]{width * 2 / 3, height / 3};

            getLayoutParams().width = width;
            getLayoutParams().height = height;

            bounds = new Rect(0, 0, width, height);
            mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(mask);
        }
    }

    /**
     * The brush is rebuilt only when the mode actually changes.
     */
    public void setMode(int m) {
        if (mode != m) {
            mode = m;
            updatePaint();
        }
    }

    /**
     * The parameter shadows the width field. updatePaint runs first so the new width is not
     * replaced by the old one it carries over.
     */
    public void setPaintWidth(float width) {
        updatePaint();
        brushPaint.setStrokeWidth(width);
    }

    /**
     * Restarts at the first thumb so the brush shader comes from the new array.
     */
    public void setThumb(Bitmap[] ts) {
        thumbs = ts;
        thumbIndex = 0;
        updatePaint();
    }

    /**
     * A scripted input sample in the 1440-wide reference space.
     */
    public static class CoursePoint {
        public CoursePoint(int ty, float x0, float y0, long curTime) {
            type = ty;
            x = x0;
            y = y0;
            time = curTime;
        }

        int type; // 这个点的类型 0：落笔，1：提笔，2，游走
        float x;
        float y;
        public long time;
    }

    /**
     * A finished or active stroke: its path and the thumbs it was painted with.
     */
    private static class CourseStroke {
        Path path;
        Bitmap[] thumbs;
        private List<CoursePoint> points = new ArrayList<>();
    }
}
