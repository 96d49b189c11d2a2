/*
 * Builds the sticker menu panel: a horizontal scene strip and a ViewPager with one page of
 * stickers per scene, plus a download-management view, a strength seek bar and a background-music
 * mute check box. Scenes and per-scene sticker lists come in from outside through setScenes,
 * setStickersForScene and setAllStickers. They are kept in the scenes list and the stickersByScene
 * map, whose same objects the page adapter reads. Selection, download and lock state live in the
 * shared StickerSelectionManager singleton. A tap either applies a sticker at once or starts a
 * download whose callback updates that state and selects the sticker if it is still pending.
 * Applied choices reach the host only through MenuListener, so setMenuListener must be called
 * before any selection can reach the host.
 */
package com.cydelor.fxeditor.sticker;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melnetor.gallery.util.ViewUtils;
import com.cydelor.common.network.download.DownloadCallback;
import com.cydelor.common.network.download.DownloadManager;
import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.common.util.NetworkUtil;
import com.cydelor.common.util.ThreadUtils;
import com.cydelor.common.utils.DensityUtil;
import com.cydelor.base.util.FileUtil;
import com.cydelor.advanceditor.editbase.util.LogUtil;
import com.cydelor.common.utils.ToastUtil;
import com.cydelor.fxeditor.R;
import com.cydelor.fxeditor.SpecialSticker;
import com.cydelor.fxeditor.StickerDownloader;
import com.cydelor.fxeditor.StickerPathHelper;
import com.cydelor.fxeditor.util.StickerFileUtil;
import com.cydelor.mediabridgelib.util.BZFileUtil;
import com.cydelor.service.abtest.AbTestManager;
import com.cydelor.store.extension.model.DownloadPaths;
import com.cydelor.store.sticker.server.response.Scene;
import com.cydelor.store.sticker.server.response.Sticker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 贴纸菜单栏
 */
public class StickerMenu extends RelativeLayout {

    /**
     * 默认显示场景
     */
    private static int DEFAULT_SCENE_INDEX = 1;
    /**
     * 内置(bundle)贴纸Id, 不需要解锁
     */
    public static Set<Integer> bundledStickerIds = new HashSet<>();

    static {
        // Ids listed here skip the lock check in setStickersForScene. In resetStickerSelection
        // they are applied from a packaged sticker/<id>.bundle path instead of the storage
        // directory.
        bundledStickerIds.add(1242);
        bundledStickerIds.add(1281);
        bundledStickerIds.add(1403);
        bundledStickerIds.add(1404);
    }

    /**
     * False until the first onPageSelected call, which only sets it. The initial page change
     * therefore does not scroll the scene strip, and later page changes centre the chosen scene.
     */
    private boolean hasPageSelected;
    
    /**
     * Starts true. setScenes clears it once currentSceneIndex differs from the default, and from
     * then on the second setCurrentItem in setScenes is skipped. Nothing here sets it back to
     * true.
     */
    private boolean pendingSceneSwitch = true;
    public boolean ready;
    private boolean initialized = true;

    /**
     * Nothing here sets it to true. When true, the scene strip is hidden, page 0 is not treated as
     * the owned-sticker page in refreshStickerView, and setScenes always reports the empty state.
     */
    private boolean hideScenes = false;

    private List<Scene> scenes;
    /**
     * Sticker lists keyed by scene id, shared with pagerAdapter. Key -1 holds the owned-sticker
     * list from setAllStickers. Lists are stored as given, so later changes the caller makes to
     * them show through.
     */
    private SparseArray<List<Sticker>> stickersByScene = new SparseArray<>();
    /**
     * Bound to the thread that builds this view, so the refresh posted from
     * refreshDownloadedStickers runs back on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Shared singleton holding the current scene and sticker ids, the pending download id,
     * per-sticker states, owned stickers and locked keys. release() also releases it.
     */
    public StickerSelectionManager stickerRepository;

    public LinearLayout contextMenu;
    public StickerDownloadManagerView downloadManagerView;
    private CheckBox bgmVolumeCheckBox;
    private View sceneView;
    private SeekBar stickerSeekBar;
    private Context context;
    private MenuListener menuListener;
    private ImageView emptyImage;
    private RecyclerView sceneRecyclerView;
    private SceneAdapter sceneAdapter;
    private CustomViewPager viewPager;
    private StickerPageAdapter pagerAdapter;
    /**
     * Index of the page shown in viewPager, updated by onPageSelected and selectSceneOfSpecial.
     * Every lookup into scenes with it is bounds-checked first.
     */
    private int currentSceneIndex = DEFAULT_SCENE_INDEX;

    /**
     * Stickers whose download was started from a tap. setDownloadTaskList copies those still in
     * state "1" into downloadingList, and setWaitDownloadTaskListStatus turns them to "3" and
     * empties this list.
     */
    private List<Sticker> waitDownloadList = new ArrayList<>();
    private List<Sticker> downloadingList = new ArrayList<>();
    protected Animation pushOutAnimation;
    private StickerHelper stickerHelper;
    /**
     * 最后选中的贴纸Id
     */
    private String lastStickerKey = "";


    public StickerMenu(Context context) {
        this(context, null);
    }

    public StickerMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The order of calls matters. initViews inflates the layout and finds the recycler and pager.
     * initSceneList creates the scenes list. setupSceneRecycler then hands that same list to both
     * adapters. The list is never replaced afterwards, only cleared and refilled, so both adapters
     * keep seeing it.
     */
    public StickerMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        stickerRepository = StickerSelectionManager.getInstance();
        // Re-arms the one-shot network-error toast each time a menu is built. onDownloadFailed
        // turns it off after the toast has been shown once.
        stickerRepository.showNetworkError = true;
        stickerHelper = StickerHelper.getInstance(context.getApplicationContext());
        initViews();
        initSceneList();
        setupSceneRecycler();
        initAnimation();

        emptyImage = (ImageView) findViewById(R.id.origin_scen_image);
        // Tapping the empty slot clears the sticker only while the downloader holds a filter
        // effect; otherwise the tap does nothing.
        findViewById(R.id.origin_scen_image_rl).setOnClickListener(v -> {
            if (StickerDownloader.getInstance().getFilterEffect() != null) {
                setEmptyStick(true);
            }
        });
    }

    /**
     * 初始化场景列表
     */
    private void initSceneList() {
        scenes = new ArrayList<>();
    }

    /**
     * 设置场景的recycler
     */
    private void setupSceneRecycler() {
        sceneRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        sceneAdapter = new SceneAdapter(context, scenes);
        // A scene tap scrolls the strip, marks that scene's new-icon as seen, switches the pager
        // and refreshes the strength bar. Switching the pager fires onPageSelected when the page
        // actually changes, which updates currentSceneIndex and the empty state.
        sceneAdapter.setOnItemClickListener((v, pos) -> {
            sceneRecyclerView.smoothScrollToPosition(pos);
            Scene scene = scenes.get(pos);
            stickerHelper.recordNewIcon("scene_new_icon_", scene.getSceneId());
            viewPager.setCurrentItem(pos);
            setMakeupSeekBarStatus(scene);

        });
        sceneRecyclerView.setAdapter(sceneAdapter);
        setupViewPager();
    }

    /**
     * 初始化菜单的所有view
     */
    private void initViews() {
        // 通过inflate绑定布局
        inflate(context, R.layout.menu_sticker, this);

        // Setting a click listener makes the panel clickable, so taps on it are consumed and do
        // not reach views behind the menu. The same applies to the download view and the pager
        // below.
        contextMenu = (LinearLayout) findViewById(R.id.sticker_context_menu);
        contextMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        downloadManagerView = (StickerDownloadManagerView) findViewById(R.id.sticker_download_view);
        downloadManagerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Close restores the previous selection through resetStickerSelection. Delete is forwarded
        // to the host with the action codes exactly as given.
        downloadManagerView.setmListeren(new StickerDownloadManagerView.OnActionListener() {

            @Override
            public void onCloseClick() {
                resetStickerSelection();
            }

            @Override
            public void onDeleteClick() {
                if (menuListener != null) {
                    menuListener.onStickerAction(1, -10000);
                }
            }
        });

        sceneRecyclerView = (RecyclerView) findViewById(R.id.rv_scene);

        viewPager = (CustomViewPager) findViewById(R.id.view_page);
        viewPager.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps currentSceneIndex, the strip highlight and the repository's currentSceneId
                // in step with the visible page. scenes.get(i) needs the pager page count to match
                // the scenes list.
                currentSceneIndex = i;
                sceneAdapter.selectPosition(i);
                if (hasPageSelected) {
                    ViewUtils.scrollPositionToCenter(sceneRecyclerView, i);
                } else {
                    hasPageSelected = true;
                }
                stickerRepository.currentSceneId = scenes.get(i).getSceneId();
                setMakeupSeekBarStatus(scenes.get(i));
                updateEmptyStatus();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        bgmVolumeCheckBox = (CheckBox) findViewById(R.id.cb_bgm_volume);
        // Checked mutes the background music with volume 0, and unchecked restores full volume 1.
        bgmVolumeCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (menuListener != null) {
                if (isChecked) {
                    menuListener.setBgmVolume(0f);
                } else {
                    menuListener.setBgmVolume(1f);
                }
            }
        });

        sceneView = findViewById(R.id.scen_view_rl);
        // hideScenes is read here during construction, so only its initial value affects the
        // strip's visibility.
        if (hideScenes) {
            sceneView.setVisibility(View.GONE);
        }

        stickerSeekBar = (SeekBar) findViewById(R.id.sticker_seekbar);
        stickerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (menuListener != null) {
                    menuListener.onStickerStrengthChanged(progress);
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

    /**
     * 设置页面复用组件
     */
    private void setupViewPager() {
        // The adapter receives the same scenes list and stickersByScene map objects. Pages learn
        // of new data only when those are refilled and notifyDataSetChanged or notifySceneChanged
        // is called.
        pagerAdapter = new StickerPageAdapter(getContext());
        pagerAdapter.setItemListener(stickerSelectListener);
        pagerAdapter.setScenes(scenes);
        pagerAdapter.setStickerMap(stickersByScene);
        viewPager.setAdapter(pagerAdapter);

    }

    /**
     * Callbacks from the sticker pages. A tap selects a sticker, clearing opens the
     * download-management view, and the pages can also show or hide the strength bar, report its
     * progress and request downloads.
     */
    private StickerListAdapter.PageItemListener stickerSelectListener = new StickerListAdapter.PageItemListener() {
        @Override
        public void onStickerSelected(Sticker sticker, int position) {
            Log.d("StickerMenu", "Sticker selected. sticker=" + sticker);
            setCurrentSticker(sticker, true);
        }

        @Override
        public void onStickerCleared() {
            // Tells the host the manage view is opening and removes the applied sticker. It then
            // fills the download-management view with owned stickers, newest first, and hides the
            // strength bar if it is showing.
            if (menuListener != null) {
                menuListener.onManageViewToggled(false);
            }

            if (menuListener != null) {
                menuListener.applySticker(null, "", -1, false, false);
                updateCheckBox("");
            }
            List<Sticker> list = getCompareStickerList();
            downloadManagerView.setData(list);

            downloadManagerView.setVisibility(View.VISIBLE);
            downloadManagerView.refresh();
            if (stickerSeekBar.getVisibility() == VISIBLE) {
                stickerSeekBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onSeekBarVisibilityChanged(boolean visible) {
            if (visible) {
                stickerSeekBar.setVisibility(VISIBLE);
            } else {
                stickerSeekBar.setVisibility(GONE);
            }
        }

        @Override
        public void onSeekProgressChanged(int progress) {
            if (menuListener != null) {
                menuListener.onStickerAction(2, progress);
            }
        }

        @Override
        public void onStickerDownloadRequested(Sticker sticker) {
            // The sticker is queued and marked pending only when startStickerDownload returns
            // true. That method returns false only when free space is too low.
            if (startStickerDownload(sticker)) {
                waitDownloadList.add(sticker);
                stickerRepository.pendingStickerId = sticker.getResId();
            }
        }
    };

    /**
     * 检查贴纸是否为Bundle类型贴纸
     */
    private boolean isBundledSticker(int stickerId) {
        return bundledStickerIds != null && bundledStickerIds.contains(stickerId);
    }

    private void selectSceneInPager(int sceneId) {
        if (pagerAdapter != null) {
            pagerAdapter.notifySceneChanged(sceneId);
        }
    }

    /**
     * 处理指定的贴纸项目
     */
    private boolean handleSelectedSticker(Sticker sticker, SpecialSticker special) {
        // Records the new-icon as seen. An inactive special sticker is removed from the repository
        // and then either applied at once when its state is already "2", or downloaded and marked
        // pending so that updateStickerState selects it later. The view is refreshed either way.
        int resId = sticker.getResId();
        stickerHelper.recordNewIcon("sticker_new_icon_", resId);

        if (special.isInactive()) {
            removeSpecialSticker(special);


            if ("2".equals(stickerRepository.getStickerState(resId))) {
                stickerRepository.currentStickerId = resId;
                String stickerPath = StickerPathHelper.getStickerPath(context, sticker);
                setSelectStickerView(sticker, stickerPath, resId, true);
            } else {
                if (startStickerDownload(sticker)) {
                    waitDownloadList.add(sticker);
                    stickerRepository.pendingStickerId = sticker.getResId();
                }
            }
        }

        refreshStickerView();
        // A locked special sticker is handed to the adapter first, and only then is its lock flag
        // cleared.
        if (special != null && special.getLocked()) {
            if (pagerAdapter != null) {
                pagerAdapter.updateSpecialSticker(special);
            }
            special.setLocked(false);
        }

        // Always returns true. This tells setStickersForScene that the special sticker was
        // handled, so no separate page refresh follows.
        return true;
    }

    /**
     * Synchronized on this menu. Drops the repository's current special sticker from both its list
     * and its current slot.
     */
    private synchronized void clearSpecialSticker() {
        SpecialSticker target = stickerRepository.getSpecialSticker();
        removeSpecialSticker(target);
    }

    private void removeSpecialSticker(SpecialSticker target) {
        if (target != null) {
            stickerRepository.getSpecialStickers().remove(target);
            stickerRepository.setSpecialSticker(null);
        }
    }

    public void onMenuShown(boolean isVisible) {
    }

    public void onMenuHidden() {
    }

    protected void initAnimation() {
        AnimationUtils.loadAnimation(context, R.anim.push_in);
        pushOutAnimation = AnimationUtils.loadAnimation(context, R.anim.push_out);
        // When the push-out animation ends, the whole menu is set GONE, so the hide takes effect
        // after the animation has played rather than when it starts.
        pushOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the mute check box only for a non-empty key found in lockedKeys. For example, a key
     * added through addLockedKey shows it, while "" or a key never added hides it.
     */
    private void updateCheckBox(String stickerKey) {
        if (bgmVolumeCheckBox != null) {
            if (!TextUtils.isEmpty(stickerKey) && stickerRepository.lockedKeys.contains(stickerKey)) {
                bgmVolumeCheckBox.setVisibility(View.VISIBLE);
            } else {
                bgmVolumeCheckBox.setVisibility(View.GONE);
            }
            // Unchecks the box only when the key differs from lastStickerKey or that field is
            // empty, then records the key, so re-applying the same sticker keeps the user's mute
            // choice. An empty key is stored as empty, so the call after it always unchecks.
            if (TextUtils.isEmpty(lastStickerKey) || !lastStickerKey.equals(stickerKey)) {
                bgmVolumeCheckBox.setChecked(false);
                lastStickerKey = stickerKey;
            }
        }
    }

    public void updateEmptyScenes() {
        if (menuListener != null) {
            menuListener.onScenesLoaded(scenes == null || scenes.isEmpty());
        }
    }

    public void refreshStickerView() {
        updateCheckBox("" + this.stickerRepository.currentStickerId);
        // When scenes are visible, page 0 is treated as the owned-sticker page and rebuilt from
        // ownedStickers. Any other page is refreshed by its scene id, and an index beyond the list
        // refreshes nothing.
        if (currentSceneIndex == 0 && !hideScenes) {
            refreshStickerList();
        } else {
            if (scenes != null && scenes.size() > currentSceneIndex) {
                pagerAdapter.notifySceneChanged(scenes.get(currentSceneIndex).getSceneId());
            }
        }
    }

    public void refreshStickerList() {
        // The download view receives the sorted owned list. The ashcan entry is then inserted at
        // index 0 of that same list object, and only when owned stickers exist.
        List<Sticker> compareStickerList = getCompareStickerList();
        downloadManagerView.setData(compareStickerList);
        if (compareStickerList.size() > 0) {
            compareStickerList.add(0, getAshcanSticker());
        }
        pagerAdapter.setMyStickers(compareStickerList);
    }

    public void updateStickerState(Integer stickerId, String state) {
        // Returns early for -1 and -1000, the ids this class uses for no selection and for the
        // empty sticker.
        if (stickerId == -1 || stickerId == -1000) {
            return;
        }

        // A failure state becomes "2" when the sticker's files are already unpacked, so a failed
        // callback for a sticker unpacked earlier still counts as downloaded.
        if ("3".equals(state) && StickerFileUtil.isUnzipped(stickerId)) {
            state = "2";
        }
        stickerRepository.setStickerState(stickerId, state);
        // For state "2", makeup stickers first load their filter and makeup data from the sticker
        // path. A clone with the local storagePath/<id> path and the new flag cleared is then
        // saved through the repository.
        if ("2".equals(state)) {
            Sticker sticker = stickerRepository.getSticker(stickerId);
            if (sticker != null) {
                if (sticker.isMakeupSticker()) {
                    sticker.getFilter(context, StickerPathHelper.getStickerPath(context, sticker));
                    sticker.getMakeups(context, StickerPathHelper.getStickerPath(context, sticker));
                }
                Sticker newSticker = sticker.clone();
                AppConfig.ensureStoragePath();
                newSticker.setResLocal(AppConfig.storagePath + File.separator + stickerId);
                newSticker.setIsNew(0);
                stickerRepository.saveSticker(newSticker);
            }
            // Only the sticker that was last tapped for download is selected automatically.
            // pendingStickerId is then set to -2, so a later download of the same id does not
            // select it again.
            if (stickerId == stickerRepository.pendingStickerId) {
                stickerRepository.currentStickerId = stickerId;
                stickerRepository.pendingStickerId = -2;
                AppConfig.ensureStoragePath();
                String stickerPath = AppConfig.storagePath + "/" + stickerId;
                setSelectStickerView(sticker, stickerPath, stickerId, true);
            }

            // The host hears of a finished download only while the network is reported available.
            if (NetworkUtil.isNetworkAvailable(context)) {
                if (menuListener != null) {
                    menuListener.onStickerDownloaded();
                }
            }
        }
        // Runs for every state, failures included, so the current page redraws with the new state.
        refreshStickerView();
    }

    public void release() {
        // Sets the downloader's filter effect to strength 0.6 if one exists. It then clears
        // scenes, the per-scene lists and the shared repository, and cancels pending downloads.
        if (StickerDownloader.getInstance().getFilterEffect() != null) {
            StickerDownloader.getInstance().getFilterEffect().setStrength(0.6f);
        }
        scenes.clear();
        stickersByScene.clear();
        stickerRepository.release();
        DownloadManager.cancelAll();
    }

    public void setAllStickers(List<Sticker> allStickers) {
        // A non-empty list replaces ownedStickers first. The ashcan entry is added at index 0
        // afterwards, so ownedStickers does not contain it. The caller's list is then changed in
        // place and stored under key -1.
        if (allStickers != null && allStickers.size() > 0) {
            stickerRepository.ownedStickers.clear();
            stickerRepository.ownedStickers.addAll(allStickers);
            allStickers.add(0, getAshcanSticker());
            stickersByScene.put(-1, allStickers);
        } else {
            // A null or empty list stores a fresh copy of the existing owned stickers under key
            // -1, with no ashcan entry.
            stickersByScene.put(-1, new ArrayList<>(stickerRepository.ownedStickers));
        }
    }

    public void cancelDownloads() {
        // If the manage view is open, it is closed first, which restores the selection, and only
        // then are the repository's download records cleared.
        if (downloadManagerView.getVisibility() == View.VISIBLE) {
            resetStickerSelection();
        }
        stickerRepository.clearDownloads();
    }

    public void resetSelection() {
        refreshStickerView();
        if (bgmVolumeCheckBox != null) {
            bgmVolumeCheckBox.setChecked(false);
        }
    }

    public void updateEmptyStatus() {
        // Tells the host whether the current scene has stickers. A scene with no list stored yet
        // counts as empty.
        if (menuListener != null && scenes != null && scenes.size() > currentSceneIndex) {
            Scene s = scenes.get(currentSceneIndex);
            List<Sticker> stickers = stickersByScene.get(s.getSceneId());
            menuListener.onSceneSelected(scenes.get(currentSceneIndex), stickers == null || stickers.isEmpty());
        }
    }

    public void setScenes(List<Scene> sceneModels, boolean defaultScene) {
        prepareScenes(sceneModels);
        if (sceneModels != null) {
            // Cleared and refilled in place because both adapters hold this list. A null argument
            // keeps the old scenes. currentSceneId is set from the default index, not from
            // currentSceneIndex.
            scenes.clear();
            scenes.addAll(sceneModels);
            if (sceneAdapter != null) {
                sceneAdapter.notifyDataSetChanged();
            }
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }

            if (scenes.size() > DEFAULT_SCENE_INDEX) {
                stickerRepository.currentSceneId = scenes.get(DEFAULT_SCENE_INDEX).getSceneId();
            }
        }

        // Shows currentSceneIndex, which keeps its value from earlier calls and starts at the
        // default index.
        viewPager.setCurrentItem(currentSceneIndex);

        // When a special sticker exists and this is not a default call, selectSceneOfSpecial may
        // move currentSceneIndex to that sticker's scene. For example, with the index at 1 and the
        // special sticker's scene at index 3, the pager jumps to 3. On later calls the index is no
        // longer 1, so the flag is cleared and that jump is skipped.
        SpecialSticker special = stickerRepository.getSpecialSticker();
        if (special != null && !defaultScene) {
            if (currentSceneIndex != DEFAULT_SCENE_INDEX) {
                pendingSceneSwitch = false;
            }
            selectSceneOfSpecial(defaultScene);
            if (pendingSceneSwitch) {
                viewPager.setCurrentItem(currentSceneIndex);
            }
        }
        // The empty state is reported only for non-default calls or when scenes are hidden.
        if (!defaultScene || hideScenes) {
            updateEmptyStatus();
        }
    }

    public void onSceneRemoved(Scene removedScene) {
        SpecialSticker special = stickerRepository.getSpecialSticker();

        // Drops the special sticker when the scene it belongs to is removed.
        if (removedScene != null && special != null && removedScene.getSceneId() == special.getMainId()) {
            clearSpecialSticker();
        }
    }

    public void onSceneChanged(Scene nextScene) {
        // Moves to the scene of a not-yet-enabled special sticker, shows that page, then applies
        // the sticker and refreshes. Passing false to both calls drops a special sticker whose
        // scene or sticker cannot be found.
        selectSceneOfSpecial(false);
        viewPager.setCurrentItem(currentSceneIndex);
        applySpecialSticker(false);
        refreshStickerView();
    }

    public void setStickersForScene(List<Sticker> stickers, Scene scene, boolean withSpecialSticker) {
        if (scene == null) {
            return;
        }
        int sceneId = scene.getSceneId();
        // Stored by reference under the scene id. stickers must not be null, since the loop below
        // calls size() on it.
        stickersByScene.put(sceneId, stickers);
        for (int i = 0; i < stickers.size(); i++) {
            Sticker sticker = stickers.get(i);
            // An A/B-test sticker adjusts itself from the value stored under its key. A null or
            // empty value leaves it unchanged.
            if (sticker.isABTest()) {
                AbTestManager abTestManager = AbTestManager.getInstance();
                String result = abTestManager.getValue(sticker.getAbKey());
                if (result != null && !TextUtils.isEmpty(result)) {
                    sticker.checkAbTest(result);
                }
            }
            // Each sticker is cached by id. Stickers needing unlock join lockedKeys unless they
            // are owned or bundled, and stickers not needing unlock are removed from it. Owned or
            // bundled stickers that need unlock keep whatever membership they already had.
            stickerRepository.putSticker(sticker.getResId(), sticker);
            // 需解锁的贴纸加入解锁列表, 已拥有和内置的贴纸除外
            if (sticker.isNeedLockSticker() && !stickerRepository.ownedStickers.contains(sticker) && !isBundledSticker(sticker.getResId())) {
                stickerRepository.addLockedKey(String.valueOf(sticker.getResId()));
            } else if (!sticker.isNeedLockSticker()) {
                stickerRepository.removeLockedKey(String.valueOf(sticker.getResId()));
            }

            // A bgm type of 1 adds the id to the bgm keys, and nothing here removes it again.
            if (sticker.getBgmType() == 1) {
                stickerRepository.addBgmKey(String.valueOf(sticker.getResId()));
            }
        }

        // Second pass: a sticker already in state "2" that is neither owned nor bundled gets its
        // local path set to storagePath/<id> and is saved through the repository.
        for (int i = 0; i < stickers.size(); i++) {
            Sticker newSticker = stickers.get(i);
            boolean isOwnedSticker = stickerRepository.ownedStickers.contains(stickers.get(i));
            String status = stickerRepository.getStickerState(newSticker.getResId());
            if (!isOwnedSticker && status != null && status.equals("2") && !isBundledSticker(newSticker.getResId())) {
                AppConfig.ensureStoragePath();
                String resLocal = AppConfig.storagePath + File.separator + newSticker.getResId();
                newSticker.setResLocal(resLocal);
                stickerRepository.saveSticker(newSticker);
            }
        }
        // When a special sticker was applied, handleSelectedSticker has already refreshed the
        // view. Otherwise only this scene's page is refreshed.
        if (!applySpecialSticker(withSpecialSticker)) {
            selectSceneInPager(sceneId);
        }
    }

    public void updateCheckBoxForSticker(Sticker sticker) {
        if (sticker != null) {
            updateCheckBox("" + sticker.getResId());
        }
    }

    public int getWaitDownloadTaskCount() {
        return waitDownloadList.size();
    }

    /**
     * Closes the manage view, empties the selected list and re-applies currentStickerId. The id is
     * looked up first among owned stickers, then among bundled ids in the local stickers. A hit is
     * applied from storage or from its bundle path. Otherwise the empty sticker is applied and
     * currentStickerId becomes -1.
     */
    public void resetStickerSelection() {
        if (menuListener != null) {
            menuListener.onManageViewToggled(true);
        }
        stickerRepository.selectedStickers.clear();
        downloadManagerView.setVisibility(View.GONE);
        List<Sticker> ownedStickers = new ArrayList<>(stickerRepository.ownedStickers);
        boolean selected = false;
        Sticker sticker = null;
        for (int i = 0; i < ownedStickers.size(); i++) {
            if (stickerRepository.currentStickerId == ownedStickers.get(i).getResId()) {
                sticker = ownedStickers.get(i);
                selected = true;
                break;
            }
        }
        if (!selected) {
            // 是否处于BundleID集合
            selected = isBundledSticker(stickerRepository.currentStickerId);
            if (selected) {
                List<Sticker> stickers = stickerRepository.getLocalStickers();
                // The loop has no break, so the last matching local sticker wins. If none matches,
                // sticker stays null while the bundle path is still applied.
                for (Sticker s : stickers) {
                    if (s.getResId() == stickerRepository.currentStickerId) {
                        sticker = s;
                    }
                }

            }
        }

        if (selected) {
            AppConfig.ensureStoragePath();
            // Example: a bundled id 1281 gives the path sticker/1281.bundle, while an owned id 55
            // gives storagePath/55.
            String path = AppConfig.storagePath + "/" + stickerRepository.currentStickerId;
            if (isBundledSticker(stickerRepository.currentStickerId)) {
                path = "sticker/" + stickerRepository.currentStickerId + ".bundle";
            }
            StickerDownloader.getInstance().setSticker(sticker);
            if (menuListener != null) {
                menuListener.applySticker(sticker, path, stickerRepository.currentStickerId, false, false);
            }
            updateCheckBox("" + stickerRepository.currentStickerId);
        } else if (menuListener != null) {
            StickerDownloader.getInstance().setSticker(null);
            menuListener.applySticker(null, "sticker/-1000.bundle", -1000, true, false);
            updateCheckBox("");
            stickerRepository.currentStickerId = -1;
        }
        refreshStickerList();
    }

    public void refreshDownloadedStickers() {
        // context must be an Activity for this cast. Each selected sticker not found among local
        // stickers is set back to state "0". For every selected sticker, the cached copy is reset,
        // its folder deleted and the sticker removed from owned stickers. The repository is then
        // released and the list rebuild is posted to handler.
        ThreadUtils.runOnBackground((Activity) context, () -> {
            List<Sticker> selectedStickers = stickerRepository.selectedStickers;
            List<Sticker> localStickers = stickerRepository.getLocalStickers();

            for (int i = 0; i < selectedStickers.size(); i++) {
                Sticker sticker = selectedStickers.get(i);
                if (localStickers == null || !localStickers.contains(sticker)) {
                    stickerRepository.setStickerState(sticker.getResId(), "0");
                }
                Sticker targetSticker = stickerRepository.getSticker(sticker.getResId());
                if (targetSticker != null) {
                    targetSticker.reset();
                }

                // The folder is deleted for every selected sticker, including ones still listed
                // locally. Only the state reset depends on the check above.
                FileUtil.delete(AppConfig.storagePath + "/" + sticker.getResId());
                stickerRepository.removeOwnedSticker(sticker);
            }
            stickerRepository.release();
            handler.post(() -> refreshStickerList());

        }, handler);
    }

    public void showEmptyImage() {
        emptyImage.setImageResource(R.drawable.empty_press);
    }

    public void setCurrentSticker(Sticker sticker, boolean filterClass) {
        // The strength bar is refreshed for the current scene before the sticker is applied.
        String stickerPath = StickerPathHelper.getStickerPath(context, sticker);
        int resId = sticker.getResId();
        if (scenes != null && scenes.size() > currentSceneIndex && scenes.get(currentSceneIndex) != null) {
            setMakeupSeekBarStatus(scenes.get(currentSceneIndex));
        }
        setSelectStickerView(sticker, stickerPath, resId, filterClass);
        updateCheckBoxForSticker(sticker);
    }

    public void setDownloadTaskList() {
        // Rebuilds downloadingList from scratch. With no waiting stickers, it is left as it was.
        if (waitDownloadList.size() > 0) {
            downloadingList.clear();
            for (int i = 0; i < waitDownloadList.size(); ++i) {
                Sticker downloadingSticker = waitDownloadList.get(i);
                String status = stickerRepository.getStickerState(downloadingSticker.getResId());
                if (status != null && status.equals("1")) {
                    downloadingList.add(downloadingSticker);
                }
            }
        }
    }

    public void setEmptyStick(boolean select) {
        // Clears the selection to -1, redraws the current scene's page and applies the -1000 empty
        // bundle. The select argument is passed through as the host's delete flag.
        int sceneId = stickerRepository.currentSceneId;
        stickerRepository.currentStickerId = -1;
        if (pagerAdapter != null) {
            pagerAdapter.notifySceneChanged(sceneId);
        }
        StickerDownloader.getInstance().setSticker(null);
        if (menuListener != null) {
            menuListener.applySticker(null, "sticker/-1000.bundle", -1000, select, false);
            updateCheckBox("");
        }
    }

    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    /**
     * classFilter reaches the host as the last applySticker argument, and the delete flag is
     * always false here.
     */
    public void setSelectStickerView(Sticker sticker, String path, int resId, boolean classFilter) {
        if (menuListener != null) {
            menuListener.applySticker(sticker, path, resId, false, classFilter);
            updateCheckBoxForSticker(sticker);
        }
    }

    public void setStickerSeekbar(int progress) {
        // Setting the progress fires onProgressChanged, which forwards the value to the host as a
        // strength change.
        stickerSeekBar.setProgress(progress);
        if (scenes != null && scenes.size() > currentSceneIndex && scenes.get(currentSceneIndex) != null) {
            Scene currentSceneModel = scenes.get(currentSceneIndex);
            setMakeupSeekBarStatus(currentSceneModel);
        }
    }

    /**
     * Any waiting sticker still in state "1" is marked "3", then the waiting list is emptied.
     * Stickers that already finished keep their state.
     */
    public void setWaitDownloadTaskListStatus() {
        for (int i = 0; i < waitDownloadList.size(); ++i) {
            Sticker downloadingSticker = waitDownloadList.get(i);
            String status = stickerRepository.getStickerState(downloadingSticker.getResId());
            if (status != null && status.equals("1")) {
                stickerRepository.setStickerState(downloadingSticker.getResId(), "3");
            }
        }
        refreshStickerView();
        waitDownloadList.clear();
    }

    /**
     * Example: for id 123 with a resPackage ending in "123.zip", the suffix is ".zip", fileDir is
     * storagePath/123 and the archive goes to storagePath/123.zip. Returns true even when the
     * package has no dot; that case goes straight to onDownloadFailed without a toast.
     */
    public boolean startStickerDownload(Sticker sticker) {
        long dataDirLeftSpace = BZFileUtil.getDataDirLeftSpace();
        // Below the threshold of 10, a toast is shown, the state is left untouched and false is
        // returned, so callers neither queue nor mark the sticker pending.
        if (dataDirLeftSpace < 10) {
            ToastUtil.show(getContext(), R.string.no_sd_tips);
            return false;
        }
        stickerRepository.setStickerState(sticker.getResId(), "1");
        String resPackage = sticker.getResPackage();
        if (!TextUtils.isEmpty(resPackage) && resPackage.contains(".")) {
            String suffix = resPackage.substring(resPackage.lastIndexOf("."));
            AppConfig.ensureStoragePath();
            String fileDir = AppConfig.storagePath + "/" + sticker.getResId();
            String url = DownloadPaths.getDownloadUrl(context, resPackage);
            // setStickerPath is called twice for the same id, first with the local archive path
            // and then with the download URL.
            stickerRepository.setStickerPath(fileDir + suffix, sticker.getResId());
            stickerRepository.setStickerPath(url, sticker.getResId());
            startDownload(url, fileDir, suffix);
        } else {
            onDownloadFailed(sticker.getResId(), false);
        }
        return true;
    }

    public void showEmptyButton() {
        emptyImage.setImageResource(R.drawable.selector_empty_btn);
    }

    /**
     * Acts only on a special sticker that is not yet enabled. Finding its main id among scenes
     * enables it, points currentSceneIndex at that scene and returns true without moving the
     * pager. If no scene matches and immediateSelect is false, the special sticker is dropped.
     */
    protected boolean selectSceneOfSpecial(boolean immediateSelect) {
        SpecialSticker special = stickerRepository.getSpecialSticker();
        if (special != null && !special.getEnabled()) {
            int main = special.getMainId();
            if (scenes != null && scenes.size() > 0) {
                for (int i = 0; i < scenes.size(); i++) {
                    if (main == scenes.get(i).getSceneId()) {
                        special.setEnabled(true);
                        currentSceneIndex = i;
                        return true;
                    }
                }
            }
            if (!immediateSelect) {
                clearSpecialSticker();
            }
        }
        return false;
    }

    /**
     * Searches the main scene's list for the sub id, and a hit is applied through
     * handleSelectedSticker. If the list exists but has no match and immediateApply is false, the
     * special sticker is dropped. A missing or empty list keeps it for a later setStickersForScene
     * call.
     */
    protected boolean applySpecialSticker(boolean immediateApply) {
        SpecialSticker special = stickerRepository.getSpecialSticker();
        if (special == null) {
            return false;
        }
        int main = special.getMainId();
        int sub = special.getSubId();
        try {
            List<Sticker> stickers = stickersByScene.get(main);
            if (stickers == null || stickers.isEmpty()) {
                return false;
            }

            for (int i = 0; i < stickers.size(); i++) {
                Sticker sticker = stickers.get(i);
                if (sticker != null && sticker.getResId() == sub) {
                    return handleSelectedSticker(sticker, special);
                }
            }

            if (!immediateApply) {
                removeSpecialSticker(special);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void hideSeekBar() {
        stickerSeekBar.setVisibility(GONE);
    }

    private Sticker getAshcanSticker() {
        // Synthetic first list entry with id -4097, stamped with the repository's current time.
        Sticker ashcan = new Sticker(-4097, "", "", 0);
        ashcan.time = stickerRepository.getCurrentTime();
        return ashcan;
    }

    /**
     * Returns a copy of ownedStickers sorted by time, newest first, using a reversed compareTo.
     * Every owned sticker must have a non-null time.
     */
    private List<Sticker> getCompareStickerList() {
        List<Sticker> localList = new ArrayList<>();
        if (stickerRepository.ownedStickers.size() > 0) {
            localList.addAll(stickerRepository.ownedStickers);
            Collections.sort(localList, new Comparator<Sticker>() {
                @Override
                public int compare(Sticker sticker1, Sticker sticker2) {
                    return sticker2.time.compareTo(sticker1.time);
                }
            });
        }
        return localList;
    }

    private void prepareScenes(List<Scene> sceneModels) {
        if (this.hideScenes) {

        }
    }

    /**
     * 设置美妆Makeup seekBar弹出状态
     */
    private void setMakeupSeekBarStatus(Scene scenes) {
        // Scene names are lowercased before comparing, so "Makeup" or "MY" also match. The bar is
        // shown only in these scenes, with a current sticker that is a makeup sticker. The current
        // id must resolve to a sticker in the repository.
        if (TextUtils.equals("makeupfilter", scenes.getSceneName().toLowerCase())
                || TextUtils.equals("my", scenes.getSceneName().toLowerCase())
                || TextUtils.equals("makeup", scenes.getSceneName().toLowerCase())
        ) {
            if (stickerRepository.currentStickerId != -1) {
                Sticker sticker = StickerSelectionManager.getInstance().getSticker(stickerRepository.currentStickerId);
                if (sticker.isMakeupSticker()) {
                    stickerSeekBar.setVisibility(VISIBLE);
                } else {
                    stickerSeekBar.setVisibility(GONE);
                }
            } else {
                stickerSeekBar.setVisibility(GONE);
            }
        } else {
            stickerSeekBar.setVisibility(GONE);
        }
    }

    /**
     * Records state "3". The network toast appears only when showError is true, and then only once
     * until the constructor re-arms showNetworkError.
     */
    private void onDownloadFailed(Integer stickerId, boolean showError) {
        updateStickerState(stickerId, "3");
        if (stickerRepository.showNetworkError && showError) {
            stickerRepository.showNetworkError = false;
            ToastUtil.show(getContext(), R.string.common_network_error);
        }
    }

    private void onDownloadSuccess(Integer stickerId) {
        LogUtil.debug("StickerMenu", "download success:" + stickerId);
        updateStickerState(stickerId, "2");
    }

    private void startDownload(String fileUrl, final String fileDir, final String suffix) {
        LogUtil.debug("StickerMenu", "download url:" + fileUrl);
        LogUtil.debug("StickerMenu", "download fileDir:" + fileDir);
        LogUtil.debug("StickerMenu", "download suffix:" + suffix);
        StickerDownloader.getInstance().download(fileUrl, fileDir, suffix, new DownloadCallback() {

            @Override
            public void onSuccess(String url) {
                // Work is handed to DensityUtil.run. The target folder is emptied before
                // registerSticker is called with flag 1, and the downloaded archive is deleted
                // only after success.
                DensityUtil.run(() -> {
                    // 功能：完成特效的下载，则需要先清空目标文件夹，再序列化为Sticker
                    StickerFileUtil.clearDir(fileDir);
                    Integer resId = stickerRepository.registerSticker(getContext(), url, 1);
                    // -1 here means the archive could not be unpacked: reported as code 100.
                    if (resId == -1) {
                        // Routing through onFail sends an unpack failure down the cleanup path for
                        // code 100.
                        onFail(url, 100, "unzip failed");
                        return;
                    }
                    onDownloadSuccess(resId);
                    FileUtil.delete(fileDir + suffix);
                });
            }

            @Override
            public void onFail(String url, int errorCode, String msg) {
                DensityUtil.run(() -> {
                    // registerSticker with flag 0 supplies the id used for cleanup and state
                    // updates. Code 100 removes the archive and folder. Code 101 counts as success
                    // if the files are already unpacked, and otherwise removes them. Code 301 adds
                    // a request toast. Every path except the 101 success ends in onDownloadFailed
                    // with the network toast allowed.
                    Integer resId = stickerRepository.registerSticker(getContext(), url, 0);
                    if (errorCode == 100) {
                        FileUtil.delete(AppConfig.storagePath + "/" + resId + suffix);
                        FileUtil.delete(AppConfig.storagePath + "/" + resId);
                        LogUtil.debug("StickerMenu", "unzip file=" + errorCode + ",unzip fail:" + msg + ",ID:" + resId);
                    } else {
                        LogUtil.debug("StickerMenu", "download fail:" + msg + " errorCode:" + errorCode + " resId=" + resId);
                    }

                    if (errorCode == 101) {
                        // 已解压过则视为下载成功
                        if (StickerFileUtil.isUnzipped(resId)) {
                            onDownloadSuccess(resId);
                            return;
                        } else {
                            FileUtil.delete(AppConfig.storagePath + "/" + resId + suffix);
                            FileUtil.delete(AppConfig.storagePath + "/" + resId);
                        }
                    } else if (errorCode == 301) {
                        ToastUtil.show(context, R.string.download_request);
                    }
                    onDownloadFailed(resId, true);
                });
            }
        });
    }

    /**
     * Host callbacks. applySticker's isDeleteSticker is true only when clearing to the empty
     * sticker, from resetStickerSelection or from setEmptyStick(true).
     */
    public interface MenuListener {
        void onStickerDownloaded();

        void onManageViewToggled(boolean saveSticker);

        void applySticker(Sticker sticker, String stickerPath, int id, boolean isDeleteSticker, boolean fromCarousel);

        void onStickerAction(int mode, int id);

        void onStickerStrengthChanged(int progress);

        void onScenesLoaded(boolean isEmpty);

        void setBgmVolume(float volume);

        void onSceneSelected(Scene scenes, boolean isEmpty);
    }

}
