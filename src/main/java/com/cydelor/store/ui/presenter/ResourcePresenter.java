/*
 * Builds the preview screen in code and moves a package from locked to downloaded. isLocked
 * decides both the button text and what a tap does. An unlocked package is downloaded and then
 * handed to the activity if it implements ShopCallback. A subscription-locked package opens the
 * subscription screen, and a video package offers an ad dialog whose reward records the unlock and
 * posts a ClearLockEvent. The host must forward onActivityResult, onResume and onDestroy, so the
 * button text follows subscription changes and the ad controller is released.
 */
package com.cydelor.store.ui.presenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.common.ads.reward.AdController;
import com.cydelor.common.download.ShopDownloadListener;
import com.cydelor.common.ui.AdDialog;
import com.cydelor.store.R;
import com.cydelor.store.callback.ShopCallback;
import com.cydelor.store.extension.model.DownloadPaths;
import com.cydelor.store.extension.model.ResourceDownloader;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;
import com.cydelor.store.ui.event.ClearLockEvent;
import com.cydelor.store.util.ResourceUnlockUtil;
import com.cydelor.subscribe.SubscribeActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * The preview of a shop package: its picture, title and description, and a button that
 * downloads it and hands it to the screen. A VIP package (shop type 1) needs a subscription; a
 * video package (type 2) is unlocked by a reward ad, once.
 */
public class ResourcePresenter {
    /**
     * The activity receives this result and must pass it to onActivityResult.
     */
    public static final int REQUEST_SUBSCRIBE = 4102;

    protected final Activity activity;
    protected final ShopResourcePackageV2 resourcePackage;
    private final LinearLayout root;
    private final Button useButton;
    private final ProgressBar progress;

    public ResourcePresenter(Activity activity, ShopResourcePackageV2 resourcePackage) {
        this.activity = activity;
        this.resourcePackage = resourcePackage;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.WHITE);
        ImageView image = new ImageView(activity);
        image.setId(R.id.preview_image);
        // The image is square and as wide as the screen in pixels.
        int size = activity.getResources().getDisplayMetrics().widthPixels;
        root.addView(image, new LinearLayout.LayoutParams(size, size));
        // The detail image is used when it is set; otherwise the list image is the fallback.
        // Nothing loads if the URL does not resolve.
        String url = DownloadPaths.resolveUrl(activity, resourcePackage.getDetailImgUrl() != null
                ? resourcePackage.getDetailImgUrl() : resourcePackage.getImgurl());
        if (url != null) {
            Glide.with(activity).load(url).into(image);
        }
        TextView title = new TextView(activity);
        title.setId(R.id.preview_title);
        title.setTextSize(20);
        title.setTextColor(Color.BLACK);
        title.setText(resourcePackage.getTitle());
        root.addView(title);
        TextView description = new TextView(activity);
        description.setText(resourcePackage.getDescription());
        root.addView(description);
        // Hidden until a download starts. The horizontal style lets setProgress show a fill level.
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setVisibility(View.GONE);
        root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        useButton = new Button(activity);
        useButton.setId(R.id.preview_use);
        useButton.setText(isLocked() ? R.string.store_unlock : R.string.store_use);
        useButton.setOnClickListener(v -> onUseClick());
        root.addView(useButton);
    }

    public View getView() {
        return root;
    }

    /** Whether the package may not be used yet by this user. */
    public boolean isLocked() {
        // Order matters: a VIP user is never locked, whatever the package's own flags.
        if (AppConfig.getInstance().isVip()) {
            return false;
        }
        if (resourcePackage.isResourceLocked()) {
            return true;
        }
        // A video package stays locked until AppConfig holds true under the key that
        // ResourceUnlockUtil.getFreeKey gives for its info.
        return resourcePackage.isResourceVideo() && !AppConfig.getInstance().getBoolean(
                ResourceUnlockUtil.getFreeKey(resourcePackage.getResourceInfo()));
    }

    protected void onUseClick() {
        // The lock is checked again at tap time. A locked package that is not subscription-locked
        // can only be a video package, so it gets the ad dialog.
        if (!isLocked()) {
            download();
        } else if (resourcePackage.isResourceLocked()) {
            openSubscribe();
        } else {
            showUnlockDialog();
        }
    }

    private void openSubscribe() {
        Intent intent = new Intent(activity, SubscribeActivity.class);
        intent.putExtra("subscribe_from", "subscribe_from_store");
        // The result comes back through the activity to onActivityResult, which updates the
        // button.
        activity.startActivityForResult(intent, REQUEST_SUBSCRIBE);
    }

    private void showUnlockDialog() {
        final AdDialog dialog = new AdDialog(activity);
        dialog.setCallback(new AdDialog.AdDialogCallback() {
            @Override
            public void onWatchAd() {
                dialog.dismiss();
                // AdController is a shared singleton bound to this activity here and released in
                // onDestroy.
                AdController.getInstance().attach(activity);
                AdController.getInstance().setListener(new AdController.AdListener2() {
                    @Override
                    public void onRewarded() {
                        // On reward, the ad is consumed, other screens are told through the event
                        // bus, the unlock is recorded and the label changes. The download still
                        // waits for the user's next tap.
                        AdController.getInstance().consumeReward();
                        EventBus.getDefault().post(new ClearLockEvent(resourcePackage));
                        ResourceUnlockUtil.markUnlocked(resourcePackage.getResourceInfo());
                        useButton.setText(R.string.store_use);
                    }
                });
                AdController.getInstance().showRewardAd(activity, null, 0);
            }

            @Override
            public void onSubscribe() {
                dialog.dismiss();
                openSubscribe();
            }
        });
        dialog.show();
    }

    /** Downloads the package, then hands it to the screen. */
    protected void download() {
        // The button is disabled so repeated taps cannot start parallel downloads. Only the
        // failure path enables it again.
        useButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        new ResourceDownloader(activity).download(resourcePackage, false, new ShopDownloadListener() {
            @Override
            public void onProgress(int value) {
                // Each download callback switches to the UI thread with runOnUiThread before
                // touching views.
                activity.runOnUiThread(() -> progress.setProgress(value));
            }

            @Override
            public void onSuccess(String localPath) {
                activity.runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    // Only a ShopCallback activity receives the package. Otherwise the download
                    // ends with the progress hidden and the button still disabled.
                    if (activity instanceof ShopCallback) {
                        ((ShopCallback) activity).onPackageSelected(resourcePackage);
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                activity.runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    useButton.setEnabled(true);
                    android.widget.Toast.makeText(activity, R.string.common_network_error,
                            android.widget.Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the subscription request is handled. If the package is still locked afterwards, the
        // label stays Unlock.
        if (requestCode == REQUEST_SUBSCRIBE && !isLocked()) {
            useButton.setText(R.string.store_use);
        }
    }

    public void onResume() {
        // Checked again on every resume, so a lock change made while this screen was in the
        // background shows up here.
        useButton.setText(isLocked() ? R.string.store_unlock : R.string.store_use);
    }

    public void onDestroy() {
        // Releases the shared ad controller that showUnlockDialog attached to this activity.
        AdController.getInstance().release();
    }
}
