/*
 * Draws a row of text tabs over a rounded background, with a rounded highlight that slides from
 * the previously selected tab to the newly selected one, and reports the choice once the slide
 * finishes. The constructor reads XML attributes before it builds the paints and the animator,
 * because initPaints takes tabCount and the paint colors from the fields that readAttributes
 * fills. onMeasure widens tabWidth to fit the widest title and sizes the view. onDraw places the
 * highlight from previousIndex, selectedIndex and animationFraction. onTouchEvent sets those
 * indices on a tap and starts the animator, whose frames redraw the view and whose end calls the
 * listener.
 */
package com.cydelor.editor.stroke;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;

import com.cydelor.common.utils.DensityUtil;
import com.cydelor.fxeditor.R;

/**
 * 背景滑动tab
 * 
 */
public class TabBgScrollView extends View {
    private int viewWidth, viewHeight; // 控件的宽高
    private String[] titles; // 标题列表
    private int textColor; // 文字颜色
    private int textSize; // 文字大小
    private int mainColor, subColor; // 横条背景颜色
    private int tabCount; // 项目个数
    private float tabWidth; // 单个项目宽度
    private float padding;
    /**
     * Extra offset added per tab index when tabs are placed. It is read as whole pixels and
     * defaults to -1 px, so by default each later tab is pulled one more pixel to the left.
     */
    private float paddingSide; // 项目间距
    private boolean isTracking; // 是否跟踪事件
    private float touchDownX, touchDownY; // Touch时的x,y
    /**
     * Tab under the finger at ACTION_DOWN; a tap selects only if ACTION_UP resolves to this same
     * index.
     */
    private int touchIndex = 0; // 触碰的项目下标
    /**
     * previousIndex is where the highlight slide starts and selectedIndex is where it ends and
     * what is reported. Both start at 0.
     */
    private int previousIndex, selectedIndex; // 之前选择的，现在选择的项目下标
    /**
     * Progress of the slide from 0 to 1. The animator writes it, onDraw interpolates with it, and
     * onTouchEvent ignores touches while it lies strictly between 0 and 1.
     */
    private float animationFraction; // 动画值
    private int duration; // 动画时长

    private int touchSlop; // 系统统一touch滑动距离

    private Paint mainPaint, subPaint; // 主|次背景
    private Paint textPaint; // 文字画笔
    private Paint highlightTextPaint;

    private Rect bgRect; // 子背景
    private RectF bgRectF; // 子背景
    private ValueAnimator animator; // 动画
    private OnTabSelectedListener onTabSelectedListener; // Tab滑动事件监听
	private int textHighColor;// 每个按钮被选中时 文字高亮颜色
	/**
	 * Set in onMeasure to about half the measured spec height, so the backgrounds and the
	 * highlight are drawn as pills.
	 */
	private float cornerRadius;

    public TabBgScrollView(Context context) {
        this(context, null);
    }

    public TabBgScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabBgScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initPaints(context);
    }


    /**
     * 获取文字高度
     * 计算方式: 上下 padding 各 1px
     *
     * @param paint 文本画笔
     */
    private float getTextHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Returns half of (the rounded-up span from top to descent, plus 2). For example, a span
        // of 33.2 px gives ceil 34, plus 2 is 36, halved is 18. onDraw adds this value to the view
        // height and halves the sum to get the text baseline.
        return (float) ((Math.ceil(fm.descent - fm.top) + 2)/2.0);
    }

    /**
     * 加载画笔
     * 
     */
    private void initPaints(Context context) {
        // A move farther than this from the down point, on either axis, ends tap tracking.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // titles is filled by readAttributes, so that call must come first. With no titles, onDraw
        // and onTouchEvent do nothing.
        tabCount = titles != null ? titles.length : 0;
        bgRect = new Rect();
        bgRectF = new RectF();

        mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mainPaint.setColor(mainColor);

        subPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        subPaint.setColor(subColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColor);
        
        highlightTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightTextPaint.setTextSize(textSize);
        highlightTextPaint.setTextAlign(Paint.Align.CENTER);
        highlightTextPaint.setColor(textHighColor);

        // Runs linearly from 0 to 1 over duration; each frame stores the value and redraws.
        animator = ValueAnimator.ofFloat(0, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animationFraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // 动画结束后通知
                if (animationFraction == 1.0f && onTabSelectedListener != null) {
                    onTabSelectedListener.onTabSelected(selectedIndex);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * 读取属性
     * 
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.TabBgScrollView);

        String titleStr = attrArray.getString(R.styleable.TabBgScrollView_tabv_title);
        // Titles come as one string split on semicolons, so "A;B;C" gives three tabs.
        titles = (titleStr != null) ? titleStr.split(";") : null;
        textSize = (int) attrArray.getDimension(R.styleable.TabBgScrollView_tabv_textSize,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics()));
        mainColor = attrArray.getColor(R.styleable.TabBgScrollView_tabv_colorMain, Color.parseColor("#FF4081"));
        textColor = attrArray.getColor(R.styleable.TabBgScrollView_tabv_textColor,
                Color.parseColor("#FF4081"));
        subColor = attrArray.getColor(R.styleable.TabBgScrollView_tabv_colorSub, Color.parseColor("#ffffff"));
        textHighColor = attrArray.getColor(R.styleable.TabBgScrollView_tabv_textHighColor,
                Color.parseColor("#ffffff"));
        // Padding defaults to 2 px. Both spacings are truncated to whole pixels before being
        // stored as floats.
        padding = (int) attrArray.getDimension(R.styleable.TabBgScrollView_tabv_padding, 2);
        paddingSide = (int) attrArray.getDimension(R.styleable.TabBgScrollView_tabv_paddingSide, -1);
        duration = attrArray.getInteger(R.styleable.TabBgScrollView_tabv_duration, 250);
        // Starting tab width; onMeasure may widen it to fit the longest title.
        tabWidth = attrArray.getDimension(R.styleable.TabBgScrollView_tabv_tab_width, DensityUtil.dp2px(context, 98));
        attrArray.getDimension(R.styleable.TabBgScrollView_tabv_tab_height, DensityUtil.dp2px(context, 28));

        attrArray.recycle();
    }

    private void startAnimation() {
        cancelAnimation();
        if (animator != null) {
            animator.start();
        }
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    /**
     * 获取当前选择下标
     * 
     * @return 当前选择下标
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no titles, nothing is drawn.
        if (tabCount <= 0) {
            return;
        }
        // 绘制背景:次背景
        bgRect.set(0, 0, viewWidth, viewHeight);
        bgRectF.set(bgRect);
        canvas.drawRoundRect(bgRectF, cornerRadius, cornerRadius, subPaint);
        // 绘制背景:次背景
        bgRect.set((int) padding, (int) padding, (int) (viewWidth - padding),
                (int) (viewHeight - padding));
        bgRectF.set(bgRect);
        canvas.drawRoundRect(bgRectF, cornerRadius, cornerRadius, subPaint);

        // 绘制背景:主背景
        float mainStartX = padding + previousIndex * tabWidth + previousIndex * paddingSide;
        float mainEndX = padding + selectedIndex * tabWidth + selectedIndex * paddingSide;
        float curMainX = mainStartX + ((mainEndX - mainStartX) * animationFraction);
        bgRect.set((int) curMainX, 0, (int) (curMainX + tabWidth), viewHeight);
        bgRectF.set(bgRect);
        canvas.drawRoundRect(bgRectF, cornerRadius, cornerRadius, mainPaint);

        // 绘制文字
        int textHeight = (int) getTextHeight(textPaint);
        // Text baseline; for example, a height of 60 and a textHeight of 18 give 39.
        int centerY = (viewHeight + textHeight) / 2;
        for (int i = 0; i < tabCount; i++) {
            // Center of tab i, using the same spacing as the highlight.
            float textX = padding + i * tabWidth + tabWidth / 2 + i * paddingSide;
            // 上一项目
            float startIndex = curMainX + tabWidth / 2 - paddingSide;
            if (startIndex < 0) {
                startIndex = 0;
            }
            int startItemIndex = (int) (startIndex / tabWidth);
            if (startItemIndex == i && (startItemIndex == selectedIndex || startItemIndex == previousIndex)) {
            	canvas.drawText(titles[i], textX, centerY, highlightTextPaint);
            }else{
            	canvas.drawText(titles[i], textX, centerY, textPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // viewHeight keeps the height from the spec. The measured height adds padding above and
        // below, and the width is rebuilt from the tabs, ignoring the width spec.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        cornerRadius = (viewHeight + 0.5f) / 2.0f;
        if (titles == null) {
            return;
        }
        // 计算tabWidth
        float maxWidth = 0;
        // 确定tabWidth与控件大小
        for (String title : titles) {
            float itemWidth = textPaint.measureText(title);
            if (itemWidth >= maxWidth) {
                maxWidth = itemWidth;
            }
        }
        // Across repeated measures tabWidth only grows here and never shrinks.
        if (maxWidth > this.tabWidth) {
            this.tabWidth = maxWidth;
        }
        // 计算控件宽度
        viewWidth = (int) (tabWidth * titles.length + paddingSide * (titles.length - 1))
                + (int) padding * 2;

        setMeasuredDimension(viewWidth, (int) (viewHeight + padding * 2.0f));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tabCount <= 0) {
            return false;
        }
        // Touches during a slide are dropped, so the indices cannot change mid-animation.
        if (animationFraction != 0f && animationFraction != 1f) {
            return false;
        }
        boolean changed = false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_CANCEL:
            isTracking = false;
            break;
        case MotionEvent.ACTION_UP:
            if (isTracking && (x >= 0 && x <= viewWidth) && (y >= 0 && y <= viewHeight)) {
                // The tab index comes from x. For example, x 150, paddingSide 10 and tabWidth 100
                // give 1.4, which becomes 1, then clamped to 0..tabCount-1. The selection changes
                // only if this index matches the one from ACTION_DOWN.
                int selectedIndex = Math.min(Math.max((int) ((x - paddingSide) / tabWidth), 0), tabCount - 1);
                if (selectedIndex == touchIndex) {
                    // 保存当前设置下标
                    previousIndex = this.selectedIndex;
                    this.selectedIndex = selectedIndex;
                    changed = true;
                    startAnimation();
                }
            }
            break;
        case MotionEvent.ACTION_DOWN:
            // 设置跟踪参数
            touchDownX = x;
            touchDownY = y;
            touchIndex = Math.max((int) ((x - paddingSide) / tabWidth), 0);
            touchIndex = Math.min(touchIndex, tabCount - 1);
            isTracking = true;
            // Returning false when the down lands on the already selected tab means no later
            // events of that gesture reach this view, so re-tapping the current tab does nothing.
            changed = touchIndex != selectedIndex;
            break;
        case MotionEvent.ACTION_MOVE:
            // Moving beyond touchSlop turns the gesture into a non-tap. The false return then
            // reports the event as not consumed.
            if (isTracking && (Math.abs(x - touchDownX) > touchSlop || Math.abs(y - touchDownY) > touchSlop)) {
                isTracking = false;
            }
            changed = isTracking;
            break;
        default:
            // All other actions go to View's default handling.
            return super.onTouchEvent(event);
        }

        return changed;
    }

    /**
     * 单机事件监听器
     */
    public interface OnTabSelectedListener {
        /**
         * Called when a tab enters the selected state.
         * 
         * @param position The position of the tab that was selected
         */
        void onTabSelected(int position);
    }

    public void setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
        this.onTabSelectedListener = onTabSelectedListener;
    }

    /**
     * 修改标题，重新计算项目宽度并重绘
     * 
     */
    public void setTitle(String[] title) {
        // Null or empty arrays are ignored and the old titles stay.
        if (title == null || title.length <= 0) {
            return;
        }
        this.titles = title;
        tabCount = titles.length;
        if(tabCount <= 0){
            tabCount = 1;
        }
        // The width is split evenly after subtracting paddingSide twice; for example, a viewWidth
        // of 300, a paddingSide of 10 and 3 titles give 93.33. Only a redraw is posted, so the
        // measured size is not recomputed here.
        tabWidth = (viewWidth - this.paddingSide * 2)/tabCount;
        postInvalidate();
    }

}
