/*
 * Applies a one-tap beautify at one of five levels, chosen through five ImageView buttons. The
 * current level shows its pressed drawable and the others show their selected drawable. onClick
 * maps a button to level 0–4 and calls selectLevel, which first asks an ImageCache for a ready
 * bitmap of that level. On a hit it applies that bitmap and recycles it; on a miss it shows a wait
 * dialog whose callback runs applyLevel to render through a StyleInfo. The processing flag blocks
 * new selections while a level is being applied.
 */
package com.cydelor.beautyedit.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.ImageCache;
import com.cydelor.advanceditor.editbase.util.LogUtil;
import com.cydelor.advanceditor.editbase.util.TaskRunner;
import com.cydelor.beautyedit.R;
import com.cydelor.beautyedit.bean.StyleInfo;
import com.cydelor.common.eventcollector.EventCollector;
import com.cydelor.mediabridgelib.util.CommonUtil;

import java.util.HashMap;

public class EditorViewOneKeyBeautify extends BeautyEditorViewBase implements View.OnClickListener {
    private static final String ASSET_PATH = "EditorViewOneKeyBeautify";
    /**
     * Index i holds the button for level i. selectedDrawables and pressedDrawables use the same
     * index, so all three arrays must keep five entries in the same order.
     */
    private ImageView[] levelViews = new ImageView[5];

    private int[] selectedDrawables = new int[] {
            R.drawable.adedit_onkey_level_1_select,     R.drawable.adedit_onkey_level_2_select,
            R.drawable.adedit_onkey_level_3_select,     R.drawable.adedit_onkey_level_4_select,
            R.drawable.adedit_onkey_level_5_select
    };
    private int[] pressedDrawables = new int[] {
            R.drawable.adedit_beautify_level_1_pressed,  R.drawable.adedit_beautify_level_2_pressed,
            R.drawable.adedit_beautify_level_3_pressed,  R.drawable.adedit_beautify_level_4_pressed,
            R.drawable.adedit_beautify_level_5_pressed
    };

    /**
     * -1 means no level has been applied yet, so selectLevel has no previous button to reset;
     * otherwise it holds 0–4.
     */
    private int currentLevel = -1;
    private ImageCache beautifier = null;

    /**
     * Returned by hasEdits; it starts true and onClick sets it true after each recognised level
     * click.
     */
    private boolean ready = true;
    /**
     * True while a level is being applied; selectLevel returns early while it is set, so taps
     * during a render are dropped.
     */
    private boolean processing = false;
    /**
     * Last applied level index as text, "2" by default; saveResult writes it into the edit
     * config's level.
     */
    private String strengthLevel = "2";

    public EditorViewOneKeyBeautify(Context context, EditorHost host) {
        super(context, host, 24);
        init();
    }

    public EditorViewOneKeyBeautify(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void init() {
        inflate(getContext(), R.layout.adedit_editor_one_key_beautify, contentLayout);
        adjustLayout();

        if (CommonUtil.isRtlLayout()) {
            findViewById(R.id.level_item_ll).setLayoutDirection(LAYOUT_DIRECTION_RTL);
        }
        setupControls();

        levelViews[0] = (ImageView)findViewById(R.id.editor_onekey_level_1);
        levelViews[0].setOnClickListener(EditorViewOneKeyBeautify.this);
        levelViews[1] = (ImageView)findViewById(R.id.editor_onekey_level_2);
        levelViews[1].setOnClickListener(EditorViewOneKeyBeautify.this);
        levelViews[2] = (ImageView)findViewById(R.id.editor_onekey_level_3);
        levelViews[2].setOnClickListener(EditorViewOneKeyBeautify.this);
        levelViews[3] = (ImageView)findViewById(R.id.editor_onekey_level_4);
        levelViews[3].setOnClickListener(EditorViewOneKeyBeautify.this);
        levelViews[4] = (ImageView)findViewById(R.id.editor_onekey_level_5);
        levelViews[4].setOnClickListener(EditorViewOneKeyBeautify.this);

        beautifier = new ImageCache(assets.directory, ASSET_PATH);
        // Prepared once here, before any selectLevel call reads from the cache.
        beautifier.prepare();

        if (hasSavedEdit()) {
            selectLevel(2);
        }
    }

    @Override
    protected void showPanel() {
        // Opening the panel selects level index 2, the third button; selectLevel ignores this when
        // that level is already current.
        selectLevel(2);
        contentLayout.setVisibility(VISIBLE);
    }

    /**
     * Renders the chosen level through the edit manager and marks it current. Level indexes 0–4
     * map to StyleInfo strengths 1–5, so level 2 gives strength 3; any other index leaves -1. If
     * the bitmap is recycled after applyBitmap, the call ends without a redraw and without
     * updating currentLevel.
     */
    public void applyLevel(final int level, boolean isPublish) {
        processing = true;
        int autoStrength = -1;
        switch (level) {
            case 0:
                autoStrength = 1;
                break;
            case 1:
                autoStrength = 2;
                break;
            case 2:
                autoStrength = 3;
                break;
            case 3:
                autoStrength = 4;
                break;
            case 4:
                autoStrength = 5;
                break;
        }

        Bitmap bitmap = editManager.getCurrent().getBitmap();
        StyleInfo styleInfo = new StyleInfo(autoStrength, isPublish);
        editManager.setStyle(styleInfo);
        editManager.setBitmap(bitmap);
        editManager.applyBitmap(bitmap);

        if (bitmap.isRecycled()) {
            processing = false;
            return;
        }
        // postInvalidate and post queue the redraw, the button image and the event logging on the
        // view's thread, whichever thread applyLevel runs on.
        renderView.postInvalidate();
        post(new Runnable() {
            @Override
            public void run() {
                levelViews[level].setImageResource(pressedDrawables[level]);
                // Logs the level index as BeautyStrength, for example "2" for the third button,
                // and keeps the same text in strengthLevel.
                HashMap<String , String> value = new HashMap<>();
                strengthLevel = "" + level;
                value.put("BeautyStrength",strengthLevel);
                EventCollector.onEvent( context , "edit_Makeup_click",value);
            }
        });

        processing = false;
        currentLevel = level;
    }

    /**
     * Moves the highlight to the new button and then applies the level. currentLevel changes
     * before any image is produced, so a second call for the same level returns early.
     */
    public void selectLevel(final int level) {
        if (processing) {
            return;
        }
        if (currentLevel == level) {
            return;
        }
        processing = true;

        if (currentLevel != -1) {
            levelViews[currentLevel].setImageResource(selectedDrawables[currentLevel]);
        }
        levelViews[level].setImageResource(pressedDrawables[level]);
        currentLevel = level;

        // A cached result for this level is applied directly; otherwise it is rendered behind a wait dialog
        Bitmap bitmap = beautifier.getBitmap(level);
        if (bitmap == null) {
            // The wait dialog needs an Activity. It is taken from the edit config, falling back to
            // the view's context when that context is an Activity.
            Activity activity = editManager.getConfig().getActivity();
            if (activity == null) {
                if (context instanceof Activity) {
                    activity = (Activity) context;
                }
            }

            if (activity != null) {
                waitDialog = TaskRunner.showWaitDialog(activity, null,
                        getResources().getString(R.string.adedit_edt_dlg_wait), new TaskRunner.Callback() {
                            @Override
                            public void onTaskDone() {
                                applyLevel(level, false);
                            }
                        });
            } else {
                LogUtil.error("EditorViewOneKeyBeautify", "doMakeup error !,The Host Activity is not found ! " +
                        "Try catch a activity reference in the class EditorManager.");
                // Without an Activity nothing is rendered; processing is cleared so later taps
                // still work.
                processing = false;
            }
        } else {
            // The cached bitmap is recycled right after applyBitmap, so this copy is used only
            // once.
            editManager.applyBitmap(bitmap);
            bitmap.recycle();
            renderView.invalidate();
            processing = false;
        }
    }

    @Override
    public void onClick(View view) {
        // Maps button ids to level indexes 0–4. Any other id leaves -1 and the click is ignored.
        int id = view.getId();
        int level = -1;
        if (id == R.id.editor_onekey_level_1) {
            level = 0;
        } else if (id == R.id.editor_onekey_level_2) {
            level = 1;
        } else if (id == R.id.editor_onekey_level_3) {
            level = 2;
        } else if (id == R.id.editor_onekey_level_4) {
            level = 3;
        } else if (id == R.id.editor_onekey_level_5) {
            level = 4;
        }
        if (level > -1) {
            if (level != currentLevel) {
                selectLevel(level);
            }
            ready = true;
        }
    }

    @Override
    protected void saveResult() {
        super.saveResult();
        editManager.getConfig().level = strengthLevel;
    }

    @Override
    public boolean hasEdits() {
        return ready;
    }
}
