/*
 * Builds the editor's home screen: a bottom panel with a horizontal main menu of categories, a
 * horizontal submenu of tools for the chosen category, a shaking hint bubble, and a top bar with
 * back, save, undo, redo and compare-to-original controls. Every menu item and top button routes
 * to onClick, which swaps the submenu array, refreshes both adapters, hands effect codes to the
 * base class through handleConfirm, and logs analytics events. Undo, redo and compare read bitmaps
 * from engine.getSession().getHistory() and push them to the engine before redrawing displayView,
 * with updateNavigation then refreshing the button states. The Handler must be supplied through
 * setHandler before save clicks arrive and before attachment if the hint is to animate.
 */
package com.cydelor.fxeditor.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.advanceditor.editbase.EditHistory;
import com.cydelor.advanceditor.editbase.EditorConfig;
import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.view.EditorViewBase;
import com.cydelor.beautyedit.stat.EventUtil;
import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.common.util.DisplayUtil;
import com.cydelor.common.util.PreferenceUtil;
import com.cydelor.common.utils.DensityUtil;
import com.cydelor.fxeditor.R;

import java.util.HashMap;

public class EditorViewMain extends EditorViewBase implements View.OnClickListener {

    /**
     * Set only when the hosting Context implements ThirdPartyHost; otherwise it stays null and
     * thirdPart keeps its default of false.
     */
    private ThirdPartyHost host = null;
    /**
     * Read once in initViews; when true, the third-party top layout is used and the save, previous
     * and next buttons are neither looked up nor wired.
     */
    private boolean thirdPart = false;

    public interface ThirdPartyHost {
        boolean isThirdParty();
    }

    /**
     * Widgets of main effectpanel.
     */
    private RecyclerView.Adapter mainAdapter = null;
    private RecyclerView.Adapter subAdapter = null;

    public RelativeLayout tipsLayout;
    private RecyclerView submenuRecycler = null;

    /**
     * Position in beautyButtons of the highlighted main item: 0 beauty, 2 body, 3 editor, 4 stamp.
     * The main adapter compares it with each bound position to set the pressed image, and the
     * submenu decoration checks it for tab 4.
     */
    private int currentTab = 0;
    /**
     * One-key beauty entry from the bottom layout; it is shown only while the face tab (0) is
     * active.
     */
    private SubItem onekeyBeautyItem = null;
    /**
     * Created lazily by startTipAnimation and nulled by hideTips, so the next start builds a fresh
     * set.
     */
    private AnimatorSet tipAnimator = null;

    private ImageView saveTipIcon = null;

    private Handler handler;

    /**
     * Each constructor resolves the optional ThirdPartyHost before initViews, because initViews
     * reads host to choose the top layout.
     */
    public EditorViewMain(Context ctx, EditorHost host) {
        super(ctx, host, 0);
        if (ctx instanceof ThirdPartyHost) {
            this.host = (ThirdPartyHost) ctx;
        }
        initViews();
    }

    public EditorViewMain(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        if (ctx instanceof ThirdPartyHost) {
            this.host = (ThirdPartyHost) ctx;
        }
        initViews();
    }

    /** Back on the main view: no edit mode is active any more. */
    public void resetGlobalConfig() {
        AppConfig.getInstance().setEditMode(0);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void resumeDisplay() {
        super.resumeDisplay();
        // Rebinding the main list recomputes the new-dot badges and the pressed tab, which may
        // have changed while the view was hidden.
        mainAdapter.notifyDataSetChanged();
    }

    @Override
    protected void inflateLayout() {
        RelativeLayout.inflate(getContext(), R.layout.adedit_editor_view_base, this);
    }

    @Override
    protected void adjustLayout() {
        // The image gets a bottom margin equal to the panel height, so the panel sits below the
        // picture rather than over it.
        ViewGroup.LayoutParams lpOfDisplay = displayView.getLayoutParams();

        bottomPanel.getLayoutParams().height =
                EditorConfig.getInstance().getBottomHeight();
        ((RelativeLayout.LayoutParams) lpOfDisplay).bottomMargin =
                EditorConfig.getInstance().getBottomHeight();

        // Splits the panel between its first two children: the second gets a fixed 54dp and the
        // first gets the rest. For example, with a bottom height of 400px at density 2, 54dp is
        // 108px, so the first child gets 292px. If the first child isn't a ViewGroup or lacks
        // these children, the exception is swallowed and the heights are left unchanged.
        try {
            ViewGroup vg = (ViewGroup) (bottomPanel.getChildAt(0));
            vg.getChildAt(0).getLayoutParams().height =
                    EditorConfig.getInstance().getBottomHeight()
                            - DensityUtil.dp2px(context, 54);
            vg.getChildAt(1).getLayoutParams().height = DensityUtil.dp2px(context, 54);
        } catch (Exception ex) {
            // The bottom layout may not have the expected children.
        }
    }

    /**
     * The first call builds the set, and later calls restart the same set, so only one animator
     * exists until hideTips discards it.
     */
    private void startTipAnimation() {
        if (tipAnimator == null) {
            tipAnimator = new AnimatorSet();

            // Keyframes 0, -6dp, 0, +6dp, 0, -6dp, 0 move the hint left and right around its
            // resting place, making it shake and settle back at 0.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(tipsLayout, "translationX",
                    0f, -1f * DensityUtil.dp2px(context, 6), 0f, 1f * DensityUtil.dp2px(context, 6),
                    0f, -1f * DensityUtil.dp2px(context, 6), 0f);
            objectAnimator.setStartDelay(1000);
            objectAnimator.setRepeatMode(ValueAnimator.RESTART);
            tipAnimator.setInterpolator(new LinearInterpolator());
            // A duration set on the AnimatorSet overrides the child's own, so each shake pass
            // takes 1500ms after the child's 1000ms start delay.
            tipAnimator.setDuration(1500);

            tipAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Restart so the tip keeps shaking until hidden.
                    if (tipsLayout.getVisibility() == VISIBLE) {
                        // tipAnimator is non-null here, so this call only restarts the existing
                        // set. hideTips hides the layout before it cancels, so the end callback
                        // fired by cancel sees GONE and does not loop.
                        startTipAnimation();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            tipAnimator.play(objectAnimator);
            tipAnimator.start();
        } else {
            tipAnimator.start();
        }

    }

    /**
     * Describes one menu entry: view id, icon and label resources, and a typeTag handed to the
     * item view's setTypeTag. typeTag is 1 by default and set to 2 by setEditorTagIcon when the
     * related editor.isNew check passes.
     */
    class ButtonInfo {
        int id;
        int imageRes;
        int textRes;
        int typeTag = 1;

        public ButtonInfo(int id, int imageRes, int textRes) {
            this.id = id;
            this.imageRes = imageRes;
            this.textRes = textRes;
        }

    }

    /**
     * Linear search by view id that returns the first matching index, or -1 when no entry has that
     * id.
     */
    private int indexOfButton(ButtonInfo[] btns, int btnId) {
        for (int i = 0; i < btns.length; i++) {
            if (btns[i].id == btnId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Sets typeTag on a few known submenu entries: 2 when the matching isNew check is true,
     * otherwise 1. Every looked-up id is present in its array, so shouldNotify ends true. Only
     * subAdapter is refreshed, because beautyButtons is not touched here.
     */
    public void setEditorTagIcon() {

        boolean shouldNotify = false;

        int index = indexOfButton(faceButtons, R.id.editor_button_brighteyes);
        if (index != -1) {
            faceButtons[index].typeTag =
                    EditorConfig.getInstance().isNew(9) ? 2 : 1;
            shouldNotify = true;
        }

        index = indexOfButton(faceButtons, R.id.editor_button_facesoften);
        if (index != -1) {
            faceButtons[index].typeTag = 1;
            shouldNotify = true;
        }

        index = indexOfButton(faceButtons, R.id.editor_button_reshape);
        if (index != -1) {
            faceButtons[index].typeTag = 1;
            shouldNotify = true;
        }

        index = indexOfButton(faceButtons, R.id.editor_button_teethwhiten);
        if (index != -1) {
            faceButtons[index].typeTag = 1;
            shouldNotify = true;
        }

        index = indexOfButton(editButtons, R.id.editor_button_boken);
        if (index != -1) {
            editButtons[index].typeTag =
                    editor.isNew(48) ? 2 : 1;
            shouldNotify = true;
        }

        index = indexOfButton(secondaryButtons, R.id.editor_sec_sticker);
        if (index != -1) {
            secondaryButtons[index].typeTag =
                    editor.isNew(3) ? 2 : 1;
            shouldNotify = true;
        }

        if (shouldNotify && subAdapter != null) {
            subAdapter.notifyDataSetChanged();
        }
    }

    // region Data for MainAdapter
    private ButtonInfo[] beautyButtons =
            new ButtonInfo[] {
                    // Headpage
                    new ButtonInfo(R.id.editor_button_beauty, R.drawable.editor_beauty_selector,
                            R.string.camera_beauty),
                    new ButtonInfo(R.id.editor_button_beauty_mu,
                            R.drawable.editor_beauty_mu_selector, R.string.camera_makeup),
                    new ButtonInfo(R.id.editor_button_body, R.drawable.editor_body_selector,
                            R.string.adedit_edt_lbl_body),
                    new ButtonInfo(R.id.editor_button_editor, R.drawable.editor_editor_selector,
                            R.string.mainact_str_edit),
                    new ButtonInfo(R.id.editor_button_stamp, R.drawable.stamp_selector,
                            R.string.editor_main_btn_stamp),
                    new ButtonInfo(R.id.editor_button_filter, R.drawable.editor_filter_selector,
                            R.string.edt_lbl_filter),
                    new ButtonInfo(R.id.editor_button_makeup, R.drawable.editor_makeup_selector,
                            R.string.edt_lbl_filter)};

    /**
     * The order of each array is its display order in the submenu. The order of beautyButtons also
     * fixes the currentTab values used in onClick.
     */
    private ButtonInfo[] editButtons =
            new ButtonInfo[] {
                    // Edit page
                    new ButtonInfo(R.id.editor_button_crop, R.drawable.editor_crop_selector,
                            R.string.edt_lbl_crop),
                    new ButtonInfo(R.id.editor_button_rotate, R.drawable.editor_rotate_selector,
                            R.string.edt_lbl_rotate),
                    new ButtonInfo(R.id.editor_button_boken, R.drawable.adedit_boken_selector,
                            R.string.adedit_edt_lbl_boken),
                    new ButtonInfo(R.id.editor_button_frame, R.drawable.editor_frame_selector,
                            R.string.editor_frame_btn_color),
                    new ButtonInfo(R.id.editor_button_text, R.drawable.editor_text_selector,
                            R.string.edt_lbl_text),
                    new ButtonInfo(R.id.editor_button_graffiti, R.drawable.editor_sprawl_selector,
                            R.string.edt_lbl_graffiti),
                    new ButtonInfo(R.id.editor_button_particle,
                            R.drawable.editor_particle_selector, R.string.edt_lbl_particle)};

    private ButtonInfo[] bodyButtons = new ButtonInfo[] {
            // Body page
            new ButtonInfo(R.id.editor_button_afinar, R.drawable.editor_afinar_selector,
                    R.string.adedit_body_waist),
            new ButtonInfo(R.id.editor_button_sexy, R.drawable.editor_sexy_selector,
                    R.string.adedit_body_breast),
            new ButtonInfo(R.id.editor_button_height, R.drawable.editor_height_selector,
                    R.string.adedit_body_taller),
            new ButtonInfo(R.id.editor_button_abs, R.drawable.editor_abs_selector,
                    R.string.adedit_body_abs),
            new ButtonInfo(R.id.editor_button_pecs, R.drawable.editor_pecs_selector,
                    R.string.adedit_body_pecs)};

    private ButtonInfo[] faceButtons = new ButtonInfo[] {
            // Face beauty page
            new ButtonInfo(R.id.editor_button_facesoften, R.drawable.edit_btn_skin_soft_select,
                    R.string.edt_lbl_soften),
            new ButtonInfo(R.id.editor_button_reshape, R.drawable.edit_btn_reshape_select,
                    R.string.edt_lbl_reshape),
            new ButtonInfo(R.id.editor_button_teethwhiten, R.drawable.edit_btn_teeth_white_select,
                    R.string.teeth_white),
            new ButtonInfo(R.id.editor_button_brighteyes, R.drawable.edit_btn_eye_bright_select,
                    R.string.eye_bright),
            new ButtonInfo(R.id.editor_button_thinofwing, R.drawable.edit_btn_thin_wing_select,
                    R.string.edt_lbl_thinofwing),
            new ButtonInfo(R.id.editor_button_facewhiten, R.drawable.edit_btn_skin_color_select,
                    R.string.edt_lbl_white),
            new ButtonInfo(R.id.editor_button_facetrim, R.drawable.editor_main_btn_trim,
                    R.string.edt_lbl_facetrim),
            new ButtonInfo(R.id.editor_button_enlargeeyes, R.drawable.editor_main_btn_eyes,
                    R.string.edt_lbl_enlargeeyes),
            new ButtonInfo(R.id.editor_button_eyecircle,
                    R.drawable.editor_btn_eye_circle_selector, R.string.eye_bag1),
            new ButtonInfo(R.id.editor_button_fleckerremove,
                    R.drawable.edit_btn_flecker_remove_select, R.string.edt_lbl_fleckerremove),};

    /**
     * Items of the stamp tab (currentTab 4). The decoration in initViews puts an extra gap after
     * the first of them.
     */
    private ButtonInfo[] secondaryButtons = new ButtonInfo[] {
            // Secondary page
            new ButtonInfo(R.id.editor_sec_sticker, R.drawable.adedit_sec_sticker_selector,
                    R.string.editor_main_living_sticker),
            new ButtonInfo(R.id.editor_sec_stamp, R.drawable.adedit_sec_stamp_selector,
                    R.string.editor_main_btn_stamp)};

    // endregion

    /**
     * Menu button's onClick event listener implementation.
     */
    @Override
    public void onClick(View v) {
        // Any click, even one that returns early, first dismisses the hint bubble.
        int id = v.getId();

        hideTips();

        // -1 marks clicks that open no effect.
        int effect = 3;
        String action = null;
        String beauty = null;
        String type = null;
        String edit = null;

        if (id == R.id.editor_button_back) {
            handleCancel(-1);
            effect = -1;
        } else if (id == R.id.editor_button_save) {
            // Both save buttons only post a message code to the handler and return before any
            // click marking or event logging. The handler must already be set, or these lines
            // dereference null.
            handler.sendEmptyMessage(12295);
            return;
        } else if (id == R.id.button_save) {
            handler.sendEmptyMessage(12290);
            return;
        } else if (id == R.id.editor_button_beauty) {
            // Tab switches swap subMenuItems to another shared array, refresh both lists so the
            // pressed main item follows currentTab, and scroll the submenu back to its start.
            // effect = -1 keeps them from applying an effect.
            currentTab = 0;
            subMenuItems = faceButtons;
            subAdapter.notifyDataSetChanged();
            mainAdapter.notifyDataSetChanged();
            submenuRecycler.scrollToPosition(0);
            if (onekeyBeautyItem != null) {
                onekeyBeautyItem.setVisibility(VISIBLE);
            }
            effect = -1;
        } else if (id == R.id.editor_button_editor) {
            currentTab = 3;
            subMenuItems = editButtons;
            AppConfig.getInstance().markEditUsed();
            subAdapter.notifyDataSetChanged();
            mainAdapter.notifyDataSetChanged();
            submenuRecycler.scrollToPosition(0);
            if (onekeyBeautyItem != null) {
                onekeyBeautyItem.setVisibility(GONE);
            }
            type = "edits";
            effect = -1;
        } else if (id == R.id.editor_button_body) {
            currentTab = 2;
            mainAdapter.notifyDataSetChanged();
            subMenuItems = bodyButtons;
            subAdapter.notifyDataSetChanged();
            submenuRecycler.scrollToPosition(0);
            if (onekeyBeautyItem != null) {
                onekeyBeautyItem.setVisibility(GONE);
            }
            effect = -1;
        } else if (id == R.id.editor_button_stamp) {
            currentTab = 4;
            subMenuItems = secondaryButtons;
            subAdapter.notifyDataSetChanged();
            mainAdapter.notifyDataSetChanged();
            submenuRecycler.scrollToPosition(0);
            if (onekeyBeautyItem != null) {
                onekeyBeautyItem.setVisibility(GONE);
            }
            effect = -1;
        } else if (id == R.id.editor_button_onkeybeauty) {
            effect = 24;
            beauty = "onekeybeauty";
        } else if (id == R.id.editor_button_facesoften) {
            effect = 14;
            beauty = "facesoft";
        } else if (id == R.id.editor_button_reshape) {
            effect = 25;
            beauty = "reshape";
            action = "reshape";
        } else if (id == R.id.editor_button_teethwhiten) {
            effect = 17;
            // Writes false under a per-item preference key before opening the tool. The same
            // pattern repeats for the teeth, eye, wing and flecker items.
            PreferenceUtil.getInstance(getContext())
                    .putBoolean("teethwhite_item_new_value_219", false);
            beauty = "teethwhite";
        } else if (id == R.id.editor_button_brighteyes) {
            effect = 9;
            PreferenceUtil.getInstance(getContext())
                    .putBoolean("eyebright_item_new_value_219", false);
            beauty = "brighteye";
        } else if (id == R.id.editor_button_thinofwing) {
            effect = 19;
            PreferenceUtil.getInstance(getContext())
                    .putBoolean("thinofwing_item_new_value_220_", false);
            beauty = "thinofwing";
        } else if (id == R.id.editor_button_facewhiten) {
            effect = 6;
            beauty = "facewhite";
        } else if (id == R.id.editor_button_facetrim) {
            effect = 7;
            beauty = "facetrim";
        } else if (id == R.id.editor_button_enlargeeyes) {
            effect = 8;
            beauty = "enlargeeyes";
        } else if (id == R.id.editor_button_eyecircle) {
            effect = 10;
            beauty = "eyecircle";
        } else if (id == R.id.editor_button_fleckerremove) {
            effect = 18;
            PreferenceUtil.getInstance(getContext())
                    .putBoolean("fleckerremove_item_new_value_220_", false);
            beauty = "fleckerremove";
        } else if (id == R.id.editor_button_facecolor) {
            effect = 14;
        } else if (id == R.id.editor_button_eyebag) {
            effect = 97;
        } else if (id == R.id.editor_button_deblemish) {
            effect = 98;
        } else if (id == R.id.editor_button_frame) {
            effect = 16;
            edit = "frame";
        } else if (id == R.id.editor_button_boken) {
            effect = 48;
        } else if (id == R.id.editor_button_particle) {
            effect = 23;
            edit = "particle";
        } else if (id == R.id.editor_button_graffiti) {
            effect = 22;
            edit = "graffiti";
        } else if (id == R.id.editor_button_text) {
            effect = 21;
            edit = "font";
        } else if (id == R.id.editor_button_crop) {
            effect = 5;
            edit = "crop";
        } else if (id == R.id.editor_button_rotate) {
            effect = 20;
            edit = "rotate";
        } else if (id == R.id.editor_button_filter) {
            effect = 4;
            type = "filter";
        } else if (id == R.id.editor_sec_stamp) {
            // eventArgs starts as an empty string, so this log runs only after setEventArgs has
            // supplied a non-empty value.
            if (!TextUtils.isEmpty(eventArgs)) {
                new HashMap<>().put("_ice_", eventArgs);
                Log.d("tp_onevent", "onBtnStamp " + eventArgs);
            }
            effect = 2;
            type = "sticker";
        } else if (id == R.id.editor_sec_sticker) {
            mainAdapter.notifyDataSetChanged();
            type = "sticker";
        } else if (id == R.id.editor_button_makeup) {
            effect = 11;
            mainAdapter.notifyDataSetChanged();
            type = "filter";
        } else {
            if (id == R.id.editor_button_afinar) {
                effect = 43;
            } else if (id == R.id.editor_button_sexy) {
                effect = 44;
            } else if (id == R.id.editor_button_height) {
                effect = 45;
            } else if (id == R.id.editor_button_abs) {
                effect = 46;
            } else if (id == R.id.editor_button_pecs) {
                effect = 47;
            } else if (id == R.id.editor_button_beauty_mu) {
                effect = 49;
                mainAdapter.notifyDataSetChanged();
            } else {
                // Every view that gets this listener must be matched above. A newly wired button
                // without a branch makes the click throw.
                throw new RuntimeException("onClick Not find View: " + v);
            }
        }

        // Only real effects are marked and applied. markClicked(currentTab) below still runs for
        // every click that reaches it, including back and tab switches.
        if (effect != -1) {
            editor.markClicked(effect);
            applyMenuAction(effect);
        }

        editor.markClicked(currentTab);

        TextUtils.isEmpty(action);

        // Each category is logged under the same event name with its own key, so one click can
        // emit up to two events, for example type and beauty.
        if (type != null) {
            EventUtil.onEvent(editor.context, "editpage_item_action_click", "type", type);
        }

        if (beauty != null) {
            EventUtil.onEvent(editor.context, "editpage_item_action_click", "beauty", beauty);
        }

        if (edit != null) {
            EventUtil.onEvent(editor.context, "editpage_item_action_click", "edits", edit);
        }
    }

    /**
     * Without an engine the effect is still marked clicked in onClick, but handleConfirm is
     * skipped.
     */
    private void applyMenuAction(int effect) {
        if (engine == null) {
            return;
        }

        handleConfirm(effect);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Margins are applied on attach, when the tip layout has its RelativeLayout parameters.
        adjustTipMargins();

        if (tipsLayout.getVisibility() == VISIBLE && handler != null) {
            // Posting defers the start until after the current attach pass. With no handler set,
            // the hint stays visible but does not shake.
            handler.post(() -> startTipAnimation());
        }
    }

    private void adjustTipMargins() {
        // Puts the hint 48dp above the bottom and 54dp from the right edge of its parent.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipsLayout.getLayoutParams();

        params.bottomMargin =
                DensityUtil.dp2px(getContext(), 48);
        params.rightMargin = DensityUtil.dp2px(getContext(), 54);

        tipsLayout.setLayoutParams(params);
    }

    @Override
    public void prepareEdit() {
        if (engine == null || engine.getSession() == null
                || engine.getSession().getHistory() == null) {
            return;
        }

        EditHistory stateManager =
                engine.getSession().getHistory();
        savedStep = stateManager.getCurrentStep();
        stateManager.clearChanged();
    }

    @Override
    public boolean isEngineActive() {
        if (engine == null || engine.getSession() == null
                || engine.getSession().getHistory() == null) {
            return false;
        }

        EditHistory stateManager =
                engine.getSession().getHistory();
        // Until prepareEdit runs, savedStep keeps its initial -1, so the result compares the
        // current step with -1.
        return stateManager.getCurrentStep() != savedStep || stateManager.isChanged();
    }

    /**
     * SubAdapter data.
     */
    private ButtonInfo[] subMenuItems;

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        // Clears the top panel before inflating the main bottom layout. adjustLayout has to follow
        // the inflate, because it sizes children that the inflate creates.
        topPanel.removeAllViews();

        RelativeLayout.inflate(getContext(), R.layout.editor_panel_main_bottom, bottomPanel);
        adjustLayout();

        // The one-key beauty item comes from the inflated layout rather than from an adapter, so
        // it is wired to onClick directly.
        onekeyBeautyItem = (SubItem) findViewById(R.id.editor_button_onkeybeauty);
        onekeyBeautyItem.showLine();
        onekeyBeautyItem.setOnClickListener(this);

        RecyclerView recyclerView =
                (RecyclerView) findViewById(R.id.recyclerview_editmain_option);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        tipsLayout = (RelativeLayout) findViewById(R.id.editor_panel_tips);
        if (tipsLayout != null) {
            // The hint is shown only when the editor allows the edit_beautys tip. The shaking
            // itself starts in onAttachedToWindow.
            if (editor.shouldShowTip("edit_beautys")) {
                tipsLayout.setVisibility(VISIBLE);
            } else {
                tipsLayout.setVisibility(GONE);
            }
        }

        subMenuItems = faceButtons;
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mainAdapter = new RecyclerView.Adapter() {

            @Override
            public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                MainItem view = new MainItem(context);
                // Each main item takes a fifth of the screen width minus 6dp, so about five fit
                // across. For example, a 1080px screen at density 3 gives 216 - 18 = 198px.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        (DensityUtil.getScreenWidth(context) / 5)
                                - DensityUtil.dp2px(context, 6),
                        DensityUtil.dp2px(context, 54));

                view.setLayoutParams(lp);
                return new ItemHolder(view);
            }

            @Override
            public int getItemCount() {
                return beautyButtons.length;
            }

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {
                MainItem item = (MainItem) vh.itemView;

                item.setImage(beautyButtons[position].imageRes);
                item.setText(beautyButtons[position].textRes);
                item.setId(beautyButtons[position].id);
                item.setOnClickListener(EditorViewMain.this);

                item.setTypeTag(beautyButtons[position].typeTag);
                item.setImagePressed(currentTab == position);

                // Positions 1, 3, 4 and 6 show a new dot when editor.isNew returns true for the
                // same number as the position. Every other case hides the dot, so a recycled view
                // never keeps a stale dot.
                switch (position) {
                    case 1:
                        if (editor.isNew(1)) {
                            item.showNewDot();
                        } else {
                            item.hideNewDot();
                        }
                        break;
                    case 3:
                        if (editor.isNew(3)) {
                            item.showNewDot();
                        } else {
                            item.hideNewDot();
                        }
                        break;
                    case 4:
                        if (editor.isNew(4)) {
                            item.showNewDot();
                        } else {
                            item.hideNewDot();
                        }
                        break;
                    case 6:
                        if (editor.isNew(6)) {
                            item.showNewDot();
                        } else {
                            item.hideNewDot();
                        }
                        break;
                    default:
                        item.hideNewDot();
                        break;
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll of either list dismisses the hint, just as a click does.
                hideTips();
            }
        });
        submenuRecycler = (RecyclerView) findViewById(R.id.recyclerview_editmain_submenu_option);
        linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        submenuRecycler.setLayoutManager(linearLayoutManager);
        submenuRecycler.setAdapter(subAdapter = new RecyclerView.Adapter() {

            @Override
            public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                SubItem view = new SubItem(context);
                return new ItemHolder(view);
            }

            @Override
            public int getItemCount() {
                // Guards against a null array. In practice subMenuItems is set to faceButtons
                // before this adapter is attached.
                return subMenuItems != null ? subMenuItems.length : 0;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                SubItem item = (SubItem) holder.itemView;
                item.hideLine();
                // Submenu items are a fixed 70dp wide and fill the list's height, and these
                // parameters are set at every bind.
                RecyclerView.LayoutParams lp =
                        new RecyclerView.LayoutParams(DisplayUtil.dpToPx(context, 70),
                                ViewGroup.LayoutParams.MATCH_PARENT);
                item.setLayoutParams(lp);
                item.setImage(subMenuItems[position].imageRes);
                item.setText(subMenuItems[position].textRes);
                item.setId(subMenuItems[position].id);
                item.setOnClickListener(EditorViewMain.this);

                item.setTypeTag(subMenuItems[position].typeTag);
            }
        });

        submenuRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                hideTips();
            }
        });

        // Only on the stamp tab does the first submenu item get a right gap of dp_52. Offsets are
        // recomputed on layout, so the notifyDataSetChanged after a tab switch applies or removes
        // the gap.
        submenuRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                    RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (currentTab == 4 && parent.getChildAdapterPosition(view) == 0) {
                    outRect.right = getResources().getDimensionPixelOffset(R.dimen.dp_52);
                }
            }
        });

        originalButton.setVisibility(View.GONE);

        // Resolved here, after the constructor has stored host, and before choosing which top
        // layout to inflate.
        if (host != null) {
            thirdPart = host.isThirdParty();
        }
        if (thirdPart) {
            RelativeLayout.inflate(getContext(), R.layout.editor_panel_main_top_thirdpart, topPanel);
        } else {
            RelativeLayout.inflate(getContext(), R.layout.editor_panel_main_top, topPanel);
        }
        findViewById(R.id.title_txt).setVisibility(View.GONE);
        findViewById(R.id.opter_rl).setVisibility(View.VISIBLE);
        saveTipIcon = (ImageView) findViewById(R.id.iv_save_tip);
        // Runs after subAdapter has been assigned, so the notify inside it reaches a live adapter.
        setEditorTagIcon();
        if (!thirdPart) {
            findViewById(R.id.editor_button_save).setOnClickListener(this);
        }
        findViewById(R.id.button_save).setOnClickListener(this);
        ((ImageView) findViewById(R.id.editor_button_back)).setOnClickListener(this);
        if (!thirdPart) {
            previousButton = (ImageView) findViewById(R.id.previous_iv);
            nextButton = (ImageView) findViewById(R.id.next_iv);

            // Undo and redo replace the engine bitmap only when the history returns a usable,
            // non-recycled bitmap, resetting the session first. updateNavigation runs either way
            // to refresh the button states.
            previousButton.setOnClickListener(v -> {
                Bitmap bitmap =
                        engine.getSession().getHistory().undo();
                if (bitmap != null && !bitmap.isRecycled()) {
                    engine.getSession().reset();
                    engine.setBitmap(bitmap);
                    displayView.invalidate();
                }
                updateNavigation();
            });

            nextButton.setOnClickListener(v -> {
                Bitmap bitmap =
                        engine.getSession().getHistory().redo();
                if (bitmap != null && !bitmap.isRecycled()) {
                    engine.getSession().reset();
                    engine.setBitmap(bitmap);
                    displayView.invalidate();
                }
                updateNavigation();
            });
        }

        // Sets the initial undo, redo and original state. It reads engine.getSession(), so it
        // expects an engine to be present at construction.
        updateNavigation();
    }

    @Override
    protected void setOriginal(boolean pushed) {
        // Returns without effect if any compare widget is missing. Otherwise pressing shows the
        // pressed background and label and hides the overlay, and releasing reverses all three.
        if (originalButton == null || originalLabel == null || overlayPanel == null) {
            return;
        }

        originalButton.setVisibility(VISIBLE);

        if (pushed) {
            originalButton.setBackgroundResource(R.drawable.adedit_but_original_pressed);
            originalLabel.setVisibility(VISIBLE);
            overlayPanel.setVisibility(INVISIBLE);

        } else {
            originalButton.setBackgroundResource(R.drawable.adedit_but_original_normal);
            originalLabel.setVisibility(GONE);
            overlayPanel.setVisibility(VISIBLE);
        }

        if (engine != null) {
            // History supplies the bitmap for the pressed or released state, and it is shown only
            // if it is non-null and not recycled.
            Bitmap origin =
                    engine.getSession().getHistory().getDisplayBitmap(pushed);
            if (origin != null && !origin.isRecycled()) {
                engine.setBitmap(origin);

                if (displayView != null) {
                    displayView.invalidate();
                }
            }
        }
    }

    /**
     * Visibility and the enabled flag change together. The background separates the normal look
     * from the disabled one.
     */
    public void setOriginEnable(boolean enable) {
        originalButton.setVisibility(enable ? VISIBLE : GONE);
        originalButton.setEnabled(enable);
        if (enable) {
            originalButton.setBackgroundResource(R.drawable.adedit_but_original_normal);
        } else {
            originalButton.setBackgroundResource(R.drawable.adedit_but_original_disable);
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        ItemHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public boolean handleBack() {
        setBackVisible(false);
        return false;
    }

    /**
     * Latch for updateNavigation: it stays true until the first time undo becomes possible, and is
     * never reset afterwards.
     */
    private boolean firstShow = true;
    private int savedStep = -1;

    public void updateNavigation() {
        if (!thirdPart) {
            // Undo/redo stay hidden until there is something to undo.
            if (firstShow && !engine.getSession().getHistory().canUndo()) {
                previousButton.setVisibility(GONE);
                nextButton.setVisibility(GONE);
            } else {
                firstShow = false;
                previousButton.setVisibility(VISIBLE);
                nextButton.setVisibility(VISIBLE);
            }
        }

        // Each of the three calls reads history separately. The compare-to-original button follows
        // canUndo, so it is hidden and disabled while nothing has changed.
        setPreviousEnable(engine.getSession().getHistory().canUndo());
        setNextEnable(engine.getSession().getHistory().canRedo());
        setOriginEnable(engine.getSession().getHistory().canUndo());
    }

    public void setSaveTipIcon(boolean isVip) {
        // Picks the save icon variant from the flag alone.
        if (isVip) {
            saveTipIcon.setImageResource(R.drawable.save_vip_download_select);
        } else {
            saveTipIcon.setImageResource(R.drawable.save_download_select);
        }
    }

    public void hideTips() {
        // Hiding before cancelling matters: cancel runs the end callback, which restarts the shake
        // only while the layout is VISIBLE. Nulling the animator makes the next start build a new
        // set.
        if (tipsLayout.getVisibility() == VISIBLE) {
            tipsLayout.setVisibility(GONE);
        }

        if (tipAnimator != null && tipAnimator.isRunning()) {
            tipAnimator.cancel();
            tipAnimator = null;
        }
    }

    public void hideContent() {
        // INVISIBLE rather than GONE keeps the panels' space, so the image layout does not shift
        // while they are hidden.
        bottomPanel.setVisibility(INVISIBLE);
        topPanel.setVisibility(INVISIBLE);
    }

    public void showContent() {
        bottomPanel.setVisibility(VISIBLE);
        topPanel.setVisibility(VISIBLE);
    }

    public void setPreviousEnable(boolean enable) {
        // In third-party mode no previous or next buttons are looked up, so both setters skip
        // them.
        if (!thirdPart) {
            previousButton.setImageResource(enable
                    ? R.drawable.editor_previous_select
                    : R.drawable.editor_previous_enable);
        }
    }

    public void setNextEnable(boolean enable) {
        if (!thirdPart) {
            nextButton.setImageResource(
                    enable ? R.drawable.editor_next_select : R.drawable.editor_next_enable);
        }
    }

    /**
     * Non-null by default, so the TextUtils.isEmpty check in onClick works before setEventArgs is
     * called.
     */
    private String eventArgs = "";

    public void setEventArgs(String args) {
        this.eventArgs = args;
    }
}
