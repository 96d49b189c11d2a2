/*
 * Runs a makeup editing screen for a photo. On construction it builds the views, then on a worker
 * thread copies the photo into a mutable working bitmap, detects faces with one engine type and
 * falls back to another, and applies a default style makeup when a face is found. The category
 * menu and template list adapters call back into this class to switch makeup types and to apply or
 * clear templates, and the seek bar sets a per-type strength. Each render runs on a worker thread
 * guarded by the shared applying flag, which is set before the engine call and cleared on the main
 * thread once the working bitmap is shown. Confirm copies the displayed bitmap into the photo
 * editor and its history, and shop packages for the current category are loaded and attached to
 * the template list.
 */
package com.cydelor.advanceditor.photoedit.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.advanceditor.editbase.base.ResourceInfo;
import com.cydelor.advanceditor.editbase.base.ResourceShopListener;
import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.engine.FacialOutlineMakeupEngine;
import com.cydelor.advanceditor.editbase.engine.MakeupType;
import com.cydelor.advanceditor.editbase.engine.RtFacialOutlineMakeupEngine;
import com.cydelor.advanceditor.editbase.resource.shop.manager.ShopResourceManager;
import com.cydelor.advanceditor.editbase.resource.shop.listener.ShopResourceListener;
import com.cydelor.advanceditor.editbase.resource.shop.path.ResourcePathResolver;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;
import com.cydelor.advanceditor.editbase.util.ThreadUtil;
import com.cydelor.advanceditor.photoedit.R;
import com.cydelor.advanceditor.photoedit.beautyMakeup.BeautyMakeupEngine;
import com.cydelor.advanceditor.photoedit.beautyMakeup.adapter.BeautyMuMenuAdapter;
import com.cydelor.advanceditor.photoedit.beautyMakeup.adapter.BeautyMuResAdapter;
import com.cydelor.advanceditor.photoedit.beautyMakeup.adapter.FacialMakeupBean;
import com.cydelor.advanceditor.photoedit.beautyMakeup.adapter.MakeupTemplate;
import com.cydelor.beautyedit.bean.FaceInfo;
import com.cydelor.common.utils.DensityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the listener for both adapters and the seek bar, so user input arrives here; rendering
 * then moves to a worker thread and its result comes back through mainHandler.
 */
public class EditorViewBeautyMU extends PhotoEditorViewBase
        implements BeautyMuMenuAdapter.OnBeautyMenuListener,
        SeekBar.OnSeekBarChangeListener,
        BeautyMuResAdapter.OnBeautyResourceListener {

    private static final String TAG = "EditorViewBeautyMU";

    private ImageView displayImage;         // 显示用的图片
    private SeekBar strengthSeekBar;        // 强度调整的bar
    private RelativeLayout compareLayout;   // 对比按钮layout
    private RecyclerView menuRecyclerView;  // 美妆分类recyclerview
    private BeautyMuMenuAdapter menuAdapter;// 美妆分类适配器
    private RecyclerView resourceRecyclerView;  // 美妆素材recyclerview
    private BeautyMuResAdapter resourceAdapter; // 美妆素材的适配器
    /**
     * Set true while prepareEdit runs so the confirm button cannot start a second commit before
     * the first one finishes.
     */
    private boolean confirming = false;     // 点击确定时强制进行设置的标识
    /**
     * Bound to the main looper; worker-thread renders post their display updates through it, and
     * it is also handed to ThreadUtil.runOnWorkThread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private BeautyMakeupEngine beautyEngine;    // 美妆sdk引擎封装类
    private int faceCount;                  // 该图片中的脸数
    /**
     * Set on worker threads and cleared on the main thread; while it is true, new template, clear,
     * strength and original-toggle requests are dropped rather than queued.
     */
    private boolean applying = false;       // 是否正在处理中（切换fx，调整强度时为true）
    /**
     * Mutable ARGB_8888 copy made in initEngineAsync; the engine writes every result into this
     * same object, and displayImage is pointed at it after each render.
     */
    private Bitmap workBitmap = null;       // 工作的bmp，用于保存处理的结果

    private MakeupType currentType = MakeupType.STYLE;  // 当前类型，默认为STYLE妆容类型
    /**
     * Holds percentages from 0 to 100 per makeup type; they are divided by 100 before they reach
     * the engine and also give the seek bar position on a category switch.
     */
    private Map<MakeupType, Integer> strengthMap = new HashMap<>(); // 各个类型的强度
    private FacialMakeupBean makeupBean = null; // asset中化妆资源的封装为bean
    private List<MakeupTemplate> templates = null;  // 生成的当前化妆分类的素材集合

    /**
     * The value 49 given to the base class is the same value later reported through
     * onNoFaceDetected.
     */
    public EditorViewBeautyMU(Context context, EditorHost host) {
        super(context, host, 49);
        initViews();
        // Must follow initViews, because a successful detection posts an update to displayImage
        // and reads strengthMap, and both are set up there.
        initEngineAsync();
    }

    public EditorViewBeautyMU(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        initEngineAsync();
    }
    
    // 使用RtFacialOutline方式检测人脸信息
    private void initEngineAsync() {
        // Face detection and the first render run off the UI thread; when photoEditor is null the
        // worker does nothing, beautyEngine stays null and isEngineReady stays false.
        ThreadUtil.runOnWorkThread((Activity) context, new Runnable() {
            @Override
            public void run() {
                if (photoEditor != null) {
                    beautyEngine = new BeautyMakeupEngine(context, photoEditor);
                    // The engine works on a copy, so the editor's own bitmap stays unchanged until
                    // prepareEdit commits the displayed result.
                    workBitmap = photoEditor.getImage().getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                    beautyEngine.initEngine(workBitmap, RtFacialOutlineMakeupEngine.class);
                    faceCount = beautyEngine.detectFace();
                    Log.d(TAG, "detectFace with RtFacialOutline faceCount : " + faceCount);
                    // Example: when RtFacialOutline finds 0 faces, the same workBitmap is handed
                    // to a FacialOutline engine before the screen gives up.
                    if (faceCount > 0) {
                        applyStyleMakeup(); //调用检测人脸信息成功则执行一次上妆操作
                    } else {
                        detectFaceWithFacialOutline();
                    }
                }
            }
        }, mainHandler);
    }
    
    // 使用FacialOutline方式检测人脸信息，当RtFacialOutline方式检测不到人脸时候使用
    private synchronized void detectFaceWithFacialOutline() {
        // Runs on the worker thread that called it and reuses the existing beautyEngine and
        // workBitmap, swapping only the engine implementation class.
        beautyEngine.initEngine(workBitmap, FacialOutlineMakeupEngine.class);
        faceCount = beautyEngine.detectFace();
        Log.d(TAG, "detectFace with FacialOutline faceCount : " + faceCount);
        if (faceCount > 0) {
            applyStyleMakeup();   //调用检测人脸信息成功则执行一次上妆操作
        } else {
            // The no-face callback goes to the host, so it is posted to the main thread; faceCount
            // stays 0, so every later render request is ignored.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (onActionListener != null) {
                        onActionListener.onNoFaceDetected(49);
                    }
                }
            });
        }
    }

    // 使用api方式设置人脸信息
    public void setFaceInfo(FaceInfo faceInfo) {
        // A face supplied from outside skips detection: faceCount is forced to 1 so isEngineReady
        // can pass, and the default style is then applied on the calling thread.
        if (beautyEngine != null) {
            beautyEngine.setFace(faceInfo);
            faceCount = 1;
            applyStyleMakeup();
        }
    }

    // 检测到人脸后，执行一次固定的妆容处理
    private synchronized void applyStyleMakeup() {
        // When another render holds the applying flag, this returns without applying the default
        // style and without retrying later.
        if (isEngineReady() && !applying) {
            applying = true;
            // The strength is stored as a percentage and scaled to 0..1, so the default 70 gives
            // 0.7f. The map value is unboxed, so every MakeupType used here must have been put in
            // initViews.
            beautyEngine.makeEffect("beautyMakeup/style/610", workBitmap, strengthMap.get(MakeupType.STYLE) / 100.0f, MakeupType.STYLE);
            // The result is shown and applying is cleared together on the main thread, so applying
            // stays true until the UI holds the new pixels.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (workBitmap != null && !workBitmap.isRecycled()) {
                        displayImage.setImageBitmap(workBitmap);
                    }
                    applying = false;
                }
            });
        }
    }

    // 使用异步方法给bmp进行渲染
    private void applyTemplate(final MakeupTemplate template) {
        // Returns at once; the applying check happens later on the worker, so a tap made during a
        // running render is dropped, not deferred.
        ThreadUtil.runOnWorkThread((Activity) context, new Runnable() {
            @Override
            public void run() {
                if (applying || !isEngineReady()) {
                    return; //当正在执行渲染或者引擎未初始化完成时直接返回
                }
                // 异步渲染bitmap，渲染完成后在主线程复位applying
                applying = true;
                MakeupType type = template.getType();
                // Uses the stored percentage for the template's own type, not the current seek bar
                // position; for example LIPS at 70 gives 0.7f.
                beautyEngine.makeEffect(template.mRoot, workBitmap, strengthMap.get(type) / 100.0f, type);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (displayImage != null) {
                            displayImage.setImageBitmap(workBitmap);
                        }
                        applying = false;
                    }
                });
            }
        }, mainHandler);
    }

    // 默认选中妆容的分类，给素材栏赋值并刷新
    private void selectDefaultCategory() {
        // Index 0 maps to STYLE, so the template list always opens on the style templates.
        currentType = getMakeupType(0);
        templates = makeupBean.getTemplate(context, currentType);
        resourceAdapter.updateResource(getMakeupType(0), templates);
    }

    // 切换到None模板时，调用该方法进行清除渲染效果
    private void clearTemplate(final MakeupTemplate template) {
        // Only the template's type is passed to clearEffect, which tells the engine which makeup
        // layer to remove from workBitmap.
        ThreadUtil.runOnWorkThread((Activity) context, new Runnable() {
            @Override
            public void run() {
                if (applying || !isEngineReady()) {
                    return; //当正在执行渲染或者引擎未初始化完成时直接返回
                }
                // 异步渲染bitmap，渲染完成后在主线程复位applying
                applying = true;
                beautyEngine.clearEffect(workBitmap, template.getType());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (displayImage != null) {
                            displayImage.setImageBitmap(workBitmap);
                        }
                        applying = false;
                    }
                });
            }
        }, mainHandler);
    }

    // Engine准备成功，FaceCount>0 是否可以自由使用渲染接口
    private boolean isEngineReady() {
        // All three must hold: an engine exists, it reports itself available, and at least one
        // face was detected or supplied through setFaceInfo.
        return beautyEngine != null && beautyEngine.isAvailable() && faceCount > 0;
    }

    @Override
    protected void inflateLayout() {
        inflate(getContext(), R.layout.adedit_editor_view_beauty_mu, this);
    }

    @Override
    protected void adjustLayout() {
        bottomPanel.getLayoutParams().height = DensityUtil.dp2px(context, 48);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) displayImage.getLayoutParams();
        lp.bottomMargin = DensityUtil.dp2px(context, 142);
        // Assumes the bottom panel's first child is a ViewGroup whose first child is the button
        // row; if the hierarchy differs, the cast or the null access throws, and only this height
        // change is skipped.
        try {
            ViewGroup bottomChildLayout = (ViewGroup)bottomPanel.getChildAt(0);
            View btnView = bottomChildLayout.getChildAt(0);
            btnView.getLayoutParams().height = DensityUtil.dp2px(context, 48);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onShow() {
        super.onShow();
        // Releases the engine and clears the reference; after that isEngineReady is false, so the
        // render, strength and original-toggle paths return without touching workBitmap.
        if (beautyEngine != null) {
            beautyEngine.onDestory();
            beautyEngine = null;
        }
    }

    private void initViews() {
        // Inflated into bottomPanel before the findViewById lookups that follow.
        inflate(context, R.layout.adedit_editor_beauty_mu_bottom, bottomPanel);

        // The base class's display view is hidden, and this screen shows results through its own
        // ImageView, which starts with the editor's unchanged bitmap until the first render lands.
        displayView.setVisibility(View.GONE);
        displayImage = (ImageView) findViewById(R.id.iv_display);
        displayImage.setImageBitmap(photoEditor.getImage().getBitmap());

        strengthSeekBar = (SeekBar) findViewById(R.id.editor_filter_seek);
        strengthSeekBar .setOnSeekBarChangeListener(this);

        compareLayout = (RelativeLayout) findViewById(R.id.editor_bottom_compare_rl);
        bindButtons();
        adjustLayout();

        // The six entries match the six types getMakeupType can return, so onMenuClick always
        // finds a stored percentage to restore.
        strengthMap.put(MakeupType.STYLE, 70);
        strengthMap.put(MakeupType.LIPS, 70);
        strengthMap.put(MakeupType.EYEBROW, 70);
        strengthMap.put(MakeupType.EYESHADOW, 70);
        strengthMap.put(MakeupType.BLUSH, 70);
        strengthMap.put(MakeupType.TRIMMING, 70);

        menuRecyclerView = findViewById(R.id.beauty_mu_recyclerview);
        menuRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        menuAdapter = new BeautyMuMenuAdapter(context);
        menuRecyclerView.setAdapter(menuAdapter);
        menuAdapter.setOnBeautyMenuListener(this);

        menuRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Only the first item gets the 6dp left inset, which leaves a leading gap without
                // spacing the other items apart.
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = DensityUtil.dp2px(context, 6);
                }
            }
        });

        // 获取json
        makeupBean = FacialMakeupBean.getJSonFromAsset(context);

        resourceRecyclerView = findViewById(R.id.rv_resource);
        resourceAdapter = new BeautyMuResAdapter(context);
        resourceRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        resourceRecyclerView.setAdapter(resourceAdapter);
        resourceAdapter.setOnBeautyResourceListener(this);

        resourceRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Gives the first template item a 12dp left inset, wider than the 6dp used in the
                // menu row.
                if (parent.getChildPosition(view) == 0) {
                    outRect.left = DensityUtil.dp2px(getContext(), 12);
                }
            }
        });

        if (resourceAdapter != null) {
            resourceAdapter.initTemplatePosition();
        }
        // selectDefaultCategory needs makeupBean and resourceAdapter from above, so it must come
        // after them; the shop packages for the default category are requested next.
        selectDefaultCategory();
        loadShopResources(currentType.mCategory);
    }

    @Override
    public void prepareEdit() {
        confirming = true;
        if (displayImage != null && displayImage.getDrawable() != null) {
            // displayImage is set in initViews and afterwards only through setImageBitmap, which
            // wraps the bitmap in a BitmapDrawable, so this cast matches how the image was set.
            Bitmap bitmap = ((BitmapDrawable) (displayImage.getDrawable())).getBitmap();
            // The commit is skipped while a render is in flight, and handleConfirm(0) still runs
            // without updating the editor. The bitmap is copied because the displayed one may be
            // workBitmap, which the engine writes in place.
            if (bitmap != null && !bitmap.isRecycled() && !applying && photoEditor != null) {
                Bitmap newBm = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                photoEditor.updateBitmap(newBm);
                // History is recorded after updateBitmap, so it takes the image bitmap as it
                // stands once the commit is done.
                photoEditor.getEditEngine().getHistory().add(photoEditor.getImage().getBitmap());
            }
            // Both branches clear confirming before handleConfirm(0), so the flag blocks re-entry
            // only while the copy itself runs.
            confirming = false;
            handleConfirm(0);
        } else {
            confirming = false;
            handleConfirm(0);
        }
    }

    @Override
    public void showPanels() {
        // Posted so the panel heights are measured before they are used as slide distances; with
        // the 48dp set in adjustLayout, the bottom panel slides up from 48dp below its resting
        // place.
        post(new Runnable() {
            @Override
            public void run() {
                Animation translateAnimation = new TranslateAnimation(0, 0, -topPanel.getHeight(), 0);
                translateAnimation.setDuration(300);
                topPanel.startAnimation(translateAnimation);
                // One animation object is shared by the bottom panel, the template list and the
                // compare layout so they move together; its listener makes the list and the
                // compare layout visible when the slide starts.
                translateAnimation = new TranslateAnimation(0, 0, bottomPanel.getHeight(), 0);
                translateAnimation.setDuration(300);
                bottomPanel.startAnimation(translateAnimation);
                resourceRecyclerView.startAnimation(translateAnimation);
                compareLayout.startAnimation(translateAnimation);
                translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (resourceRecyclerView != null) {
                            resourceRecyclerView.setVisibility(View.VISIBLE);
                        }

                        if (compareLayout != null) {
                            compareLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                Animation alphaAnimation = new AlphaAnimation(0, 1);
                alphaAnimation.setDuration(300);
                overlayPanel.startAnimation(alphaAnimation);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The top and bottom panels are marked visible only after the 300 ms
                        // overlay fade ends, posted once more to this view's queue.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                topPanel.setVisibility(View.VISIBLE);
                                bottomPanel.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });
    }

    @Override
    public void hidePanels(final Animation.AnimationListener animationListener) {
        post(new Runnable() {
            @Override
            public void run() {
                // Mirrors showPanels: each panel slides out by its measured height over 300 ms.
                Animation translateAnimation = new TranslateAnimation(0, 0, 0, -topPanel.getHeight());
                translateAnimation.setDuration(300);
                topPanel.startAnimation(translateAnimation);

                translateAnimation = new TranslateAnimation(0, 0, 0, bottomPanel.getHeight());
                translateAnimation.setDuration(300);
                bottomPanel.startAnimation(translateAnimation);
                resourceRecyclerView.startAnimation(translateAnimation);
                compareLayout.startAnimation(translateAnimation);
                // The template list and the compare layout are set GONE only when the shared slide
                // ends, so they stay visible while they move out.
                translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (resourceRecyclerView != null) {
                            resourceRecyclerView.setVisibility(View.GONE);
                        }
                        if (compareLayout != null) {
                            compareLayout.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                displayView.removeBorder();

                Animation alphaAnimation = new AlphaAnimation(1, 0);
                alphaAnimation.setDuration(300);
                overlayPanel.startAnimation(alphaAnimation);
                // The caller is told of completion through the overlay fade, which runs for the
                // same 300 ms as the slides.
                if (animationListener != null) {
                    alphaAnimation.setAnimationListener(animationListener);
                }
            }
        });
    }

    public void loadShopResources(int category) {
        ShopResourceManager manager = ShopResourceManager.getInstance((Activity) context);
        // A new callback is installed on the shared manager at every call, before load is started
        // for the requested category.
        manager.setListener(new ShopResourceListener() {
            @Override
            public void onResourcesLoaded(final List<ShopResourcePackageV2> resourcePackageList, final int category) {
                if (null == resourcePackageList || resourcePackageList.isEmpty()) {
                    return;
                }

                // 只处理美妆相关的分类
                if ((category == 20)
                        || (category == 21)
                        || (category == 22)
                        || (category == 23)
                        || (category == 24)
                        || (category == 25)) {
                    // The callback's own category parameter shadows the method argument. Only
                    // categories 20 through 25 are handled, and each ResourceInfo gets a status
                    // from ResourcePathResolver before it is passed on.
                    final List<ResourceInfo> loaded = new ArrayList<>();
                    for (ShopResourcePackageV2 pkg : resourcePackageList) {
                        ResourceInfo r = pkg.getResourceInfo();
                        int status = ResourcePathResolver.resolveStatus(context, pkg);
                        r.setStatus(status);
                        loaded.add(r);
                    }
                    // Attachment happens on the main thread and is dropped when the current type's
                    // category no longer equals the loaded one, for example after the user
                    // switched to a type from another category while the load ran. The delay is
                    // 300 ms when resourceAdapter is null and 0 otherwise.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (currentType.mCategory == category) {
                                resourceAdapter.onShopResourceInfoAttached(loaded, currentType);
                            }
                        }
                    }, resourceAdapter == null ? 300 : 0);
                }
            }
        });
        manager.load(category);
    }

    @Override
    protected void bindButtons() {
        findViewById(R.id.editor_button_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps are filtered by isDoubleClick; cancel reports -1, while confirm
                // reports 0.
                if (isDoubleClick()) {
                    return;
                }
                handleCancel(-1);
            }
        });

        findViewById(R.id.editor_button_confirm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirming blocks a second prepareEdit while one is still copying the result.
                if (!confirming) {
                    prepareEdit();
                }
            }
        });
    }

    @Override
    protected void setOriginal(boolean original) {
        // The engine writes either the source pixels or the processed pixels into workBitmap
        // itself, so the same object switches between original and result. While a render runs or
        // the engine is not ready, only the button background changes.
        originalButton.setVisibility(VISIBLE);
        if (original) {
            if (!applying && isEngineReady() && displayImage != null) {
                beautyEngine.getOriBmp(workBitmap);
                displayImage.setImageBitmap(workBitmap);
            }
            originalButton.setBackgroundResource(R.drawable.adedit_but_original_pressed);
        } else {
            if (!applying && isEngineReady() && displayImage != null) {
                beautyEngine.getDstBmp(workBitmap);
                displayImage.setImageBitmap(workBitmap);
            }
            originalButton.setBackgroundResource(R.drawable.adedit_but_original_normal);

        }
    }

    // 1、分类切换时，根据当前选中的素材取消/启用强度条
    @Override
    public void onMenuClick(int index) {
        Log.d(TAG, "onMenuClick: " + index);
        // The seek bar is restored to the stored percentage for the new type and hidden when that
        // type's selected template position is 0 or below, which onResourceClick treats as the
        // None entry.
        currentType = getMakeupType(index);
        strengthSeekBar.setProgress(strengthMap.get(currentType));
        strengthSeekBar.setVisibility(resourceAdapter.getCurrentTemplatePosition(currentType) <= 0 ? View.GONE : View.VISIBLE);
        templates = makeupBean.getTemplate(context, currentType);
        resourceAdapter.updateResource(getMakeupType(index), templates);
        // Scrolls the replaced list to the stored selection for this type, so the chosen template
        // is on screen.
        resourceRecyclerView.scrollToPosition(resourceAdapter.getCurrentTemplatePosition(getMakeupType(index)));
        loadShopResources(currentType.mCategory);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the percentage label; clearAnimation stops any animation running
        // on it, so the label stays shown while dragging.
        if (fromUser) {
            barText.setVisibility(View.VISIBLE);
            barText.setText(progress + "%");
            barText.clearAnimation();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    // 2、点击素材时，启用强度条，None模板的情况调用清除渲染效果
    @Override
    public void onResourceClick(final MakeupTemplate template, int position) {
        Log.d(TAG, "onResClick: " + position);
        // Taps are ignored entirely before the engine is ready, including the seek bar change.
        // Position 0 is the None entry and clears the effect of its type.
        if (template == null) {
            return;
        }
        // 引擎尚未初始化完成或未检测到人脸时不相应素材操作
        if (!isEngineReady()) {
            return;
        }
        if (position == 0) {
            clearTemplate(template);
            strengthSeekBar.setVisibility(View.GONE);
        } else {
            applyTemplate(template);
            // Visibility changes at once, even when the render itself is skipped because another
            // render holds applying.
            strengthSeekBar.setVisibility(View.VISIBLE);
        }
    }

    // 3、拖动结束时调用渲染
    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // Strength is applied only when a drag ends, not on every progress change; the label hide
        // is scheduled first.
        scheduleHideLabel();
        ThreadUtil.runOnWorkThread((Activity) context, new Runnable() {
            @Override
            public void run() {
                if (applying || !isEngineReady()) {
                    return; // 引擎尚未初始化完成或正在处理时直接返回
                }
                //异步渲染bitmap，渲染完成后在主线程复位applying
                applying = true;
                // The percentage is scaled for the engine; for example, progress 45 becomes 0.45f
                // for currentType.
                beautyEngine.setEffectStrength(workBitmap, seekBar.getProgress() / 100f, currentType);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (workBitmap != null && !workBitmap.isRecycled()) {
                            displayImage.setImageBitmap(workBitmap);
                        }
                        // The new percentage is stored only after a render that actually ran, so
                        // later template renders of this type start from it.
                        strengthMap.put(currentType, seekBar.getProgress());
                        applying = false;
                    }
                });
            }
        }, mainHandler);
    }

    @Override
    public void downloadResourcePage(ResourceInfo resourceInfo, ResourceShopListener listener) {
        // Shop download requests are forwarded to the host listener, and nothing happens when none
        // is set.
        if (resourceListener != null) {
            resourceListener.downloadResourcePage(resourceInfo, listener);
        }
    }

    /**
     * Maps a menu index to a makeup type: 4 is TRIMMING and 5 is BLUSH, and any other index, such
     * as 7 or -1, falls back to STYLE.
     */
    private MakeupType getMakeupType(int position) {
        if (position == 0) {
            return MakeupType.STYLE;
        } else if (position == 1) {
            return MakeupType.LIPS;
        } else if (position == 2) {
            return MakeupType.EYEBROW;
        } else if (position == 3) {
            return MakeupType.EYESHADOW;
        } else if (position == 4) {
            return MakeupType.TRIMMING;
        } else if (position == 5) {
            return MakeupType.BLUSH;
        }
        return MakeupType.STYLE;
    }
}
