/*
 * Builds the stamp panel of a photo editor: a horizontal category strip, a three-column stamp grid
 * laid over the editor, a store entry and a subscribe banner. Choosing a category through
 * onCategorySelected calls showCategoryStamps, which shows local stamps at once or downloads them
 * first. Tapping a stamp adds it to the StampEditor and appends a "category/position" label to
 * usedStamps, and the StampOperationListener callbacks keep those labels in step with the editor's
 * stamp order. applyEdit reads the labels to find shop-type-3 categories before it reaches
 * prepareEdit, which saves the result and reports events. Shop categories arrive asynchronously
 * through onShopResourcesLoaded and through EventBus ResourceInfo events; the view registers with
 * EventBus in initViews and unregisters in hidePanels.
 */
package com.cydelor.advanceditor.photoedit.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.base.ConfirmCallback;
import com.cydelor.advanceditor.editbase.base.OnItemClickListener;
import com.cydelor.advanceditor.editbase.base.ResourceInfo;
import com.cydelor.advanceditor.editbase.base.ResourceListener;
import com.cydelor.advanceditor.editbase.base.ResourceStatistics;
import com.cydelor.advanceditor.photoedit.EditEngine;
import com.cydelor.advanceditor.editbase.event.EventLogger;
import com.cydelor.advanceditor.editbase.resource.callback.download.StampLoadCallback;
import com.cydelor.advanceditor.editbase.resource.shop.path.ResourcePathResolver;
import com.cydelor.advanceditor.editbase.resource.shop.loader.StampCategoryLoader;
import com.cydelor.advanceditor.editbase.resource.shop.listener.ShopResourceListener;
import com.cydelor.advanceditor.editbase.resource.manager.StampDownloadManager;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;
import com.cydelor.advanceditor.editbase.stamp.Stamp;
import com.cydelor.advanceditor.editbase.stamp.StampCategory;
import com.cydelor.advanceditor.editbase.stamp.StampCategoryFactory;
import com.cydelor.advanceditor.editbase.stamp.TimeStamp;
import com.cydelor.advanceditor.editbase.stamp.TimeStampCategory;
import com.cydelor.advanceditor.editbase.util.LogUtil;
import com.cydelor.common.util.NetworkUtil;
import com.cydelor.advanceditor.editbase.util.PreferenceHelper;
import com.cydelor.advanceditor.editbase.util.ResourceLockUtil;
import com.cydelor.advanceditor.editbase.util.StatsUtil;
import com.cydelor.common.utils.ToastUtil;
import com.cydelor.advanceditor.photoedit.R;
import com.cydelor.advanceditor.photoedit.stamp.model.StampResource;
import com.cydelor.advanceditor.photoedit.edit.stamp.StampResourceProvider;
import com.cydelor.advanceditor.photoedit.edit.stamp.StampController.StampOperationListener;
import com.cydelor.advanceditor.photoedit.stamp.StampAdapter;
import com.cydelor.advanceditor.photoedit.stamp.StampCategoryAdapter;
import com.cydelor.advanceditor.photoedit.stamp.dialog.EraserCourseDialog;
import com.cydelor.advanceditor.photoedit.stamp.editor.StampEditor;
import com.cydelor.advanceditor.photoedit.stamp.guide.StampGuideHelper;
import com.cydelor.common.eventcollector.EventCollector;
import com.cydelor.common.utils.DensityUtil;
import com.cydelor.mediabridgelib.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Stamp edit panel
 */

public class EditorViewStamp extends PhotoEditorViewBase implements StampAdapter.StampItemClickListener, View.OnClickListener,
        ShopResourceListener {

    /**
     * Builds and preloads resources for time stamps. onShow releases it and replaces it with a new
     * instance, so adapters created afterwards use the new provider.
     */
    private StampResourceProvider stampProvider;
    /**
     * The base class's photoEditor cast to StampEditor; createEngine is what builds a StampEditor.
     */
    private StampEditor stampEditor;
    /**
     * "New" badge on the store entry. It shows while the stored preference is true and is hidden
     * for good on the first store click.
     */
    private ImageView newIconView;
    /**
     * Sent as the "_ice_" value in sticker events; it stays null until setFromActivity is called.
     */
    private String fromActivity;

    private StampCategoryAdapter categoryAdapter = null;

    /**
     * Category whose stamps were last requested. showCategoryStamps sets it even while a download
     * is pending, and onItemClick reads its name to build the usage label.
     */
    private StampCategory currentCategory = null;

    private View stampListPanel = null;
    private RecyclerView stampListView = null;
    private LottieAnimationView loadingView = null;

    /**
     * Root of the category whose list was last requested. Download callbacks compare against it to
     * drop results that arrive after the user switched categories; hideStampPanel resets it to "".
     */
    private String currentRoot = "";

    private RecyclerView categoryRecycler;
    /**
     * Adapter position of the open category, or -1 while the grid is hidden. onShopResourcesLoaded
     * shifts it when shop categories are added.
     */
    private int selectedCategoryIndex = -1;
    /**
     * Download state per shop resource id, handed to the category adapter: FALSE when the shop
     * lists the package, TRUE once its stamps have downloaded.
     */
    private Map<Integer, Boolean> shopResourceStates = new HashMap<>();



    private View storeView = null;
    private StampCategoryLoader categoryLoader = null;
    private StampGuideHelper guideHelper = null;
    private EraserCourseDialog eraserCourseDialog = null;
    private TextView subscribeBanner = null;

    /**
     * Labels of the form "categoryName/position", one appended per stamp tap while a category is
     * open. The remove, copy and bring-to-front callbacks index into it by the editor's stamp
     * positions, so its order must match the editor's.
     */
    private List<String> usedStamps = new ArrayList<>();
    private List<String> saveStamps = new ArrayList<String>();

    /**
     * Rebuilt by each applyEdit: lowercased category name mapped to its shop type, holding only
     * shop type 3. getUsedPurchaseResourceInfoList reports it.
     */
    Map<String, Integer> usedPurchaseResources = new HashMap<>();

    /**
     * Inflation constructor; the views are built right after the base class is set up.
     */
    public EditorViewStamp(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Host constructor; it builds the views just as the inflation constructor does.
     */
    public EditorViewStamp(Context context, EditorHost host) {
        super(context, host, 2);
        initViews();
    }

    /**
     * Results come back asynchronously through onShopResourcesLoaded, because initViews registers
     * this view as the loader's listener.
     */
    private void getStampCategoryFromNet() {
        //从网络获取贴纸列表
        categoryLoader.loadResources(7);
    }

    /**
     * Takes the text before the first separator of each label as the category name. If no used
     * category has shop type 3 and is still locked, the banner is hidden; otherwise its visibility
     * is left as is. Example: for ["hearts/3", "retro/0"], if "retro" is shop type 3 and locked,
     * the loop breaks and the banner stays unchanged.
     */
    private void updateSubscribeBanner(List<String> stickers) {
        boolean isNeed = false;
        for (String sticker : stickers) {
            String[] temp = sticker.split(File.separator);
            if (temp != null && temp.length > 0) {
                String res = temp[0];
                int shopType = ResourceStatistics.getShopType(7, res.toLowerCase());
                if (shopType == 3 && !ResourceLockUtil.isUnlocked(context, res.toLowerCase())) {
                    isNeed = true;
                    break;
                }
            }
        }

        if (!isNeed) {
            subscribeBanner.setVisibility(GONE);
        }
    }

    /**
     * Does nothing for a null category and always hides the banner when isSupport(editMode, 2) is
     * false. With no stamps used, the banner is hidden unless the category is shop type 3 and
     * locked. With stamps used, the labels are rechecked unless the category is a locked
     * shop-type-3 one.
     */
    private void updateBannerForCategory(StampCategory currentCategory){
        if (currentCategory != null ){
            int shopType = ResourceStatistics.getShopType(7, currentCategory.getName().toLowerCase());

            if (resourceListener.isSupport(editMode, 2)) {
                if (usedStamps.size() == 0) {
                    if (shopType == 3) {
                        if (!ResourceLockUtil.isUnlocked(context, currentCategory.getName().toLowerCase())) {
                            if (subscribeBanner.getVisibility() != VISIBLE) {
                            }
                        } else {
                            if (subscribeBanner.getVisibility() != GONE) {
                                subscribeBanner.setVisibility(GONE);
                            }
                        }
                    } else {
                        if (subscribeBanner.getVisibility() != GONE) {
                            subscribeBanner.setVisibility(GONE);
                        }
                    }

                } else {
                    if (shopType == 3) {
                        if (ResourceLockUtil.isUnlocked(context, currentCategory.getName().toLowerCase())) {
                            updateSubscribeBanner(usedStamps);
                        }
                    } else {
                        updateSubscribeBanner(usedStamps);
                    }
                }
            } else {
                subscribeBanner.setVisibility(GONE);
            }
        }
    }



    /**
     * For time-stamp categories, asks the provider to preload each stamp at the editor's preview
     * size before the grid is built; other categories are skipped. The cast assumes every stamp in
     * a TimeStampCategory is a TimeStamp.
     */
    private void preloadTimeStamps(final StampCategory category) {
        if (category instanceof TimeStampCategory) {
            List<Stamp> stamps = ((TimeStampCategory) category).getStamps();
            for (Stamp stamp: stamps) {
                stampProvider.preload(context, (TimeStamp)stamp, stampEditor.getPreviewSize());
            }
        }
    }

    /**
     * Besides closing the grid, clearing currentRoot makes any pending download success callback
     * discard its result. The adapter's selection is reset only once some category has been shown.
     */
    private void hideStampPanel() {
        stampListPanel.setVisibility(View.GONE);
        selectedCategoryIndex = -1;
        if(currentCategory != null) {
             categoryAdapter.setSelectedPosition(selectedCategoryIndex);
        }
        currentRoot = "";
    }

    /**
     * Sets up the strip with the local categories first, then starts the shop load, whose
     * categories are merged in later.
     */
    private void initCategoryList() {
        categoryRecycler = bottomPanel.findViewById(R.id.recyclerview_stamp_cate);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Gives every item 4dp on each side, so neighbouring items end up 8dp apart.
        categoryRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = DensityUtil.dp2px(view.getContext(), 4.0f);
                outRect.right = DensityUtil.dp2px(view.getContext(), 4.0f);
                outRect.top = DensityUtil.dp2px(view.getContext(), 4.0f);
                outRect.bottom = DensityUtil.dp2px(view.getContext(), 4.0f);
            }
        });
        categoryRecycler.setLayoutManager(linearLayoutManager);

        // Resets the factory before reading categories, as refreshCategories also does.
        StampCategoryFactory.reset();
        final List<StampCategory> categories = StampCategoryFactory.getCates(context);

        categoryAdapter = new StampCategoryAdapter(context, categories);
        categoryAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Object data) {
                // Selection runs before logging. An exception while logging, such as a null
                // category name, is caught, so it cannot undo the selection.
                onCategorySelected(position, data);
                if (data != null && data instanceof StampCategory) {
                    try {
                        EventLogger.logEvent(context, "editpage_stickcateex_click", "stickcate_id", ((StampCategory) data).getName().toLowerCase());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        categoryRecycler.setAdapter(categoryAdapter);

        getStampCategoryFromNet();
    }

    /**
     * Takes the activity from the edit data and falls back to the context when that is an
     * Activity, because the dialog is built from an Activity. Without one it only logs. The dialog
     * is kept in a field so pauseDisplay and resumeDisplay can forward to it.
     */
    private void showEraserCourse() {
        Activity activity = stampEditor.getEditData().getActivity();

        if (activity == null && context instanceof Activity) {
            activity = (Activity) context;
        }

        if (activity != null) {
            eraserCourseDialog = new EraserCourseDialog(activity);
            eraserCourseDialog.show();
        } else {
            LogUtil.log("showEraserCourseDialog", "showEraserCourseDialog ERROR! Context must be Activity !");
        }
    }

    private void resetTransientState() {
    }

    /**
     * Order matters here. The engine and provider come first, and the bottom layout must be
     * inflated into bottomPanel before adjustLayout and the findViewById calls. The list panel is
     * added before its children are looked up, initCategoryList starts the network load, and
     * EventBus registration comes last.
     */
    private void initViews() {
        stampEditor = (StampEditor) photoEditor;
        stampProvider = new StampResourceProvider(context);
        categoryLoader = new StampCategoryLoader(stampEditor.getEditData().getActivity());
        categoryLoader.setListener(this);

        setTitle(R.string.adedit_edt_lbl_stamp);
        RelativeLayout.inflate(this.getContext(), R.layout.adedit_editor_panel_stamp_bottom, bottomPanel);

        adjustLayout();
        bindButtons();

        newIconView = bottomPanel.findViewById(R.id.stamp_image_new_icon);
        storeView = bottomPanel.findViewById(R.id.ll_store);
        storeView.setOnClickListener(this);

        // Inflated without a parent, then added with params that fill the space above the bottom
        // panel.
        stampListPanel = RelativeLayout.inflate(this.getContext(), R.layout.adedit_editor_panel_stamp_list, null);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ABOVE, R.id.editor_panel_bottom);
        stampListPanel.setVisibility(GONE);
        // Tapping the list background or the bottom panel closes the grid, which has the same
        // effect as selecting the open category again.
        OnClickListener listPanelClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideStampPanel();
            }
        };
        stampListPanel.setOnClickListener(listPanelClickListener);
        bottomPanel.setOnClickListener(listPanelClickListener);

        addView(stampListPanel, lp);

        // These lookups succeed only because stampListPanel has already been added as a child.
        stampListView = findViewById(R.id.stamp_list);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false);
        stampListView.setLayoutManager(layoutManager);
        stampListView.setVerticalFadingEdgeEnabled(false);
        loadingView = findViewById(R.id.iv_stamp_loading);

        initCategoryList();

        // The original button stays disabled until onItemClick adds a stamp successfully, and it
        // is disabled again when all stamps are cleared.
        originalButton.setVisibility(GONE);
        originalButton.setBackgroundResource(R.drawable.adedit_but_original_disable);
        originalButton.setEnabled(false);
        stampEditor.setStampOperationListener(new StampOperationListener() {
            @Override
            public void onStampToFront(StampResource resource) {
                int num = stampEditor.indexOf(resource);
                String name = usedStamps.get(num);
                usedStamps.remove(num);
                usedStamps.add(name);
            }

            @Override
            public void onStampCopy(int position) {
                // Appends a copy of the label at position. An out-of-range position throws, the
                // exception is swallowed and the list is left unchanged.
                try {
                    if (usedStamps != null) {
                        usedStamps.add(usedStamps.get(position));
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onStampsCleared() {
                originalButton.setVisibility(GONE);
                originalButton.setBackgroundResource(R.drawable.adedit_but_original_disable);
                originalButton.setEnabled(false);
            }

            @Override
            public void onStampTouched(int position) {
            }

            @Override
            public void onStampRemoved(int position) {

                // Only an in-range position removes a label. An emptied list hides the banner;
                // otherwise the remaining labels decide it.
                if (usedStamps != null) {
                    if (usedStamps.size() > 0 && position < usedStamps.size()) {
                        usedStamps.remove(position);
                        if (usedStamps.isEmpty()) {
                            subscribeBanner.setVisibility(GONE);
                        } else {
                            updateSubscribeBanner(usedStamps);
                        }

                    }
                }
            }

            @Override
            public void onShowGuide(int position) {
                // The helper is created on the first request and reused afterwards; handleBack
                // hides it.
                if (guideHelper == null) {
                    guideHelper = new StampGuideHelper(findViewById(R.id.iv_eraser_guide));
                }
                guideHelper.show();
            }

        });

        // Defaults to true, so the badge shows until the store click stores false under the same
        // key.
        final boolean needPromptNewTag = (Boolean) PreferenceHelper.get(this.context, "spkey_cut_view_show_new_tag", true);
        newIconView.setVisibility(needPromptNewTag ? VISIBLE : GONE);
        findViewById(R.id.iv_eraser_guide).setVisibility(GONE);
        findViewById(R.id.iv_eraser_guide).setOnClickListener(this);

        subscribeBanner = findViewById(R.id.tv_subscribe_banner);
        subscribeBanner.setClickable(true);
        subscribeBanner.setFocusable(true);
        // A banner tap is forwarded to the resource listener when one is set.
        subscribeBanner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resourceListener != null) {
                    resourceListener.onSubscribeClick();
                }
            }
        });
        // Paired with the unregister call in hidePanels; events are delivered to
        // onShopResourceInfoEventAttached.
        EventBus.getDefault().register(this);
    }

    public boolean isEditable() {
        return true;
    }

    /** True once the category list is set up, so a stamp can be chosen by name. */
    public boolean isSenceLoaded() {
        return categoryAdapter != null;
    }

    private void showCategoryStamps(final StampCategory category) {
        if (category instanceof TimeStampCategory) {
            // Time-stamp grids get a translucent dark background and other grids a translucent
            // light one.
            stampListPanel.setBackgroundColor(Color.parseColor("#80000000"));
        } else {
            stampListPanel.setBackgroundColor(Color.parseColor("#CCFFFFFF"));
        }

        // Downloads started for a previously opened category are cancelled before a new one is
        // requested.
        StampDownloadManager downloadManager = StampDownloadManager.getInstance();
        if (downloadManager != null) {
            downloadManager.cancelAll();
        }

        // Set before the download starts so its callback can tell whether this category is still
        // the one on screen.
        currentRoot = category.mRoot;

        boolean waitServerResult = false;
        // Invalid local stamps need a download; when offline the panel shows a toast and closes
        // instead of opening empty.
        if (category.isLocalStampsInvalid()) {
            // Check network
            if (!CommonUtil.isNetworkAvailable(context)) {
                ToastUtil.show(context, R.string.adedit_common_network_error);
                hideStampPanel();
                return;
            }

            // While the download runs, the grid is hidden and the loading animation is shown in
            // its place.
            stampListPanel.setVisibility(View.VISIBLE);
            stampListView.setVisibility(GONE);
            loadingView.setVisibility(View.VISIBLE);
            StampDownloadManager.getInstance().loadStamps(context, category,
                            new StampLoadCallback() {
                                @Override
                                public void onSuccess(List<String> stamps) {
                                    if (!category.mRoot.equals(currentRoot)) {
                                        return;
                                    }

                                    StampAdapter stampAdapter = new StampAdapter(context, category);
                                    stampAdapter.setResourceProvider(stampProvider);
                                    // An empty list after a successful download is treated like a
                                    // failure.
                                    if (stampAdapter.getItemCount() == 0) {
                                        hideStampPanel();
                                        ToastUtil.show(context, R.string.adedit_common_network_error);
                                        return;
                                    }

                                    // Marks this shop package as downloaded. Only the state map is
                                    // passed, with a null category list.
                                    shopResourceStates.put(category.getResId(), Boolean.TRUE);
                                    categoryAdapter.updateCategories(null, shopResourceStates);
                                    categoryAdapter.notifyDataSetChanged();

                                    stampListView.setAdapter(stampAdapter);
                                    stampAdapter.setOnStampClickListener(EditorViewStamp.this);
                                    stampListView.setVisibility(View.VISIBLE);
                                    loadingView.setVisibility(GONE);

                                    // Use is recorded only after a successful download, not when a
                                    // download is merely started.
                                    ResourceStatistics.recordResourceUse(category.getShopType(), 7,
                                            category.getName().toLowerCase());
                                }

                                @Override
                                public void onFailure() {
                                    hideStampPanel();
                                    ToastUtil.show(context, R.string.adedit_common_network_error);
                                }

                            });

            // Tells checkCategoryUpdate that a download is already running, so it does not start a
            // second one.
            waitServerResult = true;
        } else {
            // Local path: stamps are preloaded and the grid is shown at once without the loading
            // animation.
            preloadTimeStamps(category);

            stampListPanel.setVisibility(View.VISIBLE);
            StampAdapter stampAdapter = new StampAdapter(context, category);
            stampAdapter.setResourceProvider(stampProvider);
            stampListView.setAdapter(stampAdapter);
            stampAdapter.setOnStampClickListener(this);
            stampListView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(GONE);
        }

        checkCategoryUpdate(waitServerResult, category);
        currentCategory = category;
    }

    /**
     * Starts a refresh only when the category reports it needs an update and no download is
     * already running. The refresh uses a background thread and a null callback, so the result
     * never touches the visible grid. It is skipped silently when offline.
     */
    private void checkCategoryUpdate(boolean waitServerResult, final StampCategory category) {
        boolean isNeedUpdate = category.isNeedUpdate(context, category.getResId());
        if (isNeedUpdate && !waitServerResult) {
            // Check network

            if (!CommonUtil.isNetworkAvailable(context)) {
                return;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    StampDownloadManager.getInstance().loadStamps(context, category, null);
                }
            }, "updateServerStampsThread").start();
        }
    }

    @Override
    public void onShow() {
        // The previous provider is released and replaced each time the panel is shown.
        super.onShow();
        if (stampProvider != null) {
            stampProvider.release();
            stampProvider = new StampResourceProvider(context);
        }
    }

    @Override
    public void pauseDisplay() {
        super.pauseDisplay();

        // The dialog exists only if the eraser course has been opened at least once.
        if (eraserCourseDialog != null) {
            eraserCourseDialog.pause();
        }
    }

    @Override
    public void resumeDisplay() {
        StatsUtil.onEvent(getContext(), "sFUstampKe");

        if (eraserCourseDialog != null) {
            eraserCourseDialog.resume();
        }

        // Hides the banner unless isSupport(editMode, 1) holds; otherwise its visibility is left
        // to the other checks.
        if (!resourceListener.isSupport(editMode, 1)) {
            subscribeBanner.setVisibility(GONE);
        }
        super.resumeDisplay();
    }

    @Override
    public void prepareEdit() {

        // Read before the null check below; it decides whether the edit description is added to
        // the stamp record.
        boolean hasEngine = isEngineActive();

        if (stampEditor == null) {
            return;
        }
        stampEditor.saveResult(stampEditor.getResult());

        if (hasEngine) {
            stampEditor.getEditData().getStampRecord().add(stampEditor.getEditInfo().getDescription());
        }

        // After saving and confirming, usage is reported as item1..itemN in label order. Example:
        // ["hearts/2", "retro/0"] yields item1=hearts/2 and item2=retro/0, plus the editor's stamp
        // count in a second event.
        handleConfirm(0);

        int num = usedStamps.size();
        Map<String, String> strs = new HashMap<>();
        strs.put("_ice_", fromActivity);

        for (int i = 0; i < num; i++) {
            String key = "item" + (i + 1);
            String value = usedStamps.get(i);
            strs.put(key, value);
        }
        EventCollector.onEvent(context, "edit_sticker_save_click", strs);

        Map<String, String> map = new HashMap<>();
        map.put("StampCount", "" + stampEditor.getStampCount());
        EventCollector.onEvent(context, "advance_editor_stamp_confirm", map);
        super.prepareEdit();
    }

    @Override
    public void showPanels() {
        super.showPanels();
    }

    @Override
    public void hidePanels(final Animation.AnimationListener al) {
        // After this, shop resource events no longer reach this view; registration happens only in
        // initViews.
        super.hidePanels(al);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPostSetup() {
        bottomPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onShopResourcesLoaded(List<ShopResourcePackageV2> resources, int shopType) {
        if (resources == null || resources.isEmpty()) {
            return;
        }
        if (categoryAdapter == null) {
            return;
        }
        if (shopType == 7) {
            List<StampCategory> lsStampCategories = new LinkedList<>();
            for (ShopResourcePackageV2 resource : resources) {
                String path = ResourcePathResolver.getLocalPath(resource);
                StampCategory category = new StampCategory(context, path);

                category.setShopResourcePackageV2(resource.getResourceInfo());
                category.setResId(resource.getId());
                category.setThumbNetUrl(resource.getImgurl());
                category.setPackageNetUrl(resource.getPackageurl());
                category.setName(resource.getEventname());
                category.setYunStamp(true);

                shopResourceStates.put(resource.getId(), Boolean.FALSE);
                lsStampCategories.add(category);
            }
            StampCategoryFactory.reset();
            categoryAdapter.updateCategories(lsStampCategories, shopResourceStates);
            // An open category's index is advanced by the number of shop categories passed in.
            // Example: index 2 with 5 new categories becomes 7.
            if(selectedCategoryIndex != -1){
               selectedCategoryIndex += lsStampCategories.size();
               if(categoryAdapter != null)
                    categoryAdapter.setSelectedPosition(selectedCategoryIndex);
            }
            // Refresh and scroll are posted to run later on the UI thread. The scroll happens only
            // when the shifted index is still inside the adapter.
            post(new Runnable() {
                @Override
                public void run() {
                    categoryAdapter.notifyDataSetChanged();
                    if(categoryRecycler != null && selectedCategoryIndex != -1 && selectedCategoryIndex < categoryAdapter.getItemCount()){
                        categoryRecycler.smoothScrollToPosition(selectedCategoryIndex);
                    }
                }
            });
        }
    }


    @Override
    public void onItemClick(View v, int pos) {
        Stamp stamp = (Stamp)v.getTag();
        if (stamp == null) {
            return;
        }

        boolean isSuccess = true;
        if (stamp instanceof TimeStamp) {
            StampResource stampRes = stampProvider.createResource(context, (TimeStamp)stamp);
            if (stampRes == null) {
                return;
            }
            // Controls are hidden while the stamp is added and shown again only when the add
            // succeeds.
            stampEditor.setControlsVisible(false);
            isSuccess = stampEditor.addTimeStamp(stampRes);
        } else {
            Bitmap shape = stamp.createStamp();
            if (shape == null) {
                return;
            }
            stampEditor.setControlsVisible(false);
            isSuccess = stampEditor.addStamp(shape);
        }

        if (isSuccess) {
            stampEditor.setControlsVisible(true);
            displayView.invalidate();
            originalButton.setVisibility(View.VISIBLE);
            originalButton.setBackgroundResource(R.drawable.adedit_resume_btn_select);
            originalButton.setEnabled(true);
        } else {
            ToastUtil.show(context, R.string.adedit_edt_tst_stamp_exceed_limit);
        }

        // The grid closes after every tap that gets this far, whether or not the add succeeded.
        hideStampPanel();

        if (currentCategory != null) {
            resetTransientState();

            //用户在使用特效的过程中的数据上报，没有放在保存的回调
            stampEditor.getEditData().stickerName = stamp.toString();
            // Label made of the category name and the tapped position, e.g. "Hearts/4" for the
            // fifth item of Hearts. applyEdit and updateSubscribeBanner split it on the separator
            // to recover the category.
            String res = currentCategory.getName() + File.separator + pos;
            Map<String, String> maps = new HashMap<>();
            maps.put("Stickers", stampEditor.getEditData().stickerName);
            EventCollector.onEvent(context, "edit_sticker_use", maps);

            Map<String, String> map = new HashMap<>();
            map.put("_ice_", fromActivity);
            map.put("StickerName", res);
            EventCollector.onEvent(context, "edit_sticker_detail_click", map);
            usedStamps.add(res);
            // For a shop-type-3 category under isSupport(editMode, 2), the banner is hidden once
            // the category is unlocked.
            if (ResourceStatistics.getShopType(7, currentCategory.getName().toLowerCase()) == 3 && resourceListener.isSupport(editMode, 2)) {
                if (!ResourceLockUtil.isUnlocked(context, currentCategory.getName().toLowerCase())) {
                    if (subscribeBanner.getVisibility() != VISIBLE) {
                    }
                } else {
                    subscribeBanner.setVisibility(GONE);
                }
            }
            Log.d("tp_onevent", "onItemClick " + res);
        }
    }

    @Override
    public List<ResourceInfo> getUsedPurchaseResourceInfoList() {
        if (usedPurchaseResources.size() > 0) {
            List<ResourceInfo> mResourceInfoList = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : usedPurchaseResources.entrySet()) {
                ResourceInfo<String> resourceInfo = new ResourceInfo<>(7, entry.getKey());
                resourceInfo.setShoptype(entry.getValue());
                mResourceInfoList.add(resourceInfo);
            }
            return mResourceInfoList;
        } else {
            return super.getUsedPurchaseResourceInfoList();
        }
    }

    /**
     * Selects the category whose name matches and scrolls the strip to it; an unknown name is
     * ignored. If that category is already open, onCategorySelected closes it instead.
     */
    public void selectStampByName(String name) {
        if (categoryAdapter == null) {
            return;
        }
        final int index = categoryAdapter.indexOfName(name);

        if (index == -1) {
            return;
        }
        onCategorySelected(index, categoryAdapter.getItem(index));
        if (categoryRecycler != null) {
            categoryRecycler.post(new Runnable() {
                @Override
                public void run() {
                    categoryRecycler.smoothScrollToPosition(index);
                }
            });
        }
    }

    @Override
    protected EditEngine createEngine(EditorHost editorHost) {
        return new StampEditor(context, editorHost);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_store) {
            EventCollector.onEvent(context, "edit_sticker_shop_click");

            if (resourceListener != null && resourceListener.isSupport(editMode, 3) ) {
                resourceListener.openShop(7);
            }

            if (newIconView.getVisibility() == VISIBLE) {
                newIconView.setVisibility(GONE);
                PreferenceHelper.put(context, "spkey_cut_view_show_new_tag", false);
            }
        } else if ( id == R.id.iv_eraser_guide) {
            showEraserCourse();
        }
    }

    /**
     * Handles only ResourceInfo events of category 7 that arrive after the adapter exists. Action
     * 2 opens the category named by the event, action 1 reloads all categories, and other actions
     * are ignored.
     */
    @Subscribe
    public void onShopResourceInfoEventAttached(ResourceInfo shopResourceEvent) {
        if (shopResourceEvent == null) {
            return;
        }

        if (shopResourceEvent.getCategory() != 7) {
            return;
        }
        if (categoryAdapter == null) {
            return;
        }

        LogUtil.log("xuan", "onShopResourceInfoEventAttached  resourceName = " + shopResourceEvent.getResourceName());
        int action = shopResourceEvent.getAction();
        switch (action) {
            case 2:
                //直接进入编辑界面选取需要的 资源
                LogUtil.log("xuan", "onShopResourceInfoEventAttached  action = ShopResourceInfoEvent.ACTION_RESOURCE_USE");
                String category = ResourcePathResolver.getCategoryName(shopResourceEvent);
                final int index = categoryAdapter.indexOfCategory(category);
                // Skipped when the category is already open, because calling onCategorySelected
                // with the same index would close it.
                if (selectedCategoryIndex != index) {
                    onCategorySelected(index, categoryAdapter.getItem(index));
                    if (categoryRecycler != null) {
                        categoryRecycler.post(new Runnable() {
                            @Override
                            public void run() {
                                categoryRecycler.smoothScrollToPosition(index);
                            }
                        });
                    }
                }
                break;
            case 1:
                refreshCategories();
                break;
        }
    }

    @Override
    protected void applyEdit() {
        usedPurchaseResources.clear();
        int count = 0;
        String oldRes = "";
        for (String stamp : usedStamps) {
            if (count >= 2) {
                break;
            }
            String temp[] = stamp.split(File.separator);
            if (temp != null && temp.length > 0) {
                String res = temp[0];
                Map<String, String> map = new HashMap<>();
                map.put("category", EventLogger.getCategoryName(7));
                map.put("sticker", res);
                EventCollector.onEvent(context, "editpage_resource_save", map);
                int shopType = ResourceStatistics.getShopType(7, res.toLowerCase());
                if (!TextUtils.isEmpty(res) && shopType == 3) {
                    usedPurchaseResources.put(res.toLowerCase(), shopType);
                    // Only a change from the last counted name increases the count, so consecutive
                    // labels from one category count once.
                    if (!oldRes.equals(res)) {
                        oldRes = res;
                        count++;
                    }
                }
            }
        }

        // With purchases counted and isSupport(editMode, 2), the store dialog decides. Its
        // callback reaches prepareEdit only when it reports true, and showConsumeFreeTimes is set
        // when exactly two categories were counted. In every other case prepareEdit runs directly.
        if (count > 0 && categoryAdapter != null && resourceListener != null) {
            ConfirmCallback callback = new ConfirmCallback() {
                @Override
                public void onResult(boolean isConsumeFreeCount) {
                    if (isConsumeFreeCount) {
                        prepareEdit();
                    }
                }
            };
            if (count > 0) {
                boolean showConsumeFreeTimes = (count == 2);
                if (resourceListener.isSupport(editMode, 2)) {
                    resourceListener.showStoreDialog(showConsumeFreeTimes, callback);
                } else {
                    prepareEdit();
                }
            } else {
                if (resourceListener.isSupport(editMode, 1)) {
                    resourceListener.showConfirmDialog(new ResourceInfo<String>(7, null), callback);
                } else {
                    prepareEdit();
                }
            }

        } else {
            prepareEdit();
        }
    }

    public void setFromActivity(String activity) {
        this.fromActivity = activity;
    }

    @Override
    protected void setOriginal(boolean original) {
        if (stampEditor == null) {
            return;
        }
        originalButton.setVisibility(View.VISIBLE);
        if (original) {
            stampEditor.setControlsVisible(false);
            originalButton.setBackgroundResource(R.drawable.adedit_but_original_pressed);
            originalLabel.setVisibility(View.VISIBLE);
            overlayPanel.setVisibility(View.INVISIBLE);
        } else {
            if (stampEditor.hasSelection()) {
                stampEditor.clearSelection();
            }
            originalButton.setBackgroundResource(R.drawable.adedit_but_original_normal);
            originalLabel.setVisibility(View.GONE);
            overlayPanel.setVisibility(View.VISIBLE);
        }
        stampEditor.showOriginal(original);
        displayView.invalidate();
    }

    @Override
    public void setResourceListener(ResourceListener resourceListener) {
        // The store entry is shown only when the new listener supports mode 3.
        super.setResourceListener(resourceListener);
        if (storeView != null) {
            boolean visible = (this.resourceListener != null && this.resourceListener.isSupport(editMode, 3));
            storeView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    @Override
    protected void inflateLayout() {
        // Inflates the stamp-specific base layout into this view.
        RelativeLayout.inflate(getContext(), R.layout.adedit_editor_view_base_stamp, this);
    }

    public void onCategorySelected(int categoryIndex, Object data) {
        // Cloud categories need the network, checked here with NetworkUtil while
        // showCategoryStamps uses CommonUtil. A null item sets edit mode 2 and closes the grid.
        // Picking the open index again closes it, and any other index opens that category.
        if (data != null && data instanceof StampCategory) {
            StampCategory category = (StampCategory) data;
            if (category.isYunStamp() && !NetworkUtil.isNetworkAvailable(context)) {
                ToastUtil.show(context, R.string.adedit_common_network_error);
                return;
            }
        }

        if (data == null) {
            AppConfig.getInstance().setEditMode(2);
            hideStampPanel();
            return;
        }

        if (selectedCategoryIndex != categoryIndex) {
            selectedCategoryIndex = categoryIndex;
            showCategoryStamps((StampCategory) data);
            if(categoryAdapter != null)
                categoryAdapter.setSelectedPosition(selectedCategoryIndex);
        } else {
            hideStampPanel();
        }

        // Runs after both opening and closing; the cast assumes every non-null item is a
        // StampCategory.
        updateBannerForCategory((StampCategory) data);
    }

    /**
     * Expects the first two children of bottomPanel to each hold two children. The first child of
     * each gets the bottom height minus the bar height and the second gets the bar height; e.g. a
     * bottom of 300 and a bar of 100 give 200 and 100. A missing child or failed cast stops the
     * sizing silently.
     */
    @Override
    protected void adjustLayout() {
        bottomPanel.getLayoutParams().height = AppConfig.getInstance().getBottomHeight();
        ((RelativeLayout.LayoutParams) displayView.getLayoutParams()).bottomMargin = AppConfig.getInstance().getBottomHeight();

        try {
            final int topHeight = AppConfig.getInstance().getBottomHeight() - AppConfig.getInstance().getBarHeight();

            ViewGroup subGroup = (ViewGroup) bottomPanel.getChildAt(0);
            subGroup.getChildAt(0).getLayoutParams().height = topHeight;
            subGroup.getChildAt(1).getLayoutParams().height = AppConfig.getInstance().getBarHeight();
            subGroup = (ViewGroup) bottomPanel.getChildAt(1);
            subGroup.getChildAt(0).getLayoutParams().height = topHeight;
            subGroup.getChildAt(1).getLayoutParams().height = AppConfig.getInstance().getBarHeight();
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the local list and resets the adapter with the current selection index, then
     * reloads shop categories, which arrive through onShopResourcesLoaded.
     */
    public void refreshCategories() {
        if (categoryAdapter == null) {
            return;
        }
        StampCategoryFactory.reset();
        final List<StampCategory> categories = StampCategoryFactory.getCates(context);
        categoryAdapter.resetCategories(categories, selectedCategoryIndex);
        getStampCategoryFromNet();
    }

    @Override
    public boolean handleBack() {
        if (guideHelper != null){
            guideHelper.hide();
        }else if (stampListPanel.getVisibility() == View.VISIBLE) {
            hideStampPanel();
            return true;
        }
        return super.handleBack();
    }
}
