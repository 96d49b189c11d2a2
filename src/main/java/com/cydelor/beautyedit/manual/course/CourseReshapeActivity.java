/*
 * Plays a self-running tutorial of the manual reshape tool. A fixed before-image is rendered
 * through EffectRender in a GL texture view, a recorded drag gesture is replayed into that view,
 * and the result is then flashed against the original. The play button or the autoplay extra calls
 * startPlayback, whose background thread posts message 5 once per TouchStep; the handler turns
 * each step into a MotionEvent, moves the white dot and feeds the view. The UP step schedules
 * message 1, which with messages 3 and 4 toggles compare mode once and then either finishes the
 * activity or resets it for a replay. After setup, every EffectRender call goes through
 * renderView.queueEvent, and onPause clears all pending messages and finishes the activity.
 */
package com.cydelor.beautyedit.manual.course;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydelor.advanceditor.editbase.base.ResultCallback;
import com.cydelor.beautyedit.R;
import com.cydelor.common.utils.DensityUtil;
import com.cydelor.facetune.gles.EffectRender;
import com.cydelor.facetune.gles.GLTextureViewImpl;
import com.cydelor.mediabridgelib.util.ScreenSizeUtil;

/**
 * 手动美颜使用教程
 */
public class CourseReshapeActivity extends Activity {

    private GLTextureViewImpl renderView = null;
    private EffectRender effectRender = null;
    /**
     * compareButton and compareDot mirror the state set by setCompareState; the dot is visible
     * only while compare mode is on.
     */
    protected ImageView compareButton = null;
    protected ImageView compareDot = null;
    protected ImageView playButton = null;
    protected ImageView moveDot = null;
    protected LinearLayout itemLayout = null;
    // 9: 亮眼, 14: 磨皮, 17: 美白牙齿, 25: 塑形
    protected int mode = 25;
    /**
     * Read from the "autoplay" intent extra. When true, playback starts 1300 ms after onCreate,
     * and the activity finishes after one round instead of resetting.
     */
    private boolean autoPlay = false;

    /**
     * Its left and top are subtracted from every replayed coordinate, so events land relative to
     * this layout rather than to the screen.
     */
    private View mainLayout = null;


    /**
     * Posted with a delay for autoplay and removed on a play click and in onPause; removeCallbacks
     * only matches this same runnable reference.
     */
    private Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            startPlayback();
        }
    };

    /**
     * Counts compare flashes in the current round. Message 3 reads its parity, and resetState sets
     * it back to 0.
     */
    private int cycleCount = 0;
    /**
     * Holds 1 while the simulated drag is replaying, and only then does message 5 move and show
     * the white dot; the move thread sets it back to 0 after its last step.
     */
    private int moveState = 0;
    /**
     * Kept so that onDestroy can interrupt a replay still in progress.
     */
    private Thread moveThread = null;

    /**
     * Places the dot at 90 percent of the event coordinates, applied as translations from the
     * dot's layout position.
     */
    private void setDotPosition(float x, float y) {
        float scale = 0.9f;
        moveDot.setTranslationX(x * scale);
        moveDot.setTranslationY(y * scale);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Builds one tool tab: centred 10dip text from the string resource id, with the icon drawn
     * above it. The color state list and selector background make setSelected change its look.
     */
    protected TextView createMenuItem(ColorStateList colorStateList, int id, Drawable image) {
        TextView textView = new TextView(this);
        textView.setTextColor(colorStateList);
        textView.setGravity(Gravity.CENTER);
        textView.setText(id);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        textView.setBackgroundResource(R.drawable.editor_sub_menu_item_bg_selector);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
        return textView;
    }

    /**
     * Always adds the move tab first, then the tabs for the current mode, then an eraser tab for
     * any mode except 25. The default mode 25 gives three tabs: move, reshape and refine, while an
     * unknown mode gets only move and eraser. Every tab shares the row equally through weight 1
     * and 6dp side margins.
     */
    protected void addMenuItems() {
        Resources resources = getResources();
        ColorStateList colorStateList = resources.getColorStateList(R.color.adedit_color_textview);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;
        params.leftMargin = params.rightMargin = DensityUtil.dp2px(this, 6.0f);

        TextView menuItem = createMenuItem(colorStateList, R.string.adedit_editbeauty_manualmove,
                resources.getDrawable(R.drawable.adedit_editor_beauty_manual_move_selector));
        menuItem.setId(R.id.editor_beauty_manual_move);
        itemLayout.addView(menuItem, params);

        switch (mode) {
            case 17:
                menuItem = createMenuItem(colorStateList, R.string.adedit_editbeauty_manualwhiteteeth,
                        resources.getDrawable(R.drawable.adedit_edit_btn_teeth_white_select));
                menuItem.setId(R.id.editor_beauty_manual_whiteteeth);
                itemLayout.addView(menuItem, params);
                break;
            case 14:
                menuItem = createMenuItem(colorStateList, R.string.adedit_editbeauty_manualsmooth,
                        resources.getDrawable(R.drawable.adedit_edit_btn_skin_soft_select));
                menuItem.setId(R.id.editor_beauty_manual_smooth);
                itemLayout.addView(menuItem, params);

                TextView smootherItem = createMenuItem(colorStateList, R.string.adedit_editbeauty_manualsmoother,
                        resources.getDrawable(R.drawable.adedit_editor_beauty_manual_smoother_selector));
                smootherItem.setId(R.id.editor_beauty_manual_smoother);
                itemLayout.addView(smootherItem, params);
                break;
            case 9:
                menuItem = createMenuItem(colorStateList, R.string.adedit_eye_bright,
                        resources.getDrawable(R.drawable.adedit_edit_btn_eye_bright_select));
                menuItem.setId(R.id.editor_beauty_manual_brighteye);
                itemLayout.addView(menuItem, params);
                break;
            case 25:
                menuItem = createMenuItem(colorStateList, R.string.adedit_edt_lbl_reshape_reshape,
                        resources.getDrawable(R.drawable.adedit_edit_btn_reshape_select));
                menuItem.setId(R.id.editor_beauty_manual_reshape);

                TextView refine = createMenuItem(colorStateList, R.string.adedit_edt_lbl_reshape_refine,
                        resources.getDrawable(R.drawable.adedit_editor_beauty_manual_refine_selector));
                refine.setId(R.id.editor_beauty_manual_refine);

                itemLayout.addView(menuItem, params);
                itemLayout.addView(refine, params);
                break;
            default:
                break;
        }
        if (mode != 25) {
            menuItem = createMenuItem(colorStateList, R.string.adedit_editbeauty_manualeraser,
                    resources.getDrawable(R.drawable.adedit_editor_beauty_manual_eraser_selector));
            menuItem.setId(R.id.editor_beauty_manual_eraser);
            itemLayout.addView(menuItem, params);
        }
    }

    /**
     * Sets moveState to 1 and starts a thread that posts message 5 once per TouchStep, about 35 ms
     * apart, so the 28 recorded steps replay in roughly one second. The listener receives true
     * only if the loop completes; an interrupt ends the thread early without calling it and leaves
     * moveState at 1.
     */
    public void startMove(final ResultCallback<Boolean> listener) {
        moveState = 1;
        moveThread = new Thread("CourseReshapeActivityMove") {
            @Override
            public void run() {
                for (int i = 0; i < touchSteps.length; i++) {
                    handler.sendEmptyMessage(5);
                    // wait needs the monitor of the object it is called on, here the thread
                    // itself. wait(35) serves as a 35 ms pause that the interrupt from onDestroy
                    // can cut short.
                    synchronized (this) {
                        try {
                            wait(35);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
                moveState = 0;
                if (listener != null) listener.onResultAttached(true);
            }

        };
        moveThread.start();
    }

    /**
     * Switches the renderer between compare mode 1 and 0 on the view's queue, then requests a
     * frame so the change is drawn, and syncs the button selection and dot visibility. Nothing
     * happens before renderView is set.
     */
    protected void setCompareState(boolean isCompare) {
        if (renderView != null) {
            if (isCompare) {
                renderView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (effectRender != null) {
                            effectRender.setCompareMode(1);
                        }
                    }
                });
                renderView.requestRender();
                compareButton.setSelected(true);
                compareDot.setVisibility(View.VISIBLE);
            } else {
                renderView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (effectRender != null) {
                            effectRender.setCompareMode(0);
                        }
                    }
                });
                renderView.requestRender();
                compareButton.setSelected(false);
                compareDot.setVisibility(View.GONE);
            }
        }
    }



    // 1: 显示对比, 3: 取消对比, 4: 结束一轮演示, 5: 发送下一个模拟触摸事件
    protected Handler handler = new Handler() {
        // Drives one demo round. After the UP step, message 1 raises cycleCount from 0 to 1 and
        // turns compare on. One second later, message 3 turns it off and, seeing an odd count,
        // sends 4 a second after that; an even count would send 1 again for another flash. Message
        // 4 ends the round.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ++ cycleCount;
                    setCompareState(true);
                    handler.sendEmptyMessageDelayed(3, 1000);
                    break;
                case 3: {
                    setCompareState(false);
                    if (cycleCount % 2 == 1) {
                        handler.sendEmptyMessageDelayed(4, 1000);
                    } else {
                        handler.sendEmptyMessageDelayed(1, 1000);
                    }
                    break;
                }
                case 4:
                    if (autoPlay) {
                        finish();
                    } else {
                        resetState();
                    }
                    break;
                case 5:
                    if (renderView != null) {
                        // stepIndex keeps growing across rounds and the modulo wraps it. Because
                        // each round posts exactly touchSteps.length messages, every round begins
                        // on the DOWN step.
                        MotionEvent event = touchSteps[stepIndex++ % touchSteps.length].toMotionEvent(mainLayout.getLeft(), mainLayout.getTop());
                        if (moveState == 1) {
                            setDotPosition(event.getX(), event.getY());
                        }
                        // DOWN shows the dot, MOVE leaves it as it is, and UP hides it and
                        // schedules the compare sequence 600 ms later. Every event still goes to
                        // the render view, whatever the value of moveState.
                        if (moveState == 1 && event.getAction() == MotionEvent.ACTION_DOWN) {
                            moveDot.setVisibility(View.VISIBLE);
                        } else if (moveState == 1 && event.getAction() == MotionEvent.ACTION_MOVE) {
                        } else if (moveState == 1 && event.getAction() == MotionEvent.ACTION_UP) {
                            moveDot.setVisibility(View.INVISIBLE);
                            handler.sendEmptyMessageDelayed(1, 600);
                        }
                        // Passes the synthetic event straight to the view's onTouch rather than
                        // through normal dispatch, so the effect reacts as if the user had
                        // dragged.
                        renderView.onTouch(renderView, event);
                    }
                    break;
            }
        }
    };

    /**
     * Hides the play button for the round; resetState shows it again when message 4 arrives
     * outside autoplay.
     */
    public void startPlayback() {
        playButton.setVisibility(View.GONE);
        startMove(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adedit_dialog_manual_reshape_course);
        mainLayout = findViewById(R.id.rl_mainlayout);
        this.autoPlay = getIntent().getBooleanExtra("autoplay", false);

        moveDot = (ImageView) findViewById(R.id.iv_whitedot_move);

        this.renderView = (GLTextureViewImpl) findViewById(R.id.texture_view);
        // The effect is built from the bitmap's own size, and the same width and height are given
        // to the view through setPicSize.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.adedit_ic_course_beforebeauty);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        this.effectRender = new EffectRender(w, h, bitmap, this);
        this.renderView.setIsCanTouch(true);
        this.renderView.setMoveFlag(true);
        this.renderView.setRenderer(this.effectRender);
        this.renderView.setPicSize(w, h);
        // The view receives the activity's handler, the same one that processes the replay
        // messages.
        this.renderView.setHandler(this.handler);
        this.renderView.setEnabled(false);

        itemLayout = (LinearLayout) findViewById(R.id.ll_courser_manualitem_layout);
        compareButton = (ImageView) findViewById(R.id.iv_course_compare);

        compareDot = (ImageView) findViewById(R.id.iv_course_compare_whitedot);
        compareDot.setVisibility(View.GONE);

        playButton = (ImageView) findViewById(R.id.iv_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels a pending autoplay start so that the delayed runnable does not start
                // playback a second time.
                handler.removeCallbacks(playRunnable);
                startPlayback();
            }
        });

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Tabs must exist before selectMenuItem runs. The reshape tab is selected, which for modes
        // other than 25 matches no tab and leaves all of them unselected.
        addMenuItems();
        selectMenuItem(R.id.editor_beauty_manual_reshape);

        if (renderView != null) {
            // Passes the inverse of the view's current scale with zero offsets to the renderer;
            // resetState repeats the same call after a reset.
            renderView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (effectRender != null) {
                        effectRender.setTransform(1.0f / renderView.getScale(), 0, 0);
                    }
                }
            });
            renderView.setMoveFlag(false);
        }
        if (autoPlay) {
            handler.postDelayed(playRunnable, 1300);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting the move thread breaks its wait, so it stops posting message 5.
        if (moveThread != null) {
            try {
                moveThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (renderView != null) {
            // The renderer is released through the view's queue before the view itself is
            // released.
            renderView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (effectRender != null) {
                        effectRender.release();
                    }
                }
            });
            renderView.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pending autoplay start and every message code are removed before the activity
        // finishes, so a paused tutorial never resumes mid-round.
        if (handler != null) {
            handler.removeCallbacks(this.playRunnable);
            handler.removeMessages(1);
            handler.removeMessages(3);
            handler.removeMessages(4);
            handler.removeMessages(5);
        }
        if (renderView != null) renderView.onPause();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (renderView != null) renderView.onResume();
    }

    /**
     * Prepares a replay: clears the flash counter, resets the renderer and its transform on the
     * view's queue, redraws, resets the view's own transform and shows the play button.
     */
    protected void resetState() {
        cycleCount = 0;
        if (renderView != null) {
            renderView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (effectRender != null) {
                        effectRender.reset();
                        effectRender.setTransform(1.0f / renderView.getScale(), 0, 0);
                    }
                }
            });
            renderView.requestRender();
            renderView.resetTransform();
        }
        if (playButton != null) {
            playButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the child whose id matches as selected and clears every other child.
     */
    protected void selectMenuItem(int id) {
        for (int i = 0, count = itemLayout.getChildCount(); i < count; i++) {
            View view = itemLayout.getChildAt(i);
            if (view.getId() == id) {
                view.setSelected(true);
            } else {
                view.setSelected(false);
            }
        }
    }

    /**
     * One recorded touch sample, made of an action plus coordinates in 1440-wide screen space;
     * coords needs at least two values, x then y.
     */
    public class TouchStep {
        int action;
        float[] coords;
        public TouchStep(long interval, int action, float... coords) {
            this.action = action;
            this.coords = coords;
        }

        // 坐标按 1440 宽度的屏幕录制，按当前屏幕宽度缩放
        public MotionEvent toMotionEvent(float offsetx, float offsety) {
            // Both axes scale by the screen width over 1440, which keeps the gesture's shape. For
            // example, on a 1080-wide screen the first DOWN x of 1109 becomes 1109 × 1080 / 1440 =
            // 831.75 before the layout offset is subtracted. Down time and event time are the same
            // fixed value, and meta state is 0.
            MotionEvent event = MotionEvent.obtain(
                    2018, 2018, action,
                    coords[0] * ScreenSizeUtil.getScreenWidth() / 1440.0f - offsetx,
                    coords[1] * ScreenSizeUtil.getScreenWidth() / 1440.0f - offsety, 0);
            return event;
        }
    }

    /**
     * Index of the next TouchStep; only message 5 advances it, and nothing resets it.
     */
    int stepIndex = 0;
    /**
     * The recorded drag: one DOWN, 26 MOVE steps drifting mostly left and up, and one UP at the
     * last MOVE position.
     */
    private TouchStep[] touchSteps = new TouchStep[]{
            new TouchStep(0, MotionEvent.ACTION_DOWN, 1109, 1335),
            new TouchStep(242, MotionEvent.ACTION_MOVE, 1084.0645f, 1325.0f),
            new TouchStep(16, MotionEvent.ACTION_MOVE, 1081.8037f, 1324.0f),
            new TouchStep(34, MotionEvent.ACTION_MOVE, 1077.3676f, 1324.0f),
            new TouchStep(33, MotionEvent.ACTION_MOVE, 1071.6299f, 1324.0f),
            new TouchStep(34, MotionEvent.ACTION_MOVE, 1066.4010f, 1324.0f),
            new TouchStep(17, MotionEvent.ACTION_MOVE, 1063.2556f, 1323.0f),
            new TouchStep(50, MotionEvent.ACTION_MOVE, 1053.6603f, 1320.0f),
            new TouchStep(20, MotionEvent.ACTION_MOVE, 1050.0721f, 1319.0f),
            new TouchStep(30, MotionEvent.ACTION_MOVE, 1044.4866f, 1316.4866f),
            new TouchStep(34, MotionEvent.ACTION_MOVE, 1040.0593f, 1314.0593f),
            new TouchStep(33, MotionEvent.ACTION_MOVE, 1034.5107f, 1312.5107f),
            new TouchStep(33, MotionEvent.ACTION_MOVE, 1031.0696f, 1310.0696f),
            new TouchStep(34, MotionEvent.ACTION_MOVE, 1027.2599f, 1309.0f),
            new TouchStep(34, MotionEvent.ACTION_MOVE, 1025.0f, 1307.1016f),
            new TouchStep(33, MotionEvent.ACTION_MOVE, 1023.0f, 1304.5486f),
            new TouchStep(33, MotionEvent.ACTION_MOVE, 1022.0f, 1304.0487f),
            new TouchStep(34, MotionEvent.ACTION_MOVE, 1021.0f, 1302.2908f),
            new TouchStep(33, MotionEvent.ACTION_MOVE, 1019.02765f, 1301.0f),
            new TouchStep(33, MotionEvent.ACTION_MOVE, 1017.5987f, 1300.0f),
            new TouchStep(34, MotionEvent.ACTION_MOVE, 1018.0f, 1298.0306f),
            new TouchStep(33, MotionEvent.ACTION_MOVE, 1015.6431f, 1297.0f),
            new TouchStep(34, MotionEvent.ACTION_MOVE, 1014.0263f, 1295.0262f),
            new TouchStep(33, MotionEvent.ACTION_MOVE, 1013.0f, 1293.5f),
            new TouchStep(33, MotionEvent.ACTION_MOVE, 1012.0f, 1292.5f),
            new TouchStep(34, MotionEvent.ACTION_MOVE, 1012.0f, 1292.0f),
            new TouchStep(33, MotionEvent.ACTION_MOVE, 1010.5f, 1292.0f),
            new TouchStep(41, MotionEvent.ACTION_UP, 1010.5f, 1292.0f),
    };
}
