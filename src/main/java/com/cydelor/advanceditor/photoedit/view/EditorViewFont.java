/*
 * Adds a text stamp to the photo. The user picks a font from a horizontal list filled by a shop
 * loader for category 12, edits the text in a dialog, and picks a colour from a ColorSeekBar. Each
 * choice is forwarded to FontPresenter, which is the engine cast to its concrete type, and
 * displayView is then redrawn. applyFont reposts itself until the presenter has a font for the
 * current text. On apply, placeholder text cancels the edit; otherwise the font's shop type
 * decides whether a resource check or a stamp-loader purchase step runs before the base applyEdit.
 * fontAdapter is registered on EventBus in initView and unregistered in hidePanels.
 */
package com.cydelor.advanceditor.photoedit.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.advanceditor.editbase.base.ConfirmCallback;
import com.cydelor.advanceditor.editbase.base.ResourceInfo;
import com.cydelor.advanceditor.editbase.base.ResourceListener;
import com.cydelor.advanceditor.editbase.base.ResourceStatistics;
import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.engine.EditEngineBase;
import com.cydelor.advanceditor.editbase.resource.shop.path.ResourcePathResolver;
import com.cydelor.advanceditor.editbase.resource.shop.loader.StampCategoryLoader;
import com.cydelor.advanceditor.editbase.resource.shop.listener.ShopResourceListener;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;
import com.cydelor.advanceditor.editbase.stat.EventHelper;
import com.cydelor.advanceditor.editbase.util.LogUtil;
import com.cydelor.advanceditor.photoedit.R;
import com.cydelor.advanceditor.photoedit.stamp.model.StampResource;
import com.cydelor.advanceditor.photoedit.font.ColorSeekBar;
import com.cydelor.advanceditor.photoedit.font.FontAdapter;
import com.cydelor.advanceditor.photoedit.font.StampSelectListener;
import com.cydelor.advanceditor.photoedit.font.TextEditDialog;
import com.cydelor.advanceditor.photoedit.font.engine.FontPresenter;
import com.cydelor.common.eventcollector.EventCollector;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Font Edit Mode.
 */
public class EditorViewFont extends PhotoEditorViewBase {

    /**
     * Holds the placeholder string from resources until the user saves real text; getText and
     * applyEdit both treat that placeholder as "no text".
     */
    private String text;

    /**
     * Starts as white until the colour bar is first moved.
     */
    private int textColor = Color.WHITE;

    /**
     * Stays true until applyFont succeeds once; until then font clicks go through applyFont, and
     * afterwards through applySelectedFont.
     */
    private boolean firstSelect = true;

    private FontAdapter fontAdapter;

    // Fonts used on save, mapped to their shop type
    Map<String, Integer> usedFonts = new HashMap<String, Integer>();

    /**
     * Stays null until a font is applied; when it is empty, applyEdit finishes without logging or
     * shop checks.
     */
    private String currentFont = null;

    private RecyclerView fontList;

    private ColorSeekBar colorBar;

    /**
     * Refers to the same object as engine; createEngine supplies a FontPresenter, and initView
     * casts it.
     */
    private FontPresenter fontPresenter;

    public EditorViewFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }


    public EditorViewFont(Context context, EditorHost editorHost) {
        super(context, editorHost, 21);
        initView();
    }

    /**
     * Requires context to be an Activity, because the cast throws otherwise. The listener ignores
     * null or empty results and any category other than 12, and drops packages whose status is 2.
     */
    private void initFontList() {
        StampCategoryLoader loader = new StampCategoryLoader((Activity) context);
        loader.setListener(new ShopResourceListener() {
            @Override
            public void onResourcesLoaded(List<ShopResourcePackageV2> packages, final int category) {
                if (packages == null || packages.isEmpty() || category != 12)
                    return;
                final List<ResourceInfo> infos = new ArrayList<>();
                for (ShopResourcePackageV2 resourcePackage : packages) {
                    if (ResourcePathResolver.getStatus(context, resourcePackage) == 2) {
                        continue;
                    }
                    infos.add(resourcePackage.getResourceInfo());
                }
                // If the adapter is not yet set, the list update is retried once after 300 ms;
                // otherwise it is applied now, and the scroll to the selected position waits for
                // the next frame.
                if (fontAdapter == null) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (fontAdapter != null) {

                                fontAdapter.setFonts(infos, category);
                            }
                            if (fontAdapter != null && fontList != null) {
                                fontList.scrollToPosition(fontAdapter.getPosition());
                            }
                        }
                    }, 300);
                } else {
                    fontAdapter.setFonts(infos, category);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (fontAdapter != null && fontList != null) {
                                fontList.scrollToPosition(fontAdapter.getPosition());
                            }
                        }
                    });
                }
            }
        });
        // Loading starts before fontList is assigned, which is why the scroll runnables check
        // fontList for null.
        loader.load(12);
        fontList = findViewById(R.id.editor_text_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.setSmoothScrollbarEnabled(false);

        fontList.setLayoutManager(layoutManager);
        fontList.setVerticalFadingEdgeEnabled(false);
        fontList.setAdapter(fontAdapter);
    }

    /**
     * Calls the base applyEdit directly, bypassing this class's override and its placeholder and
     * shop checks.
     */
    private void finishEdit() {
        super.applyEdit();
    }

    /**
     * Needs an Activity, taken from the host or else from context. Without one, only a log
     * line is written and no dialog appears.
     */
    private void showTextDialog() {
        Activity activity = fontPresenter.getHost().getActivity();
        if (null == activity && context instanceof Activity) {
            activity = (Activity) context;
        }
        if (null != activity) {
            // The dialog receives getText(), so the placeholder shows as an empty field.
            TextEditDialog dialog = new TextEditDialog(context, getText());
            dialog.setOnTextSaveListener(new TextEditDialog.OnTextSaveListener() {
                @Override
                public void onTextSaved(String text) {
                    // Saving empty text restores the placeholder, which applyEdit later treats as
                    // a cancel.
                    if (TextUtils.isEmpty(text)) {
                        text = context.getResources().getString(R.string.adedit_adv_editor_text_add);
                    }
                    setText(text);
                }
            });
            dialog.show();
        } else {
            LogUtil.log("showFontEditDialog", "showFontEditDialog ERROR! Context must be Activity !");
        }
    }

    @Override
    public void showPanels() {
        super.showPanels();
    }

    @Override
    public void hidePanels(Animation.AnimationListener listener) {
        // Pairs with the register call at the end of initView.
        EventBus.getDefault().unregister(fontAdapter);
        super.hidePanels(listener);
    }

    @Override
    protected void onPostSetup() {
        applyFont();
        bottomPanel.setVisibility(VISIBLE);
    }

    public void applyFont() {
        // The preview is disabled first, so nothing is drawn until colour and font data are both
        // set.
        fontPresenter.setPreviewEnabled(false);
        if (fontPresenter.hasFont(text)) {
            fontPresenter.selectColor(textColor);
            currentFont = fontAdapter.getFontName();
            fontPresenter.setFontData(fontAdapter.getFontData());
            fontPresenter.setPreviewEnabled(true);
            displayView.invalidate();
            firstSelect = false;
        } else {
            // Retry on the next frame until the presenter accepts the text.
            post(new Runnable() {
                @Override
                public void run() {
                    applyFont();
                }
            });
        }
    }

    public void initView() {
        // Relies on createEngine having produced a FontPresenter; the bottom panel is inflated
        // before any views are looked up in it.
        fontPresenter = (FontPresenter) engine;
        inflate(getContext(), R.layout.adedit_editor_panel_font_bottom, bottomPanel);
        bindButtons();
        adjustLayout();
        fontAdapter = new FontAdapter(context, new FontAdapter.OnFontClickListener() {
            @Override
            public void onFontClick(int position) {
                if (fontList != null) {
                    fontList.scrollToPosition(position);
                }

                // Before the first successful applyFont, a click runs the full applyFont path,
                // which also applies colour; afterwards only the font data is swapped.
                if (firstSelect) {
                    applyFont();
                } else {
                    applySelectedFont();
                }
            }
        });
        fontAdapter.setActivity(fontPresenter.getHost().getActivity());
        initFontList();
        text = context.getResources().getString(R.string.adedit_adv_editor_text_add);

        fontPresenter.setStampSelectListener(new StampSelectListener() {
            @Override
            public void onStampSelected(StampResource resource) {
                // Selecting the stamp on the canvas opens the text editor.
                showTextDialog();
            }
        });

        colorBar = findViewById(R.id.color_seekbar);
        colorBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.v("ColorSeekBar", "SeekBar:" + progress);
                // Maps the bar position to a colour, redraws the thumb for that position, and
                // pushes the colour to the preview.
                textColor = colorBar.getColorAt(progress);
                colorBar.setThumb(colorBar.getThumb(context, progress));

                applySelectedTextColor();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        originalButton.setVisibility(View.GONE);

        // With an existing edit result, the font is applied right away and a resource-click event
        // is logged; if getFontName throws, the event is still sent without a "font" entry.
        if (hasEditResult()) {
            applyFont();

            Map<String, String> value = new HashMap<>();
            value.put("category", EventHelper.getCategory(12));
            value.put("type", "local");
            try {
                value.put("font", fontAdapter.getFontName());
            } catch (Exception e) {

            }
            EventCollector.onEvent(context, "editpage_resource_click", value);
        }

        // Registered last, after the adapter is fully set up; hidePanels unregisters it.
        EventBus.getDefault().register(fontAdapter);
    }

    public void applySelectedTextColor() {
        fontPresenter.selectColor(textColor);
        fontPresenter.setPreviewEnabled(true);
        displayView.invalidate();
    }
    public void setText(String text) {
        this.text = text;
        applyFont();
    }

    public void applySelectedFont() {
        // Returns silently when the adapter has no font data yet, leaving the current preview
        // unchanged.
        if (fontAdapter.getFontData() == null || fontPresenter == null) {
            return;
        }

        currentFont = fontAdapter.getFontName();
        fontPresenter.setFontData(fontAdapter.getFontData());
        fontPresenter.setPreviewEnabled(true);
        displayView.invalidate();
    }

    public String getText() {
        // Returns "" for the placeholder, so callers never see the default label as real text.
        if (context.getResources().getString(R.string.adedit_adv_editor_text_add).equals(text)) {
            return "";
        }
        return text;
    }

    @Override
    public List<ResourceInfo> getUsedPurchaseResourceInfoList() {
        // usedFonts holds only the shop-type-2 fonts recorded by the latest applyEdit; when it is
        // empty, the base list is returned.
        if (usedFonts.size() > 0){
            List<ResourceInfo> infoList = new ArrayList<>();
            for(Map.Entry<String,Integer> entry: usedFonts.entrySet()) {
                ResourceInfo info = new ResourceInfo(12, entry.getKey());
                info.setShoptype(entry.getValue());
                infoList.add(info);
            }
            return  infoList;
        } else {
            return super.getUsedPurchaseResourceInfoList();
        }
    }

    @Override
    protected  EditEngineBase createEngine(EditorHost editorHost) {
        return new FontPresenter(context, editorHost);
    }

    @Override
    protected void applyEdit() {

        // Cleared on every apply, so purchase info reflects only the current save.
        usedFonts.clear();

        // Placeholder text means nothing was typed, so the edit is cancelled with -1 and no save
        // event is logged.
        if (context.getResources().getString(R.string.adedit_adv_editor_text_add).equals(text)) {
            handleCancel(-1);
            return;
        } else if (TextUtils.isEmpty(currentFont)) {
            finishEdit();
            return;
        }

        Map<String, String> value = new HashMap<>();
        value.put("category", EventHelper.getCategory(12));
        value.put("font", currentFont);
        EventCollector.onEvent(context, "editpage_resource_save", value);

        // Only one path can withhold finishEdit: shop type 3 with checkResource(editMode, 2) true,
        // where the stamp loader is called and the callback finishes only when isPurchased is
        // true. Shop type 0, a missing stamp loader, and every other branch all finish. isPurchase
        // is true only for type 2, so the type-3 path always passes false.
        int shopType = ResourceStatistics.getShopType(12, currentFont);
        boolean isPurchase = false;
        if (shopType == 2) {
            usedFonts.put(currentFont, shopType);
            isPurchase = true;
        }

        if (shopType != 0 && fontAdapter.getStampLoader() != null) {

            ConfirmCallback callback = new ConfirmCallback() {
                @Override
                public void onConfirm(boolean isPurchased) {
                    if (isPurchased) {
                        finishEdit();
                    }
                }
            };

            if (shopType == 2
                    && resourceListener.checkResource(editMode, 2)) {
                finishEdit();
            } else if (shopType == 3
                    && resourceListener.checkResource(editMode, 2)) {
                fontAdapter.getStampLoader().loadResource(isPurchase, callback);
            } else if (shopType == 1
                    && resourceListener.checkResource(editMode, 1)) {
                finishEdit();
            } else {
                finishEdit();
            }
        } else {
            finishEdit();
        }
    }

    @Override
    protected void setOriginal(boolean original) {
        // Returns early when the presenter is not set; otherwise it toggles the button, label and
        // overlay, and then redraws.
        if (fontPresenter == null) {
            return;
        }
        originalButton.setVisibility(View.VISIBLE);
        // Showing the original disables the preview, shows originalLabel and hides the overlay.
        if (original) {
            fontPresenter.setPreviewEnabled(false);
            originalButton.setBackgroundResource(R.drawable.adedit_but_original_pressed);
            originalLabel.setVisibility(View.VISIBLE);
            overlayPanel.setVisibility(View.INVISIBLE);
        } else {
            originalButton.setBackgroundResource(R.drawable.adedit_but_original_normal);
            originalLabel.setVisibility(View.GONE);
            overlayPanel.setVisibility(View.VISIBLE);
        }
        fontPresenter.setOriginalShown(original);
        displayView.invalidate();
    }

    @Override
    public void setResourceListener(ResourceListener listener) {
        super.setResourceListener(listener);
        // Also forwards the listener to the font adapter when the adapter exists.
        if (fontAdapter != null) {
            fontAdapter.setResourceListener(listener);
        }
    }

    @Override
    protected void inflateLayout() {
        // Replaces the base layout with the font-specific one.
        inflate(getContext(), R.layout.adedit_editor_view_base_font, this);
    }
}
