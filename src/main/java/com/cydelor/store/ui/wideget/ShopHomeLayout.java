/*
 * Builds the store home screen: a banner, a horizontal menu row and a two-column staggered
 * template grid, all wired up in initViews, which every constructor runs. The template list is
 * fetched through TemplateRepository when the view is built and again when the failure label is
 * tapped; its callbacks hop back through the handler before touching views. Menu clicks go out
 * through HomeMenuListener. Template clicks first start or confirm the package download, which
 * reports its progress only as EventBus messages, and then pass the item on to the host's
 * ItemClickListener.
 */
package com.cydelor.store.ui.wideget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.airbnb.lottie.LottieAnimationView;
import com.cydelor.common.base.ItemClickListener;
import com.cydelor.common.event.EventMessage;
import com.cydelor.common.photoeditor.PhotoPathHelper;
import com.cydelor.common.util.NetworkUtil;
import com.cydelor.advanceditor.editbase.util.LogUtil;
import com.cydelor.common.utils.ToastUtil;
import com.cydelor.store.R;
import com.cydelor.store.data.TemplateRepository;
import com.cydelor.store.extension.model.DownLoadType;
import com.cydelor.store.extension.model.DownloadListener;
import com.cydelor.store.extension.model.DownloadManager;
import com.cydelor.store.extension.model.DownloadPaths;
import com.cydelor.store.extension.model.TemplateCallback;
import com.cydelor.store.extension.model.TemplateItem;
import com.cydelor.store.extension.model.TemplateListResponse;
import com.cydelor.store.extension.model.info.ShopHomePageBannerV2;
import com.cydelor.store.home.adapter.MenuAdapter;
import com.cydelor.store.home.adapter.TemplateAdapter;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ShopHomeLayout extends ConstraintLayout implements View.OnClickListener, MenuAdapter.MenuClickListener {
    private BannerViewLayout bannerLayout = null;

    private RecyclerView mainMenuRecycler;

    private MenuAdapter mainMenuAdapter;

    private RecyclerView templatesRecycler;

    private TemplateAdapter templatesAdapter;

    private TemplateRepository templateRepository;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds this view; repository callbacks are posted here so the adapter and the loading views
     * are only touched on that thread.
     */
    private final Handler handler = new Handler();

    private LottieAnimationView loadingView;

    private TextView loadFailedView;

    /**
     * 菜单点击监听器
     */
    private HomeMenuListener menuClickListener = null;

    /**
     * 主页菜单监听器
     */
    public interface HomeMenuListener{
        /**
         * 菜单点击
         */
        void onMenuClick(int type);
    }

    /**
     * Each constructor runs initViews exactly once, so inflation, adapter setup and the first
     * template request all happen during construction.
     */
    public ShopHomeLayout(Context context) {
        super(context);
        initViews();
    }

    public ShopHomeLayout(Context context, AttributeSet attrs) {
        // Passes 0 as the style attribute, so only the attributes from XML and the theme defaults
        // apply.
        this(context, attrs, 0);
    }

    public ShopHomeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @Override
    public void onClick(View v) {

    }

    // 事件类型: 5 进度, 1 完成, 2 失败
    private boolean downloadTemplate(String resDirPath, TemplateItem mInfo) {
        // Only the existence of the target path is checked, so an existing folder of that name is
        // reported as finished at once and nothing is downloaded; otherwise the 7z package is
        // fetched by item id into resDirPath.
        if (!isResourceDownloaded(resDirPath)) {
            DownloadManager.getInstance().download(String.valueOf(mInfo.getId()), DownloadPaths.resolveUrl(getContext(), mInfo.getPackageUrl()), resDirPath, (int) mInfo.getPackageSize(), DownLoadType._7Z, new DownloadListener() {
                @Override
                public void onStart() {
                    // Start is reported as a progress event with value 0, so listeners see one
                    // event type from 0 up to 100.
                    EventBus.getDefault().post(new EventMessage<>(0, String.valueOf(5)));
                }

                @Override
                public void onFailure(String error) {
                    EventBus.getDefault().post(new EventMessage<>(error, String.valueOf(2)));
                }

                @Override
                public void onFinish(String resDirPath) {
                    EventBus.getDefault().post(new EventMessage<>(resDirPath, String.valueOf(1)));
                }

                @Override
                public void onProgress(int progress) {
                    // Values outside 0..100 are dropped, so subscribers never get a progress event
                    // outside that range.
                    if (progress >= 0 && progress <= 100) {
                        EventBus.getDefault().post(new EventMessage<>(progress, String.valueOf(5)));
                    }
                }
            });
        } else {
            EventBus.getDefault().post(new EventMessage<>("", String.valueOf(1)));
        }

        return false;
    }

    private void initViews() {
        Context cxt = getContext();
        // Inflating with attachToRoot true makes the layout's children part of this view, which is
        // what lets the findViewById calls below find them.
        LayoutInflater.from(cxt).inflate(R.layout.layout_shop_home_layout, this, true);
        bannerLayout = findViewById(R.id.bannerviewLayout);

        mainMenuRecycler = findViewById(R.id.main_menu_recycleview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(cxt);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mainMenuRecycler.setLayoutManager(linearLayoutManager);
        mainMenuAdapter = new MenuAdapter(getContext());
        mainMenuAdapter.setMenuClickListener(this);
        // The menu adapter supplies its own spacing decoration, so item gaps are set there and not
        // here.
        mainMenuRecycler.addItemDecoration(mainMenuAdapter.getItemDecoration());
        mainMenuRecycler.setAdapter(mainMenuAdapter);
        loadingView = findViewById(R.id.templates_loading);
        loadFailedView = findViewById(R.id.templates_loading_failed);
        // Retry needs a network connection; without one it only shows a toast and the failure
        // label stays on screen.
        loadFailedView.setOnClickListener(view -> {
            if (!NetworkUtil.isNetworkAvailable(getContext())) {
                ToastUtil.show(getContext(), R.string.common_network_error);
                return;
            }
            loadTemplates();
        });
        templatesRecycler = findViewById(R.id.templates_recyclerview);
        templatesRecycler.setHasFixedSize(true);
        // Two vertical spans; the decoration below relies on span indexes 0 and 1 to tell the left
        // column from the right.
        FixStaggeredLayoutManager layoutManager = new FixStaggeredLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        templatesRecycler.setLayoutManager(layoutManager);
        templatesRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
                //第一列
                if (lp.getSpanIndex() == 0) {
                    // Negative offsets let each item reach dp_6 into the space between the
                    // columns: the left column grows to the right and the right column grows to
                    // the left.
                    outRect.right = -getResources().getDimensionPixelOffset(R.dimen.dp_6);
                }

                //第二列
                if (lp.getSpanIndex() == 1) {
                    outRect.left = -getResources().getDimensionPixelOffset(R.dimen.dp_6);
                }
                // Adapter positions 0 and 1 form the first row and get a positive dp_12 top
                // margin; from position 2 on, each item is pulled up by dp_10, e.g. position 2
                // gets top = -dp_10.
                if (parent.getChildAdapterPosition(view) > 1) {
                    outRect.top = -getResources().getDimensionPixelOffset(R.dimen.dp_10);
                } else {
                    outRect.top = getResources().getDimensionPixelOffset(R.dimen.dp_12);
                }

            }
        });
        templatesAdapter = new TemplateAdapter(getContext());
        templatesRecycler.setAdapter(templatesAdapter);

        templateRepository = new TemplateRepository(getContext());
        // The first request starts during construction, before the host has set any click
        // listeners.
        loadTemplates();
    }

    private void loadTemplates() {
        loadFailedView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        // The loading spinner was just shown and is hidden again by whichever callback runs; a
        // success or a failure ends every request shown here.
        templateRepository.requestTemplates(getContext(), "349", new TemplateCallback<TemplateListResponse>() {
            @Override
            public void onSuccess(TemplateListResponse response) {
                // A null response or null data leaves the adapter as it is, but the block below
                // still hides both the spinner and the failure label, so an empty grid is shown
                // with no error.
                if (response != null && null != response.getData()) {
                    handler.post(() -> {
                        LogUtil.log("ShopHomeLayout", "Templates available!");
                        // The adapter's list is replaced by the group list of the response.
                        templatesAdapter.setData(response.getData().getGroupList());
                    });
                }
                handler.post(() -> {
                    loadingView.setVisibility(View.GONE);
                    loadFailedView.setVisibility(View.GONE);
                });
            }

            @Override
            public void onFailure(String error) {
                LogUtil.log("ShopHomeLayout", "Templates failure!");
                handler.post(() -> {
                    loadingView.setVisibility(View.GONE);
                    loadFailedView.setVisibility(View.VISIBLE);
                    // The failure label is shown in every case, but the toast only appears when no
                    // network is available.
                    if (!NetworkUtil.isNetworkAvailable(getContext())) {
                        ToastUtil.show(getContext(), R.string.common_network_error);
                    }
                });
            }
        });
    }

    boolean isResourceDownloaded(String resDirPath) {
        boolean downloaded = false;
        // Returns true only for a non-null path that exists on disk; a null path counts as not
        // downloaded.
        if (resDirPath != null) {
            File file = new File(resDirPath);
            if (file.exists()) {
                Log.d("ShopHomeLayout", "The resource has been downloaded.");
                return true;
            }
        }
        return downloaded;
    }

    public void pauseBanner() {
        if (bannerLayout != null) {
            bannerLayout.pause();
        }
    }

    public void onDestroy() {
        if (bannerLayout != null) {
            bannerLayout.release();
        }
    }

    /**
     * 菜单按钮点击
     * @param type      类型
     */
    @Override
    public void onMenuClick(int type) {
        if (this.menuClickListener != null) {
            menuClickListener.onMenuClick(type);
        }
    }

    public void setBannerInfoList(List<ShopHomePageBannerV2> mShowList){
        if (mShowList != null && bannerLayout != null) {
            bannerLayout.setList(mShowList);
        }
    }

    public void setBannerLayoutOnItemClickListener(ItemClickListener listener) {
        if (bannerLayout != null) {
            bannerLayout.setOnItemClickListener(listener);
        }
        if (templatesAdapter != null) {
            // Template clicks are wired only here, so until this is called, tapping a template
            // does nothing; with a null listener, clicks are also ignored and no download starts.
            templatesAdapter.setOnItemClickListener((v, mInfo) -> {
               if (null != listener) {
                   // The package folder is the template directory joined with the item's file
                   // name; this is also the path passed to isResourceDownloaded.
                   String resDirPath = PhotoPathHelper.getTemplateDir(getContext()) + File.separator + mInfo.getFileName();
                   downloadTemplate(resDirPath, mInfo);
                   // The download has already been started (or its finish event posted) before the
                   // host sees the click, and the grid itself is passed on as the parent view.
                   listener.onItemClick(templatesRecycler, v, mInfo);
               }
            });
        }
    }

    /**
     * 菜单按钮点击监听
     */
    public void setOnBannerLayoutListener(HomeMenuListener listener) {
        // Only one menu listener is kept; a later call replaces the earlier one, and null stops
        // menu clicks from being forwarded.
        this.menuClickListener = listener;
    }
}
