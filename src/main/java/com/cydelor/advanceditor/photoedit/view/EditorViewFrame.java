/*
 * Provides the frame-editing screen of the photo editor. It wraps a render view that draws a frame
 * effect over the source image, a horizontal list of frame styles, and a color seek bar panel that
 * slides in for the first list entry. List taps and seek bar moves write into the one FrameParam
 * the render view holds: value is the color index and mode comes from indexMap. Each write then
 * asks for a new render. Render setup runs in the constructor when an edit result already exists,
 * or later in onPostSetup; the renderReady and animating flags gate seek bar updates and list
 * taps. On confirm, applyEdit captures the rendered image into the photo editor and logs the
 * chosen settings.
 */
package com.cydelor.advanceditor.photoedit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.common.base.ItemClickListener;
import com.cydelor.advanceditor.editbase.base.SimpleAnimationListener;
import com.cydelor.advanceditor.editbase.event.EventLogger;
import com.cydelor.advanceditor.editbase.util.DensityHelper;
import com.cydelor.advanceditor.editbase.util.LogUtil;
import com.cydelor.advanceditor.photoedit.R;
import com.cydelor.advanceditor.photoedit.font.ColorSeekBar;
import com.cydelor.advanceditor.photoedit.frame.Frame;
import com.cydelor.advanceditor.photoedit.frame.FrameAdapter;
import com.cydelor.advanceditor.photoedit.frame.FrameGroup;
import com.cydelor.advanceditor.photoedit.frame.FrameRepository;
import com.cydelor.advanceditor.photoedit.frame.FrameState;
import com.cydelor.common.utils.DensityUtil;
import com.cydelor.render.callback.RenderCallback;
import com.cydelor.render.param.FrameParam;
import com.cydelor.render.view.EditRenderView;

import java.util.HashMap;

public class EditorViewFrame extends PhotoEditorViewBase {
    private EditRenderView renderView;
    private ColorSeekBar colorSeekBar;
    private RelativeLayout colorSeekBarLayout;

    /**
     * The FrameParam registered with the render view at effectIndex. It stays null until
     * initRenderView succeeds, and every setter returns early while it is null.
     */
    private FrameParam renderParam;

    /**
     * Index returned by addParam. It is selected again before each render so the frame effect is
     * the active param.
     */
    private int effectIndex = 0;
    private RecyclerView frameRecyclerView = null;
    private FrameAdapter frameAdapter = null;

    /**
     * Set to the default color index when the seek bar is set up, then updated whenever the seek
     * bar reports progress.
     */
    private int frameIndex = -1;
    /**
     * Becomes true only at the end of a successful initRenderView; before that, seek bar moves
     * only store frameIndex.
     */
    private boolean renderReady = false;
    /**
     * True from the start to the end of a color panel animation. While it is set, list taps are
     * ignored and seek bar moves do not render.
     */
    private boolean animating = false;

    /**
     * Maps list position to render mode. Positions 0, 1 and 5 map to themselves, while positions 2
     * and 3 give modes 2 and 4 and position 4 gives mode 3.
     */
    private int indexMap[] = {0, 1, 2, 4, 3, 5};

    public EditorViewFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFrameView();
    }

    public EditorViewFrame(Context context, EditorHost editorHost) {
        super(context, editorHost, 16);
        initFrameView();
    }

    private void initColorSeekBar() {
        colorSeekBar = findViewById(R.id.color_seekbar);
        // Starts at the color index for progress 0, the same index applyDefaultFrame applies.
        frameIndex = colorSeekBar.indexAt(0);
        colorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                LogUtil.debug("ColorSeekBar", "SeekBar:" + progress);
                // Each progress step is turned into a color index through indexAt, and the thumb
                // drawable is swapped to match it.
                EditorViewFrame.this.frameIndex = colorSeekBar.indexAt(progress);
                colorSeekBar.setThumb(colorSeekBar.thumbAt(context, progress));

                // Before the render view exists or while the panel animates, only the index is
                // kept; a later tap on list position 0 applies it.
                if (renderReady && !animating) {
                    setFrameProgress(frameIndex);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void initFrameView() {
        // FrameState holds static fields shared with the list and the confirm event, so it is
        // cleared to keep values from an earlier session out of this one.
        FrameState.reset();

        // hide original button
        originalButton.setVisibility(View.GONE);
        // inflate bottom panel
        RelativeLayout.inflate(getContext(), R.layout.adedit_editor_panel_frame_bottom, bottomPanel);
        adjustLayout();

        // Elevation is only available from Lollipop on, so older devices keep the default top
        // panel look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            topPanel.setBackgroundColor(Color.WHITE);
            topPanel.setElevation(DensityHelper.dp2px(getContext(), 4.0f));
        }

        colorSeekBarLayout = findViewById(R.id.rl_color_seekbar);
        // The seek bar must exist before applyDefaultFrame, which reads colorSeekBar.
        initColorSeekBar();
        // With an edit result present, the render view is built and the default frame applied
        // here; otherwise onPostSetup does both.
        if (hasEditResult()) {
            initRenderView();
            applyDefaultFrame();
            FrameGroup firstGroup = FrameRepository.getFrameGroups(context).get(0);
            Frame frame = firstGroup.getFrame();

            String result = null;
            // The logged name is the English name unless it is null or "front", in which case the
            // scale type is used; an empty result logs nothing.
            if (frame.getEnglishName() != null && !frame.getEnglishName().equals("front")) {
                result = frame.getEnglishName();
            } else {
                result = frame.getScaleType();
            }
            if (!TextUtils.isEmpty(result)) {
                EventLogger.logEvent(context, "editpage_item_action_click", "frame", result);
            }
        }
        loadPushAnimations();
        initRecyclerView();
        bindButtons();

    }

    private void initRenderView() {
        renderView = new EditRenderView(context);
        try {
            // Wait for the source image to become available
            int attempts = 0;
            // Polls for the source image up to 10 times at 300 ms intervals, so the calling thread
            // can block for about 3 seconds. An interrupt is printed and polling goes on.
            while (photoEditor.getSource() == null && attempts < 10) {
                attempts++;
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // If the image is still not ready, the edit is cancelled with -1 and renderReady stays
            // false, which leaves every setter a no-op.
            if (!isImageReady()) {
                handleCancel(-1);
                return;
            }
        } catch (Exception e) {
        }

        // This second check covers the case where the try block threw before reaching its own
        // check.
        if (!isImageReady()) {
            handleCancel(-1);
            return;
        }

        renderView.setDebugMode(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ABOVE, R.id.editor_panel_bottom);
        params.addRule(RelativeLayout.BELOW, R.id.editor_panel_top);
        // Inserting at child index 0 draws the render view beneath the panels, stretched between
        // the top and bottom panels.
        this.addView(renderView, 0, params);
        renderView.setImage(photoEditor.getSource().getBitmap());
        // The returned index is kept so the same param can be reselected and read back as a
        // FrameParam.
        effectIndex = renderView.addParam(137, 0);
        renderParam = (FrameParam) renderView.getParam(effectIndex);
        renderReady = true;
    }

    private void initRecyclerView() {
        frameRecyclerView = findViewById(R.id.frame_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        frameRecyclerView.setLayoutManager(layoutManager);
        frameRecyclerView.setVerticalFadingEdgeEnabled(false);

        frameAdapter = new FrameAdapter(context);
        frameAdapter.setOnItemClickListener(new ItemClickListener<Frame>() {
            @Override
            public void onItemClick(View v, int position, Frame data) {
                // A tap during a panel animation is dropped entirely, including its event logging.
                if (animating) {
                    return;
                }
                // Position 0 slides the color panel in (show 0) and any other position slides it
                // out (show 1). animatePanel skips hiding a panel that is already gone.
                animatePanel(position == 0 ? 0 : 1);
                // With null data, only the panel animation runs.
                if (data == null) {
                    return;
                }
                // For position 0, the tapped item is replaced by a color frame built from the
                // current seek bar index.
                if (position == 0) {
                    data = com.cydelor.frame.core.model.FrameFactory.createColorFrame(context, frameIndex);
                }
                FrameState.name = data.getName();
                // Position 0 sets both value and mode; other positions change only the mode and
                // keep the last color value.
                if (position == 0) {
                    applyFrame(frameIndex, indexMap[position]);
                } else {
                    setFrameMode(indexMap[position]);
                }
                HashMap<String, String> map = new HashMap<>();
                String result = null;
                // The same naming rule as at construction: English name unless null or "front",
                // else scale type, stored as the editor's frameName.
                if (data.getEnglishName() != null && !data.getEnglishName().equals("front")) {
                    result = data.getEnglishName();
                    photoEditor.getParam().frameName = result;
                } else {
                    result = data.getScaleType();
                    photoEditor.getParam().frameName = result;
                }
                LogUtil.debug("initTemplate", " name " + data.getName() + " scaletype " + data.getScaleType());
                map.put("Frame", photoEditor.getParam().frameName);
                com.cydelor.common.eventcollector.EventCollector.onEvent(context, "edit_Frame_use", map);

                EventLogger.logEvent(context, "editpage_item_action_click", "frame", photoEditor.getParam().frameName);

            }
        });
        frameRecyclerView.setAdapter(frameAdapter);
    }

    /**
     * Does nothing until a render view exists.
     */
    private void renderFrame() {
        if (renderView != null) {
            renderView.requestRender();
        }
    }

    /**
     * Applies the color at progress 0 with mode indexMap[0] = 0, but leaves frameIndex and the
     * seek bar position as they are.
     */
    private void applyDefaultFrame() {
        applyFrame(colorSeekBar.indexAt(0), indexMap[0]);
    }

    private void scrollToFrameGuide() {
        // Runs only when the "frame_guide" feature flag is enabled.
        if (!AppConfig.getInstance().isFeatureEnabled("frame_guide")) {
            return;
        }
        // Scrolls toward the end of the list after 500 ms and back to the start after 1000 ms, so
        // the list visibly moves once.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (frameRecyclerView != null && frameAdapter != null) {
                    frameRecyclerView.smoothScrollToPosition(frameAdapter.getItemCount());
                }
            }
        }, 500);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (frameRecyclerView != null) {
                    frameRecyclerView.smoothScrollToPosition(0);
                }
            }
        }, 1000);
    }

    /**
     * Makes the frame param the selected one before each render.
     */
    private void applyEffectIndex() {
        if (renderView != null) {
            renderView.selectParam(effectIndex);
        }
    }

    /**
     * Set frame render mode
     */
    private void setFrameMode(int mode) {
        // All three setters follow one pattern: write the fields, select effectIndex, then request
        // a render.
        if (renderParam == null) {
            return;
        }
        renderParam.mode = mode;
        applyEffectIndex();
        renderFrame();
    }

    /**
     * Set frame render value
     */
    private void setFrameProgress(int progress) {
        if (renderParam == null) {
            return;
        }
        renderParam.value = progress;
        applyEffectIndex();
        renderFrame();
    }

    /**
     * Set frame render value and mode
     */
    private void applyFrame(int progress, int mode) {
        if (renderParam == null) {
            return;
        }
        renderParam.value = progress;
        renderParam.mode = mode;
        applyEffectIndex();
        renderFrame();
    }

    /**
     * Skips null views and skips the call when the visibility is already the target value.
     */
    private void setViewVisibility(View v, int visibility) {
        if (v == null) {
            return;
        }

        if (v.getVisibility() == visibility) {
            return;
        }

        v.setVisibility(visibility);
    }

    /**
     * A show of 0 slides the color panel in and a show of 1 slides it out; the same number also
     * drives the alpha, 0 to 1 or 1 to 0.
     */
    private void animatePanel(final float show) {
        if (animating) {
            return;
        }
        // Hiding a panel that is already gone does nothing, so tapping several non-first entries
        // does not replay the slide.
        if (show == 1 && colorSeekBarLayout.getVisibility() == View.GONE) {
            return;
        }
        // Travel is half of the screen height minus the status bar and 68 dp, plus the panel
        // height when hiding. For example, with a 1920 px screen, a 60 px status bar and 68 dp
        // equal to 204 px, showing slides from 828 px down to 0. Hiding a 150 px panel slides from
        // 0 to 978 px down.
        float top = (AppConfig.getInstance().getScreenHeight()
                - AppConfig.getInstance().getStatusBarHeight()
                - DensityUtil.dp2px(context, 68.0f)) / 2 + colorSeekBarLayout.getHeight() * show;
        float fromYDelta = show == 0 ? top : 0;
        float toYDelta = show == 0 ? 0 : top;
        Animation translateAnimation = new TranslateAnimation(0, 0, fromYDelta, toYDelta);
        translateAnimation.setDuration(200);

        Animation alhpaAnimation = new AlphaAnimation(show, 1 - show);
        alhpaAnimation.setDuration(200);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alhpaAnimation);
        animationSet.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                // When hiding, visibility is changed only at the end, so the panel is drawn
                // throughout the slide.
                colorSeekBarLayout.setVisibility(show != 0 ? View.GONE : View.VISIBLE);
            }
        });
        // Showing makes the panel visible before the animation starts so it is drawn while it
        // slides in.
        if (show == 0) {
            colorSeekBarLayout.setVisibility(View.VISIBLE);
        }
        colorSeekBarLayout.startAnimation(animationSet);
    }

    /**
     * onShow, pauseDisplay and resumeDisplay forward to the render view, which can be null if
     * setup has not run or failed.
     */
    @Override
    public void onShow() {
        super.onShow();
        if (renderView != null) {
            renderView.show();
        }
    }

    @Override
    public void pauseDisplay() {
        super.pauseDisplay();
        if (renderView != null) {
            renderView.pause();
        }

    }

    @Override
    public void resumeDisplay() {
        super.resumeDisplay();
        if (renderView != null) {
            renderView.resume();
        }
    }

    @Override
    public void showPanels() {
        // Posted so that the top and bottom panel heights are measured before being used as slide
        // distances.
        post(new Runnable() {
            @Override
            public void run() {
                setViewVisibility(findViewById(R.id.editor_button_ba), View.GONE);
                // Show panels
                Animation topAnimation = new TranslateAnimation(
                        0, 0, -topPanel.getHeight(), 0);
                topAnimation.setDuration(300);
                topPanel.startAnimation(topAnimation);
                Animation bottomAnimation = new TranslateAnimation(
                        0, 0, bottomPanel.getHeight(), 0);
                bottomAnimation.setDuration(300);
                bottomPanel.startAnimation(bottomAnimation);

                bottomAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // After the bottom slide ends, the final state is set: panels visible,
                        // color panel sliding in, default frame reapplied, render view shown in
                        // place of the display view, and the guide scroll started.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                setViewVisibility(topPanel, View.VISIBLE);
                                setViewVisibility(bottomPanel, View.VISIBLE);
                                animatePanel(0);
                                applyDefaultFrame();
                                setViewVisibility(renderView, View.VISIBLE);
                                setViewVisibility(displayView, View.GONE);
                                scrollToFrameGuide();
                            }
                        });
                    }
                });
            }
        });
    }


    @Override
    public void hidePanels(final Animation.AnimationListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                // The render view is swapped for the display view and the color panel is hidden at
                // once, without animation, before the panels slide out.
                setViewVisibility(findViewById(R.id.editor_button_ba), View.GONE);
                setViewVisibility(renderView, View.GONE);
                setViewVisibility(displayView, View.VISIBLE);
                setViewVisibility(colorSeekBarLayout, View.GONE);

                // Hide panels
                Animation topAnimation = new TranslateAnimation(
                        0, 0, 0, -topPanel.getHeight());
                topAnimation.setDuration(300);
                topPanel.startAnimation(topAnimation);
                Animation bottomAnimation = new TranslateAnimation(
                        0, 0, 0, bottomPanel.getHeight());
                bottomAnimation.setDuration(300);
                bottomAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                bottomPanel.startAnimation(bottomAnimation);
                // A caller's listener replaces the empty one, so the caller is told when the
                // bottom slide ends.
                if (listener != null) {
                    bottomAnimation.setAnimationListener(listener);
                }
            }
        });
    }

    @Override
    protected void onPostSetup() {
        // Builds the render view and applies the default frame while showing the panels directly,
        // without the slide-in animation used by showPanels.
        initRenderView();
        topPanel.setVisibility(View.VISIBLE);
        bottomPanel.setVisibility(View.VISIBLE);
        animatePanel(0);
        applyDefaultFrame();

        setViewVisibility(displayView, View.GONE);
        setViewVisibility(renderView, View.VISIBLE);
    }


    @Override
    protected void applyEdit() {
        prepareEdit();

        // Square bitmap sized to the larger image side
        int width = renderView.getImageWidth();
        int height = renderView.getImageHeight();
        width = (width > height) ? width : height;
        height = width;

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        renderView.captureImage(bitmap, new RenderCallback() {
            @Override
            public void onResult(boolean b) {
                // On success, the editor is reset and given the captured bitmap, and the source
                // bitmap is pushed onto the history. handleConfirm(0) runs whether or not the
                // capture succeeded.
                if (b && photoEditor != null && bitmap != null) {
                    photoEditor.reset();
                    photoEditor.setResultBitmap(bitmap);
                    photoEditor.getParam().getHistory().push(photoEditor.getSource().getBitmap());
                }
                handleConfirm(0);
                //event
                try {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("isScaling", "" + FrameState.scaling);
                    map.put("rotateDegree", "" + FrameState.rotateDegree);
                    map.put("isXTurn", "" + FrameState.xTurn);
                    map.put("isYTurn", "" + FrameState.yTurn);
                    // The blur frame name is logged only when the frame is not in scaling mode and
                    // a name was set.
                    if (!FrameState.scaling && FrameState.name != null) {
                        map.put("blurFrameName", "" + FrameState.name);
                    }
                    com.cydelor.common.eventcollector.EventCollector.onEvent(context, "advance_editor_frame_confirm", map);
                    // A frameName of the string "null" is stored as "blur". Any exception in this
                    // block is swallowed, so the confirm that has already happened stands.
                    if (photoEditor.getParam().frameName.equals("null")) {
                        photoEditor.getParam().frameName = "blur";
                    }
                } catch (Exception e) {
                    //do nothing
                }
            }
        });
    }

    @Override
    protected void inflateLayout() {
        // Inflates the frame base layout directly into this view.
        RelativeLayout.inflate(getContext(), R.layout.adedit_editor_view_base_frame, this);
    }

    protected void loadPushAnimations() {
        AnimationUtils.loadAnimation(getContext(), R.anim.adedit_push_in);
        AnimationUtils.loadAnimation(getContext(), R.anim.adedit_push_out);
    }
}
