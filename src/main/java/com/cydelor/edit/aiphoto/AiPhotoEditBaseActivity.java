package com.cydelor.edit.aiphoto;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.base.BaseEditActivity;
import com.cydelor.base.album.AlbumReplaceDataParcelable;
import com.cydelor.base.AppConfigCache;
import com.cydelor.base.manager.PageBackManager;
import com.cydelor.store.extension.model.TemplateItem;

import java.util.ArrayList;

import ads.AdListener2;
import ads.AdManager;
import launcher.PickerLauncher;

/**
 * Base of the AI photo edit screens (crop, expand): the template and the photo it is made with
 * (kept across a restart), the top bar (back, replace photo from the gallery), the notch spacer,
 * the ad that runs before a generation, and the ratio list spacing. Subclasses give their views
 * and hear the replaced photo through {@link #onImagePicked} / {@link #onPhotoPicked}.
 */
public abstract class AiPhotoEditBaseActivity extends BaseEditActivity {
    /** The request of the gallery pick that replaces the photo. */
    public static final int REQUEST_REPLACE = 1001;
    /** The interstitial scene shown before a generation (AI photo crop and expand). */
    public static final String AD_SCENE = "37";
    private static final String KEY_PHOTO_PATH = "___PHOTO_PATH___";

    private String photoPath;
    private TemplateItem templateItem;
    private boolean destroyed;

    public String getLogTag() {
        return getClass().getSimpleName();
    }

    @Nullable
    public View getBackButton() {
        return null;
    }

    @Nullable
    public View getReplaceButton() {
        return null;
    }

    @Nullable
    public ViewGroup getAdContainer() {
        return null;
    }

    @Nullable
    public ViewGroup getCropContainer() {
        return null;
    }

    @Nullable
    public View getNotchView() {
        return getTopNotchView();
    }

    @Nullable
    public View getTopNotchView() {
        return null;
    }

    /** True once the subclass has its views. */
    public boolean isBindingReady() {
        return isViewInitialized();
    }

    public boolean isViewInitialized() {
        return true;
    }

    @Nullable
    public TemplateItem getTemplateItem() {
        return templateItem;
    }

    @Nullable
    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(@Nullable String path) {
        photoPath = path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        templateItem = getIntent().getParcelableExtra("key_mv_entry_info");
        if (savedInstanceState != null && savedInstanceState.getString(KEY_PHOTO_PATH) != null) {
            photoPath = savedInstanceState.getString(KEY_PHOTO_PATH);
        } else {
            ArrayList<String> paths = getIntent().getStringArrayListExtra("intent_photo_path");
            if (paths != null && !paths.isEmpty()) {
                photoPath = paths.get(0);
            }
        }
        if (templateItem == null || photoPath == null) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoPath != null) {
            outState.putString(KEY_PHOTO_PATH, photoPath);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isBindingReady() && getAdContainer() != null && AppConfigCache.Companion.isVip(false)) {
            getAdContainer().setVisibility(View.GONE);
        }
    }

    /** Leaves this screen's name for the template preview that the user may come back to. */
    @Override
    protected void onPause() {
        PageBackManager.setBackFrom(getClass().getSimpleName());
        super.onPause();
    }

    /** Back closes the screen, replace opens the gallery, the notch spacer takes the bar height. */
    public void initViews() {
        View back = getBackButton();
        if (back != null) {
            back.setOnClickListener(v -> onBackPressed());
        }
        View replace = getReplaceButton();
        if (replace != null) {
            replace.setOnClickListener(v -> onReplaceClick());
        }
        View notch = getNotchView();
        if (notch != null) {
            ViewGroup.LayoutParams params = notch.getLayoutParams();
            params.height = getStatusBarHeightNotch();
            notch.setLayoutParams(params);
        }
    }

    /** Sets up the subclass's pages; the base has none. */
    public void setupViewPager() {
    }

    /** Opens the gallery to pick another photo. */
    public void onReplaceClick() {
        PickerLauncher.pickImage(PickerLauncher.getLauncher(), this, REQUEST_REPLACE);
    }

    /** Runs the last step again after a failure (the subclasses that retry override these). */
    public void onRetryCrop() {
    }

    public void onRefreshExpand() {
    }

    /** The photo picked to replace the current one. */
    public void onImagePicked(@NonNull String path) {
    }

    public void onPhotoPicked(@NonNull String path) {
    }

    /** Called after the photo was replaced and the subclass took it. */
    public void onPhotoReplaced() {
    }

    /** The subclass took the replacing photo [path]: it becomes the screen's photo. */
    public void onPhotoReplaced(@NonNull String path) {
        photoPath = path;
        onPhotoReplaced();
    }

    /** Wires the top bar and notch (see {@link #initViews}) and forgets pending work on destroy. */
    public void initData() {
        initViews();
        setupLifecycleStateListener();
    }

    /** Called as a generation starts. */
    public void onStartGenerate() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_REPLACE || resultCode != RESULT_OK || data == null) {
            return;
        }
        AlbumReplaceDataParcelable replaced = data.getParcelableExtra("key_gallery_rp_data");
        if (replaced != null && replaced.getPath() != null) {
            onImagePicked(replaced.getPath());
            onPhotoPicked(replaced.getPath());
        }
    }

    /** Forgets pending work when the screen is destroyed. */
    public void setupLifecycleStateListener() {
        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                destroyed = true;
            }
        });
    }

    /** Shows the generation ad when one is ready, and runs [task] once it closes (or at once). */
    public void runAfterAd(@NonNull Runnable task) {
        if (!AdManager.isReady(AD_SCENE)) {
            task.run();
            return;
        }
        AdManager.showAd(AD_SCENE, new AdListener2() {
            private boolean done;

            private void go() {
                if (!done && !destroyed) {
                    done = true;
                    task.run();
                }
            }

            @Override
            public void onAdClosed() {
                go();
            }

            @Override
            public void onAdFailed() {
                go();
            }
        });
    }

    /** Called just before the next screen opens: the ad slot is emptied. */
    public void beforeJump() {
        ViewGroup ad = getAdContainer();
        if (ad != null) {
            ad.removeAllViews();
        }
    }

    /**
     * Spacing of a horizontal list of [count] items: the items share the list's width evenly,
     * with half the gap at both ends.
     */
    @NonNull
    public RecyclerView.ItemDecoration createItemDecoration(@NonNull RecyclerView list, int count) {
        return new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                    @NonNull RecyclerView.State state) {
                int itemWidth = view.getLayoutParams() != null ? view.getLayoutParams().width : 0;
                if (count <= 0 || itemWidth <= 0 || parent.getWidth() <= 0) {
                    return;
                }
                int gap = Math.max(0, (parent.getWidth() - itemWidth * count) / count);
                outRect.left = gap / 2;
                outRect.right = gap / 2;
            }
        };
    }
}
