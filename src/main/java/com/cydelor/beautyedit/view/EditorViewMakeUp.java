/*
 * Makeup panel of the photo editor: it shows a horizontal list of makeup templates over a preview
 * image, runs face detection in the background and paints the chosen template onto a working
 * bitmap at a strength set by a seek bar. Local templates are loaded on faceThread, while shop
 * templates for category 16 arrive through shopListener; both write into the shared templates
 * list, and shop entries are kept at its front. The detection job waits for faceThread and then
 * applies the selected template at 0.8. With no faces it retries with FacialOutlineMakeupEngine,
 * and if that also finds none it hands action 11 to the action listener. List clicks, shop
 * downloads and seek bar releases all lead into applyMakeupEffect, and confirm copies the preview
 * into the editor's source and history. release and the detection job share the view's lock, so
 * makeupEngine is destroyed by whichever of them finishes last.
 */
package com.cydelor.beautyedit.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookSdk;
import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.base.ConfirmCallback;
import com.cydelor.advanceditor.editbase.base.ResourceInfo;
import com.cydelor.advanceditor.editbase.base.ResourceStatistics;
import com.cydelor.advanceditor.editbase.engine.FacialOutlineMakeupEngine;
import com.cydelor.advanceditor.editbase.engine.RtFacialOutlineMakeupEngine;
import com.cydelor.advanceditor.editbase.resource.shop.path.ResourcePathResolver;
import com.cydelor.advanceditor.editbase.resource.shop.loader.StampCategoryLoader;
import com.cydelor.advanceditor.editbase.resource.shop.listener.ShopResourceListener;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;
import com.cydelor.advanceditor.editbase.util.EditCache;
import com.cydelor.advanceditor.editbase.util.FileDownloader;
import com.cydelor.common.util.NetworkUtil;
import com.cydelor.advanceditor.editbase.util.SpUtil;
import com.cydelor.advanceditor.editbase.util.ThreadUtil;
import com.cydelor.common.utils.ToastUtil;
import com.cydelor.beautyedit.R;
import com.cydelor.beautyedit.bean.FaceInfo;
import com.cydelor.beautyedit.statistics.BeautyStatistics;
import com.cydelor.beautyedit.statistics.CategoryUtil;
import com.cydelor.beautyedit.statistics.StatisticsUtil;
import com.cydelor.beautyedit.makeup.MakeListItemView;
import com.cydelor.beautyedit.makeup.MakeupAdapter;
import com.cydelor.beautyedit.makeup.MakeupEngine;
import com.cydelor.beautyedit.makeup.MakeupTemplate2;
import com.cydelor.beautyedit.makeup.ShopTemplate;
import com.cydelor.beautyedit.makeup.TemplateLoader;
import com.cydelor.common.utils.DensityUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditorViewMakeUp extends BeautyEditorViewBase
        implements View.OnClickListener, MakeupAdapter.OnItemClickListener, SeekBar.OnSeekBarChangeListener {
    private MakeupAdapter makeupAdapter;
    private TemplateLoader templateLoader;
    private MakeupEngine makeupEngine;
    private View itemStoreView = null;
    private ImageView newTagIcon;
    private ImageView cancelButton;
    private ImageView confirmButton;
    private StampCategoryLoader shopLoader = null;
    /**
     * Mutable ARGB_8888 copy of the source bitmap, taken by the detection job; it is shown while
     * the original button is held and is recycled in release.
     */
    private Bitmap originalBitmap;
    /**
     * Holds the preview's current bitmap while the original is shown, so setOriginal(false) can
     * put it back.
     */
    private Bitmap backupBitmap;
    private int imageWidth;
    private int imageHeight;
    private RecyclerView makeupRecycler;
    private TextView subscribeBanner;
    /**
     * Written by the template loader thread, the shop callback and the download event handler; the
     * first two lock on the list itself. Shop entries sit at the front, so an entry's position
     * here is its adapter position.
     */
    private List<MakeupTemplate2> templates = new ArrayList<>();
    /**
     * When set, refreshTemplates selects the template whose path ends with makeup_v2 followed by
     * this name.
     */
    public String templateName = null;
    private MakeupTemplate2 selectedTemplate = null;
    private ImageView previewImage;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    public AppConfig editManager = AppConfig.getInstance();
    /**
     * Set just before the engine pass and cleared on the main thread once the preview shows the
     * result; while it is set, further applyMakeupEffect calls return at once.
     */
    private boolean isApplying = false;
    /**
     * Starts true because the constructor starts the detection job; the job clears it under the
     * view's lock when it ends.
     */
    private boolean detectRunning = true;
    /**
     * Set by release when the detection job is still running, so that the job destroys the engine
     * itself when it finishes.
     */
    private boolean destroyPending = false;
    /**
     * Set on the main thread once a template has passed applyMakeupEffect's checks; finishEdit
     * commits the preview only when this is true.
     */
    private boolean hasEffect = false;
    /**
     * Number of faces from the last detection, or 1 after setFaceInfo; a positive value decides
     * between applying a template and handing action 11 to the listener.
     */
    private int faceCount;
    /**
     * Thread that loads the local templates; detection joins it so that selectedTemplate is set
     * before the default effect is tried.
     */
    private Thread faceThread;
    /**
     * Strength as a whole percentage, 0 to 100, derived from the seek bar when a drag ends.
     */
    private int intensity = 80;
    /**
     * Bitmap the engine paints into and the preview shows: either the source bitmap itself or a
     * crop of it, trimmed to multiples of 8.
     */
    private Bitmap processedBitmap;
    /**
     * Adapter position of selectedTemplate, or -1 when indexOfTemplate could not find it.
     */
    private int templateIndex;

    /**
     * initView must run first: it creates makeupEngine and starts faceThread, and the detection
     * job uses both.
     */
    public EditorViewMakeUp(Context context, EditorHost host, int category) {
        super(context, host, category);
        initView();
        startBackgroundDetect();
    }

    public EditorViewMakeUp(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        startBackgroundDetect();
    }

    /**
     * Trims the bitmap by cutting its right and bottom edges down to multiples of 8, recycling the
     * untrimmed input. For example, 1023 x 770 becomes 1016 x 768, while 1024 x 768 is passed on
     * unchanged. The engine is then given the result and runs detection mode 1 on it.
     */
    private void prepareEngineBitmap(Bitmap bitmap, Class engineClass) {
        if (bitmap.getWidth() % 8 != 0 || bitmap.getHeight() % 8 != 0) {
            int srcWidth = bitmap.getWidth();
            int srcHeight = bitmap.getHeight();
            Bitmap processed = Bitmap.createBitmap(bitmap, 0, 0, (srcWidth / 8) * 8, (srcHeight / 8) * 8);
            bitmap.recycle();
            bitmap = processed;
        }
        processedBitmap = bitmap;
        makeupEngine.setBitmap(bitmap, engineClass);
        faceCount = makeupEngine.detectFaces(1);
    }

    /**
     * Returns the first template whose path ends with the given name, or -1; the match is a plain
     * suffix test.
     */
    private int indexOfResource(String resourceName) {

        for (int i = 0; i < templates.size(); i++) {
            if (templates.get(i).getPath().endsWith(resourceName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Because shop entries are kept at the front, this count is also the first index after them.
     */
    private int countShopTemplates() {
        int result = 0;
        for (int i = 0; i < templates.size(); i++) {
            MakeupTemplate2 t = templates.get(i);
            if (t instanceof ShopTemplate) {
                result++;
            }
        }
        return result;
    }

    /**
     * With no selection, the first local template is picked. Otherwise templateIndex is refreshed
     * by path, and the first local template is picked again when the selection has left the list.
     * With an empty list and no selection, the else branch finds nothing and getFirstLocalTemplate
     * returns null.
     */
    private void ensureSelectedTemplate() {
        if (null == selectedTemplate && null != templates && templates.size() > 0) {
            selectedTemplate = getFirstLocalTemplate();
        } else {
            templateIndex = indexOfTemplate(templates, selectedTemplate);
            if (templateIndex == -1) {
                selectedTemplate = getFirstLocalTemplate();
            }
        }
    }

    /**
     * Matches by path rather than identity, so a template object created again for the same path
     * is still found.
     */
    private int indexOfTemplate(List<MakeupTemplate2> templates, MakeupTemplate2 target) {
        int index = -1;
        int total = templates.size();
        for (int i = 0; i < total; i++) {
            MakeupTemplate2 t = templates.get(i);
            if (t.getPath().equals(target.getPath())) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Runs detection off the main thread: mode 0 first, to get a crop rectangle for images outside
     * the chosen aspect band, then mode 1 on the working bitmap.
     */
    private void startBackgroundDetect() {
        ThreadUtil.runAsync((Activity) viewContext, new Runnable() {
            @Override
            public void run() {

                Bitmap originalBitmap = null;
                // The engine works on the editor's source bitmap; the copy is kept only for the
                // original-button comparison.
                if (editorManager != null) {
                    originalBitmap = editorManager.getSource().getBitmap();
                    EditorViewMakeUp.this.originalBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }

                imageWidth = originalBitmap.getWidth();
                imageHeight = originalBitmap.getHeight();
                makeupEngine.setBitmap(originalBitmap, RtFacialOutlineMakeupEngine.class);
                makeupEngine.imageWidth = imageWidth;
                makeupEngine.imageHeight = imageHeight;
                float scale = 1f;
                // Portrait aspect rounded to two places; landscape and square images keep 1. For
                // example, 720 x 1280 gives 0.5625, which rounds to 0.56, and 750 x 1000 gives
                // 0.75.
                if (imageWidth < imageHeight) {
                    scale = Math.round(imageWidth * 1.0f / imageHeight * 100) / 100.0f;
                }

                // Only ratios from 0.7 to 0.8 skip the crop pass. For example, 0.75 goes straight
                // to mode 1, while 0.56 and 1 take the crop path.
                boolean needScale = scale < 0.7f || scale > 0.8f;
                Log.d("EditorViewMakeUp", "do engine. scale=" + needScale);
                if (needScale) {
                    faceCount = makeupEngine.detectFaces(0);
                    if (faceCount <= 0) {
                        // With no faces from mode 0, the engine is reset before the crop rectangle
                        // is read.
                        makeupEngine.reset();
                    }
                    RectF crop = makeupEngine.getCropRect(false);
                    Log.d("EditorViewMakeUp", "jave crop done.");
                    Bitmap bitmap = null;
                    if (crop != null) {
                        // Cut from the source bitmap, so the source itself is left intact for
                        // prepareEngineBitmap to recycle only the crop.
                        bitmap = Bitmap.createBitmap(originalBitmap, (int) crop.left, (int) crop.top, (int) crop.width(), (int) crop.height());
                    }
                    if (bitmap != null) {
                        prepareEngineBitmap(bitmap, RtFacialOutlineMakeupEngine.class);
                    } else {
                        // No crop rectangle: detection runs on the full source, and that bitmap
                        // becomes the working one.
                        faceCount = makeupEngine.detectFaces(1);
                        processedBitmap = originalBitmap;
                    }
                } else {
                    faceCount = makeupEngine.detectFaces(1);
                    processedBitmap = originalBitmap;
                }
                Log.d("EditorViewMakeUp", "do engine done.thread=" + faceThread);

                try {
                    // Waits for the local template load so that selectedTemplate is available to
                    // applyDefaultEffect.
                    faceThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d("EditorViewMakeUp", "Face count=" + faceCount);
                if (faceCount > 0) {
                    applyDefaultEffect();
                } else {
                    // Second attempt with the facial-outline engine class, still on this
                    // background thread.
                    detectFace(originalBitmap);
                }
                Log.d("EditorViewMakeUp", "background job done");
                // Same lock as release; checking destroyPending here hands engine destruction to
                // this job when release came first.
                synchronized (EditorViewMakeUp.this) {
                    detectRunning = false;
                    if (destroyPending) {
                        makeupEngine.destroy();
                        makeupEngine = null;
                    }
                }
            }
        }, mainHandler);
    }

    private void initView() {
        Log.d("EditorViewMakeUp", "initView");
        setTitle(R.string.adedit_makeup_name);
        RelativeLayout.inflate(viewContext, R.layout.adedit_editor_panel_makeup_bottom, contentContainer);
        // Skips drawing when the set bitmap has been recycled, because the bitmaps shown here can
        // be recycled by release or prepareEngineBitmap while still attached.
        previewImage = new ImageView(viewContext) {
            @Override
            protected void onDraw(Canvas canvas) {
                BitmapDrawable bitmapDrawable = (getDrawable() instanceof BitmapDrawable) ? (BitmapDrawable) getDrawable() : null;
                if (bitmapDrawable != null && (bitmapDrawable.getBitmap() == null || bitmapDrawable.getBitmap().isRecycled())) {
                    Log.e("EditorViewMakeUp", "Image bitmap is recycled and return.");
                    return;
                }
                super.onDraw(canvas);
            }
        };
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.editor_panel_bottom);
        previewImage.setVisibility(View.VISIBLE);
        // Index 0 places the preview beneath the panel's other children, and the ABOVE rule keeps
        // it clear of the bottom panel.
        addView(previewImage, 0, layoutParams);
        renderView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        // Shows the unedited source until the first effect is painted.
        previewImage.setImageBitmap(imageHolder.getSource().getBitmap());

        // Created before loadTemplatesAsync and before the detection job, both of which read it.
        makeupEngine = new MakeupEngine(viewContext);
        loadTemplatesAsync();

        newTagIcon = (ImageView) findViewById(R.id.makeup_image_new_icon);
        // The new-tag badge follows a stored preference and is cleared in onClick once the store
        // is opened.
        newTagIcon.setVisibility(
                (Boolean) SpUtil.get(viewContext, "spkey_shop_newtag_16_enable", Boolean.FALSE)
                        ? View.VISIBLE
                        : View.GONE);

        cancelButton = (ImageView) findViewById(R.id.editor_button_cancel);
        cancelButton.setOnClickListener(this);

        confirmButton = (ImageView) findViewById(R.id.editor_button_confirm);
        confirmButton.setOnClickListener(this);

        itemStoreView = findViewById(R.id.item_makeup_list_store);
        DensityUtil.dpToPx(getContext(), 10.0F);
        itemStoreView.setOnClickListener(this);
        editorPanel.setVisibility(View.VISIBLE);
        intensitySeekBar.setVisibility(View.VISIBLE);
        // Stays disabled until the first engine pass finishes and applyMakeupEffect enables it.
        intensitySeekBar.setEnabled(false);
        intensitySeekBar.setOnSeekBarChangeListener(this);
        makeupRecycler = (RecyclerView) findViewById(R.id.rv_makeup);
        makeupRecycler.setHasFixedSize(true);
        makeupRecycler.setItemAnimator(null);
        LinearLayoutManager ms = new LinearLayoutManager(viewContext);
        ms.setOrientation(LinearLayoutManager.HORIZONTAL);
        makeupRecycler.setLayoutManager(ms);
        makeupAdapter = new MakeupAdapter((Activity) viewContext, this);
        makeupRecycler.setAdapter(makeupAdapter);
        makeupRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // 5dp on each side of every item, so neighbours end up 10dp apart.
                int margin = DensityUtil.dpToPx(getContext(), 5.0F);
                outRect.left = margin;
                outRect.right = margin;
            }
        });
        subscribeBanner = (TextView) findViewById(R.id.tv_subscribe_banner);
        subscribeBanner.setClickable(true);
        subscribeBanner.setFocusable(true);
        subscribeBanner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != EditorViewMakeUp.this.resourceListener) {
                    resourceListener.onSubscribeClick();
                }
            }
        });
        adjustLayoutHeights();
        Log.d("EditorViewMakeUp", "initView done");
    }

    /**
     * Starts both template sources at once: the shop load answers through shopListener, and local
     * templates come from faceThread.
     */
    private void loadTemplatesAsync() {
        templateLoader = new TemplateLoader(viewContext);
        shopLoader = new StampCategoryLoader((Activity) viewContext);
        shopLoader.setShopListener(shopListener);
        shopLoader.loadCategory(16);

        faceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<MakeupTemplate2> items = templateLoader.loadTemplates(viewContext);
                synchronized (templates) {
                    // Shop entries already added by the shop callback stay ahead of local ones.
                    for (int i = templates.size() - 1; i >= 0; i--) {
                        if (!(templates.get(i) instanceof ShopTemplate)) {
                            templates.remove(i);
                        }
                    }
                    for (MakeupTemplate2 item : items) {
                        // The first local template becomes the default selection only when nothing
                        // is selected yet.
                        if (null == selectedTemplate) {
                            selectedTemplate = item;
                        }
                        templates.add(item);
                    }
                }
                // Called from this worker thread; refreshTemplates posts the adapter update to the
                // UI thread.
                refreshTemplates();
            }
        });
        faceThread.start();
    }

    /**
     * Turns each shop package into a ShopTemplate whose path comes from ResourcePathResolver.
     * Empty results and other categories are ignored without a refresh.
     */
    private ShopResourceListener shopListener = new ShopResourceListener() {
        @Override
        public void onShopLoaded(List<ShopResourcePackageV2> packages, int category) {
            if (packages == null || packages.isEmpty()) return;
            if (category != 16) return;
            List<MakeupTemplate2> shopTemplates = new ArrayList<>();
            for (ShopResourcePackageV2 item : packages) {
                String resPath = ResourcePathResolver.resolve(item);
                Context ctx = FacebookSdk.getApplicationContext();
                ShopTemplate sTemplate = new ShopTemplate(ctx, resPath);
                sTemplate.setResourcePackage(item);
                sTemplate.setTitle(item.getTitle());
                sTemplate.setEnTitle(item.getENTitle());
                sTemplate.setThumbUrl(item.getThumburl());
                sTemplate.setPackageUrl(item.getPackageurl());
                shopTemplates.add(sTemplate);
            }

            if (shopTemplates.isEmpty() == false) {
                synchronized (templates) {
                    // Prepending keeps shop entries ahead of local ones, in package order.
                    templates.addAll(0, shopTemplates);
                }
            }
            refreshTemplates();
        }
    };

    /**
     * Synchronized on the view, like applyMakeupEffect and the detection job's final block. It
     * needs a ready engine and an available selection, and it logs the click as a local resource.
     */
    private synchronized void applyDefaultEffect() {
        if (null == makeupEngine || !makeupEngine.isReady() || null == selectedTemplate) {
            return;
        }
        if (isApplying || null == selectedTemplate || !selectedTemplate.isAvailable()) {
            return;
        }
        Map<String, String> param = new HashMap<>();
        param.put("category", CategoryUtil.getCategoryName(16));
        param.put("type", "local");
        param.put("photoboothv2", selectedTemplate.getName());
        StatisticsUtil.logEvent(FacebookSdk.getApplicationContext(), "editpage_resource_click", param);
        float strength = 0.8f;
        applyMakeupEffect(strength);
        // Seek bar set to 80 percent of its maximum, for example 80 when the maximum is 100; this
        // also triggers onProgressChanged.
        intensitySeekBar.setProgress((int) (intensitySeekBar.getMax() * strength));
    }

    /**
     * A resource with status 3 goes through resourceListener.requestUnlock when the user is not
     * subscribed and a listener exists, and finishes only when that callback confirms with true.
     * Every other case finishes directly.
     */
    private void saveAndConfirm() {
        String resourceName = new File(selectedTemplate.getPath()).getName();
        Map<String, String> param = new HashMap<>();
        param.put("category", CategoryUtil.getCategoryName(16));
        param.put("photoboothv2", selectedTemplate.getName());
        StatisticsUtil.logEvent(FacebookSdk.getApplicationContext(), "editpage_resource_save", param);
        int status = ResourceStatistics.getStatus(16, resourceName);
        if (status != 3 || AppConfig.getInstance().isSubscribed()
                || null == resourceListener) {
            finishEdit();
        } else {
            new ResourceInfo<>(16, resourceName);
            ConfirmCallback callback = new ConfirmCallback() {
                @Override
                public void onConfirm(boolean state) {
                    if (state) {
                        finishEdit();
                    }
                }
            };
            resourceListener.requestUnlock(false, callback);
        }
    }

    /**
     * With faces, the template is painted at 0.8 on a background thread, while the seek bar is
     * moved at once on this thread. Without faces, the listener gets action 11 and the bar is
     * reset to 0; both happen only when a listener is present.
     */
    private void applyTemplateWithFaces() {
        if (faceCount > 0) {
            ThreadUtil.runAsync((Activity) viewContext, new Runnable() {
                @Override
                public void run() {
                    float strength = 0.8f;
                    applyMakeupEffect(strength);
                }
            }, mainHandler);
            float strength = 0.8f;
            intensitySeekBar.setProgress(
                    (int) (intensitySeekBar.getMax() * strength));
        } else {
            if (actionListener != null) {
                actionListener.performAction(11);
                intensitySeekBar.setProgress(0);
            }
        }
    }

    /**
     * Commits only when an effect was applied and the preview bitmap is alive. The copy keeps the
     * editor's bitmap independent of the view's bitmaps, which are recycled later. complete is
     * called on every path.
     */
    private void finishEdit() {
        if (hasEffect && previewImage.getDrawable() != null) {
            Bitmap bitmap = ((BitmapDrawable) previewImage.getDrawable()).getBitmap();
            if (!bitmap.isRecycled()) {
                Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                editorManager.setBitmap(newBitmap);
                Bitmap sourceBitmap = editorManager.getSource().getBitmap();
                // Pushes the bitmap now held as the editor's source, which is the new copy set
                // just above.
                editorManager.getState().getHistory().push(sourceBitmap);
                applyResult(0);
                editorManager.getState().effectName = selectedTemplate.getName();
            } else {
                closeEditor(-1);
            }
        } else { // 没有效果，弹出编辑器
            closeEditor(-1);
        }
        editorManager.complete();
    }

    /**
     * Each call posts its own 500 ms hide through scheduleHideProgress, so the text disappears
     * about half a second after the last change.
     */
    @SuppressLint("SetTextI18n")
    private void showProgressText(int progress) {
        progressText.clearAnimation();
        progressText.setVisibility(VISIBLE);
        progressText.setText(progress + "%");
        scheduleHideProgress();
    }

    /**
     * Only ever hides the banner: for a status 3 resource when subscribed, and for any other
     * status. A status 3 resource without a subscription leaves the banner as it is.
     */
    private void updateBannerVisibility(String resourceName) {
        int status = ResourceStatistics.getStatus(16, resourceName);
        if (status == 3) {
            if (AppConfig.getInstance().isSubscribed()) {
                subscribeBanner.setVisibility(GONE);
            }
        } else {
            subscribeBanner.setVisibility(GONE);
        }
    }

    /**
     * Same flow as the detection job, but with FacialOutlineMakeupEngine; it runs on the job's
     * thread, so the join below returns once the loader has ended.
     */
    private void detectFace(Bitmap originalBitmap) {
        Log.d("EditorViewMakeUp", "detectFaceWithFacialOutline");
        imageWidth = originalBitmap.getWidth();
        imageHeight = originalBitmap.getHeight();
        makeupEngine.setBitmap(originalBitmap, FacialOutlineMakeupEngine.class);
        makeupEngine.imageWidth = imageWidth;
        makeupEngine.imageHeight = imageHeight;
        float scale = 1f;
        if (imageWidth < imageHeight) {
            scale = Math.round(imageWidth * 1.0f / imageHeight * 100) / 100.0f;
        }

        boolean needScale = scale < 0.7f || scale > 0.8f;
        Log.d("EditorViewMakeUp", "do engine. scale=" + needScale);
        if (needScale) {
            faceCount = makeupEngine.detectFaces(0);
            if (faceCount <= 0) {
                makeupEngine.reset();
            }
            RectF crop = makeupEngine.getCropRect(false);
            Bitmap bitmap = null;
            if (crop != null) {
                bitmap = Bitmap.createBitmap(originalBitmap, (int) crop.left, (int) crop.top,
                        (int) crop.width(), (int) crop.height());
            }
            if (bitmap != null) {
                prepareEngineBitmap(bitmap, FacialOutlineMakeupEngine.class);
            } else {
                faceCount = makeupEngine.detectFaces(1);
                processedBitmap = originalBitmap;
            }
        } else {
            faceCount = makeupEngine.detectFaces(1);
            processedBitmap = originalBitmap;
        }
        Log.d("EditorViewMakeUp", "do engine done.thread=" + faceThread);

        try {
            faceThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d("EditorViewMakeUp", "Face count=" + faceCount);
        if (faceCount > 0) {
            applyDefaultEffect();
        } else {
            // No faces even here: an RGB_565 copy of the working bitmap is cached in EditCache
            // before the listener gets action 11. release recycles that copy.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != actionListener) {
                        if (null != processedBitmap && !processedBitmap.isRecycled()) {
                            EditCache.cachedBitmap = processedBitmap.copy(Bitmap.Config.RGB_565, true);
                        }
                        actionListener.performAction(11);
                    }
                }
            });
        }
    }

    /**
     * Recycles only the bitmaps this view owns. makeupEngine is nulled, once the detection job has
     * ended if it is still running, and the later null checks on it depend on that.
     */
    @Override
    public void release() {
        // The cached copy made by detectFace belongs to this view and is cleared with it.
        if (null != EditCache.cachedBitmap && !EditCache.cachedBitmap.isRecycled()) {
            EditCache.cachedBitmap.recycle();
            EditCache.cachedBitmap = null;
        }

        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        if (backupBitmap != null && !backupBitmap.isRecycled()) {
            backupBitmap.recycle();
            backupBitmap = null;
        }
        // Pairs with the detection job's final block: a running job finds destroyPending and
        // destroys the engine itself.
        synchronized (this) {
            if (detectRunning) {
                destroyPending = true;
            } else {
                makeupEngine.destroy();
                makeupEngine = null;
            }
        }
        hasEffect = false;
        super.release();
    }

    /**
     * Synchronized on the view. The selection highlight and template path are posted to the main
     * thread first; then the engine paints synchronously on the calling thread, and the refreshed
     * preview is posted after it.
     */
    public synchronized void applyMakeupEffect(float strength) {
        if (isApplying) {
            return;
        }
        if (null == selectedTemplate || !selectedTemplate.isAvailable()) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("beauty_name", selectedTemplate.getName());
        BeautyStatistics.logEvent(FacebookSdk.getApplicationContext(), "beautyEdit_beautyItem_click", params);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Highlights and scrolls to templateIndex only when it is a valid position.
                if (makeupRecycler != null && makeupAdapter != null && templateIndex > -1) {
                    makeupAdapter.setSelected(templateIndex);
                    makeupRecycler.scrollToPosition(templateIndex);
                }
                hasEffect = true;
                editManager.setMakeupTemplatePath(selectedTemplate.getPath());
            }
        });

        Log.d("EditorViewMakeUp", "doMakeUpEffect. mTemplate=" + selectedTemplate);
        if (makeupEngine != null && makeupEngine.isReady() && null != selectedTemplate) {
            // Set before the engine call, and cleared only in the posted block, so a call arriving
            // between the two returns early.
            isApplying = true;
            // The engine paints into processedBitmap, the same object the preview shows, so the
            // preview is reset below to redraw it.
            makeupEngine.applyMakeup(selectedTemplate.getPath(), imageWidth, imageHeight, strength, processedBitmap);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != processedBitmap && !processedBitmap.isRecycled() && previewImage != null) {
                        loadingView.setVisibility(View.GONE);
                        previewImage.setImageBitmap(processedBitmap);
                    }
                    intensitySeekBar.getProgressDrawable().getBounds();
                    isApplying = false;

                    // Enabling waits for a later turn of the preview's message queue, after the
                    // new bitmap is set.
                    previewImage.post(new Runnable() {
                        @Override
                        public void run() {
                            originalButton.setEnabled(true);
                            intensitySeekBar.setEnabled(true);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void refreshBanner() {
        if (AppConfig.getInstance().isSubscribed()) {
            subscribeBanner.setVisibility(GONE);

        } else if (null != selectedTemplate) {
            String resName = new File(selectedTemplate.getPath()).getName();
            updateBannerVisibility(resName);
        }
        super.refreshBanner();
    }

    @Override
    public void scheduleHideProgress() {
        // Hides the percentage text 500 ms later, and only if it is still visible by then.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressText.getVisibility() == VISIBLE) {
                    hideProgress();
                }
            }
        }, 500L);
    }

    /**
     * Externally supplied face data replaces detection: faceCount is forced to 1, and the template
     * is painted at 0.8 in the background under the same checks as applyDefaultEffect. Nothing
     * happens unless the engine is ready.
     */
    public void setFaceInfo(FaceInfo faceInfo) {
        if (faceInfo != null && makeupEngine != null && makeupEngine.isReady()) {
            faceCount = 1;
            makeupEngine.setFaceInfo(faceInfo);

            ThreadUtil.runAsync((Activity) viewContext, new Runnable() {
                @Override
                public void run() {
                    if (isApplying) {
                        return;
                    }
                    if (null == selectedTemplate || !selectedTemplate.isAvailable()) {
                        return;
                    }
                    Map<String, String> param = new HashMap<>();
                    param.put("category", CategoryUtil.getCategoryName(16));
                    param.put("type", "local");
                    param.put("photoboothv2", selectedTemplate.getName());
                    StatisticsUtil.logEvent(FacebookSdk.getApplicationContext(), "editpage_resource_click", param);
                    applyMakeupEffect(0.8f);
                }
            }, mainHandler);
        }
    }

    /**
     * Can be called from worker threads; the list lookups run on the caller's thread, and only the
     * adapter work is posted to the UI thread.
     */
    public void refreshTemplates() {
        ensureSelectedTemplate();
        String path = null;
        if (!TextUtils.isEmpty(templateName)) {
            for (int i = 0; i < templates.size(); i++) {
                MakeupTemplate2 t = templates.get(i);
                if (t != null) {
                    // For example, a templateName of rose matches any path ending in
                    // makeup_v2/rose, using the platform separator.
                    path = "makeup_v2" + File.separator + templateName;
                    if (t.getPath().endsWith(path)) {
                        templateIndex = i;
                        selectedTemplate = t;
                        break;
                    }
                }
            }
        }

        if (templates.size() > 0) {
            ((Activity) viewContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (makeupAdapter != null) {
                        makeupAdapter.updateData(templates);
                    }
                    // The selection is only highlighted once faces were found, so an image without
                    // faces shows no selected item.
                    if (0 < faceCount && makeupRecycler != null && makeupAdapter != null && templateIndex > -1) {
                        makeupAdapter.setSelected(templateIndex);
                        makeupRecycler.scrollToPosition(templateIndex);
                    }
                }
            });
        }
    }

    /**
     * Returns the first template that is not a ShopTemplate and records its position in
     * templateIndex. When every entry is a shop template, the loop ends on the last one, which is
     * returned while templateIndex is left unchanged.
     */
    public MakeupTemplate2 getFirstLocalTemplate() {
        MakeupTemplate2 first = null;
        if (null != templates && templates.size() > 0) {
            for (int i = 0; i < templates.size(); i++) {
                first = templates.get(i);
                if (first != null && !(first instanceof ShopTemplate)) {
                    templateIndex = i;
                    break;
                }
            }
        }
        return first;
    }

    /**
     * Offline clicks on shop templates only show a toast and leave the selection unchanged. Shop
     * templates are downloaded; local ones are applied at once.
     */
    @Override
    public void onItemClick(final MakeListItemView itemView, final MakeupTemplate2 template, final int position) {
        if (null != template && template instanceof ShopTemplate && !NetworkUtil.isConnected(viewContext)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.show(viewContext, R.string.adedit_sns_msg_network_unavailable);
                }
            });
            return;
        }
        selectedTemplate = template;
        templateIndex = position;

        if (template instanceof ShopTemplate) {
            final String downLink = ((ShopTemplate) template).getPackageUrl();
            // The tag stores the adapter position with the row.
            itemView.setTag(Integer.valueOf(position));
            makeupAdapter.setDownloading(position);
            itemView.setDownIconVisible(View.GONE);
            itemView.setProgressDownloadVisible(VISIBLE);
            templateLoader.download(itemView, template, new FileDownloader.DownloadCallback() {
                @Override
                public void onSuccess() {
                    itemView.setProgressDownloadVisible(GONE);
                    makeupAdapter.clearDownloading(position);
                    templateLoader.removeDownloading(downLink);
                    final String resName = new File(template.getPath()).getName();
                    ShopResourcePackageV2 pkg = ((ShopTemplate) template).getResourcePackage();
                    ResourceInfo resInfo =
                            pkg.getResourceInfo().setAction(1).setResourceName(resName);
                    // The success path sends action 1 and then action 2 through
                    // onShopResourceInfoEventAttached: the first inserts the downloaded local
                    // template into the list, and the second selects and applies it.
                    onShopResourceInfoEventAttached(resInfo);
                    resInfo.setAction(2);
                    onShopResourceInfoEventAttached(resInfo);
                    ResourceStatistics.record(pkg.getShoptype(), 16, resName);
                    if (null != mainHandler) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The banner check is repeated after 500 ms, once
                                // ResourceStatistics has recorded the download.
                                updateBannerVisibility(resName);
                            }
                        }, 500L);
                    }
                }

                @Override
                public void onFailure(String message) {
                    ToastUtil.show(viewContext, R.string.adedit_sns_msg_network_unavailable);
                    itemView.setDownIconVisible(View.VISIBLE);
                    itemView.setProgressDownloadVisible(GONE);
                    makeupAdapter.clearDownloading(position);
                    templateLoader.removeDownloading(downLink);
                }

                @Override
                public void onProgress(int progress) {
                    itemView.setDownloadProgress(progress);
                }
            });
        } else {
            applyTemplateWithFaces();
        }

        // The banner is updated right away for the clicked resource on both paths, before any
        // download ends.
        String resName = new File(template.getPath()).getName();
        updateBannerVisibility(resName);
    }

    /**
     * Shared by the three buttons in onClick: clicks less than 500 ms after the last accepted one
     * are dropped. For example, after a click at 1000 ms, one at 1300 is ignored and one at 1600
     * is accepted.
     */
    private long lastClickTime = 0;

    @Override
    public void onClick(View view) {
        long time = System.currentTimeMillis();
        if ((time - lastClickTime) < (500L)) {
            return;
        }
        lastClickTime = time;

        int id = view.getId();
        if (id == R.id.editor_button_cancel) {
            closeEditor(-1);
        } else if (id == R.id.editor_button_confirm) {
            saveAndConfirm();
        } else if (id == R.id.item_makeup_list_store) {
            if (newTagIcon.getVisibility() == VISIBLE) {
                // Opening the store clears the new-tag badge for good through the stored
                // preference.
                SpUtil.put(viewContext, "spkey_shop_newtag_16_enable", Boolean.FALSE);
                newTagIcon.setVisibility(GONE);
            }
            if (null != resourceListener) {
                resourceListener.openStore(16);
            }
            StatisticsUtil.logAction(FacebookSdk.getApplicationContext(), "beautyEdit_sticker_shop_click");
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for programmatic changes too, such as the 80 percent set after the default effect.
        showProgressText(progress);
    }

    /**
     * Handles shop download events for category 16 only. Action 1 inserts a local MakeupTemplate2
     * built from ResourcePathResolver.rootPath plus the resource name, and action 2 selects and
     * applies it.
     */
    public void onShopResourceInfoEventAttached(ResourceInfo event) {
        if (null == event) return;
        if (event.getCategory() != 16) return;
        if (null == templates || makeupAdapter == null) return;

        if (EditCache.debugMode) Log.e("devlog", "onShopResourceInfoEventAttached  resourceName = " + event.getResourceName());
        switch (event.getAction()) {
            case 1: {
                if (EditCache.debugMode)
                    Log.e("devlog", "onShopResourceInfoEventAttached  action = ShopResourceInfoEvent.ACTION_RESOURCE_NOTIFY");
                Context appCtx = FacebookSdk.getApplicationContext();
                MakeupTemplate2 downloadedTemplate = new MakeupTemplate2(appCtx, ResourcePathResolver.rootPath + event.getResourceName());
                // Unavailable templates are ignored, so the list and selection stay as they were.
                if (downloadedTemplate.isAvailable()) {
                    int oldIndex = indexOfResource(event.getResourceName());
                    // An older entry for the same resource is removed before the new one is
                    // inserted; with none, templateIndex is moved forward by one.
                    if (-1 != oldIndex) {
                        templates.remove(oldIndex);
                    } else {
                        templateIndex++;
                    }
                    // shop templates stay in front; insert after them
                    int autoIndex = countShopTemplates();
                    templates.add(autoIndex, downloadedTemplate);
                    makeupAdapter.updateData(templates);
                    makeupAdapter.setSelected(templateIndex);
                }
                break;
            }

            case 2: {
                if (EditCache.debugMode)
                    Log.e("devlog", "onShopResourceInfoEventAttached  action = ShopResourceInfoEvent.ACTION_RESOURCE_USE");
                // Selects the first entry whose path ends with the resource name; with no match,
                // templateIndex keeps its current value.
                int index = indexOfResource(event.getResourceName());
                if (-1 != index) {
                    templateIndex = index;
                }
                selectedTemplate = templates.get(templateIndex);
                makeupAdapter.setSelected(templateIndex);
                applyTemplateWithFaces();
                break;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Disabled while the effect is recomputed; applyMakeupEffect re-enables it, or it is
        // re-enabled below when no pass is running.
        intensitySeekBar.setEnabled(false);
        // Progress mapped to a whole percentage of the bar's maximum. For example, 45 of 100 gives
        // 45 and a strength of 0.45; 45 of 200 gives 22.
        intensity = (int) ((seekBar.getProgress() * 1.0f / seekBar.getMax()) * 100);
        ThreadUtil.runAsync((Activity) viewContext, new Runnable() {
            @Override
            public void run() {
                applyMakeupEffect(intensity / 100.0f);
                // If applyMakeupEffect returned without starting a pass, nothing else would
                // re-enable the bar, so it is enabled here.
                if (!isApplying) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            intensitySeekBar.setEnabled(true);
                        }
                    });
                }
            }
        }, mainHandler);
    }

    @Override
    protected void setOriginal(boolean enabled) {
        // Shows the stored original copy while enabled and restores the edited preview afterwards.
        originalButton.setVisibility(View.VISIBLE);
        if (enabled) {
            if (previewImage.getDrawable() != null) {
                // The current preview, usually processedBitmap, is kept so it can be put back on
                // release of the button.
                backupBitmap = ((BitmapDrawable) previewImage.getDrawable()).getBitmap();
                if (originalBitmap != null && !originalBitmap.isRecycled()) {
                    previewImage.setImageBitmap(originalBitmap);
                }
            }
            originalButton.setBackgroundResource(R.drawable.adedit_but_original_pressed);
        } else {
            if (backupBitmap != null && !backupBitmap.isRecycled()) {
                previewImage.setImageBitmap(backupBitmap);
                // The reference is cleared so that release does not recycle the bitmap the preview
                // is showing again.
                backupBitmap = null;
            }
            originalButton.setBackgroundResource(R.drawable.adedit_but_original_normal);
        }
    }

    public void setTemplateName(String name) {
        // Selecting by name goes through refreshTemplates, which matches it against the makeup_v2
        // path suffix.
        templateName = name;
        refreshTemplates();
    }

    @Override
    protected void inflateContent() {
        // Uses a different base layout from the parent, inflated straight into this view.
        RelativeLayout.inflate(getContext(), R.layout.adedit_selfie_editor_view_base_beauty, this);
    }

    @Override
    protected void adjustLayoutHeights() {
        // The 140dp container is split between its content's first child, at 92dp, and second
        // child, at 48dp, which together fill it.
        contentContainer.getLayoutParams().height = DensityUtil.dpToPx(viewContext, 140.0F);

        // 修改下面的样式
        try {
            ViewGroup content = (ViewGroup) contentContainer.getChildAt(0);
            content.getChildAt(0).getLayoutParams().height = DensityUtil.dpToPx(viewContext, 92.0F);
            content.getChildAt(1).getLayoutParams().height = DensityUtil.dpToPx(viewContext, 48.0F);
        } catch (Exception e) {
            // layout without the expected children is left as is
        }
    }
}
