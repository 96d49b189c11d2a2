/*
 * Hosts the shop page built by ShopPresenter and turns the user's package choice into either an
 * unlock update or a result for the calling activity. Selections arrive directly through
 * onPackageSelected or from a detail screen through onActivityResult, and both go through
 * handleSelectedPackage. Between onCreate and onDestroy the activity is registered on the default
 * EventBus for ClearLockEvent, marking packages unlocked and reporting statistics.
 */
package com.cydelor.store;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.melnetor.selfie.route.Activity;
import com.cydelor.advanceditor.editbase.util.DescriptionParser;
import com.cydelor.advanceditor.editbase.filter.FilterLoader;
import com.cydelor.advanceditor.editbase.filter.FilterManager;
import com.cydelor.common.ads.interstitial.ActionGate;
import analytics.Analytics;
import com.cydelor.common.resource.ResourceDownloadEvent;
import com.cydelor.advanceditor.editbase.base.ResourceStatistics;
import com.cydelor.common.photoeditor.BaseActivity;
import com.cydelor.common.util.ThreadUtils;
import com.cydelor.common.util.WindowCompatUtil;
import com.cydelor.mediabridgelib.bean.Filter;
import com.cydelor.render.filter.engine.FilterEngine;
import com.cydelor.store.callback.ShopCallback;
import com.cydelor.store.extension.model.ResourcePathUtil;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;
import com.cydelor.store.ui.event.ClearLockEvent;
import com.cydelor.store.ui.presenter.ShopPresenter;
import com.cydelor.store.util.ResourceUnlockUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The shop activity, shows the shop page.
 */
@Activity(path="shop")
public class ShopActivity extends BaseActivity implements ShopCallback,
        com.cydelor.common.callback.ActivityCallback {
    /**
     * Created in onCreate and released in onDestroy; the back handler and the selection logic both
     * query its purchase mode.
     */
    private ShopPresenter shopPresenter;
    /**
     * Launches the hard-coded external package only when ThreadUtils reports it installed and the
     * package manager returns a launch intent; otherwise nothing happens. FLAG_ACTIVITY_NEW_TASK
     * starts it in its own task.
     */
    private void openUnfoldApp() {
        if (ThreadUtils.isInstalled(this, "instagramstory.maker.unfold")) {
            Intent intent = getPackageManager().getLaunchIntentForPackage("instagramstory.maker.unfold");
            if (intent != null) {
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onUnfoldRequested() {
        openUnfoldApp();
    }
    @Override
    public boolean isImmersiveEnabled() {
        return false;
    }

    /**
     * The from value becomes activity_from: store for direct picks, content for picks returned
     * from the detail screen. Both branches finish the activity; a null package returns without
     * finishing.
     */
    public void handleSelectedPackage(ShopResourcePackageV2 selectedPackage, String from) {
        if (selectedPackage == null) {
            return;
        }

        // In purchase mode no result is set: the package's ResourceDownloadEvent is set to state
        // 2, renamed and posted on the EventBus, and ShopSettings is flagged to refresh.
        if (shopPresenter.isPurchaseMode()) {
            ResourceDownloadEvent updateEvent = selectedPackage.getResourceInfo();
            updateEvent.setState(2);
            // Category 9 takes its name from parsing the description; every other category uses
            // the event name.
            updateEvent.setName(selectedPackage.getCategory() == 9 ?
                    new DescriptionParser(selectedPackage.getDescription()).parse() :  selectedPackage.getEventname());
            ShopSettings.setNeedRefresh(true);
            EventBus.getDefault().post(updateEvent);
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("packageCategoryId", selectedPackage.getCategory());
            returnIntent.putExtra("activity_from", from);
            switch (selectedPackage.getCategory()) {
                case 4:
                    Filter filter = null;
                    String path;
                    if (ResourcePathUtil.isDownloaded(this, selectedPackage)) {
                        // Locally cached resource, let's try loading
                        path = ResourcePathUtil.getLocalPath(selectedPackage);
                    } else {
                        // Otherwise, let's load from the online resource directly
                        path = ResourcePathUtil.getOnlinePath(selectedPackage);
                    }
                    // Here the loader comes from FilterManager.createLoader and may be null, in
                    // which case the filter engine is not touched.
                    FilterLoader filterLoader = FilterManager.createLoader(path);
                    if (filterLoader != null) {
                        if (filterLoader.getFilters() != null) {
                            filter = (Filter) filterLoader.getFilters().get(0);
                        }

                        FilterEngine filterEngine = FilterEngine.getInstance(getApplicationContext());
                        if (filter != null) {
                            filterEngine.setFilter(FilterManager.toFilterData(filter));
                        }
                    }
                    break;
                case 16:
                    returnIntent.putExtra("makeup_resfolder_name", selectedPackage.getEventname());
                    break;
                case 7:
                    returnIntent.putExtra("go_to_sticker", true);
                    returnIntent.putExtra("sticker_type", selectedPackage.getEventname());
                    break;
                // Category 0 returns a feature id instead of a resource name.
                case 0:
                    returnIntent.putExtra("feature_id", selectedPackage.getFeatureId());
                    break;
                default:
                    break;
            }

            setResult(RESULT_OK, returnIntent);
        }
        finish();
    }

    @Override
    protected boolean isLtrForced() {
        return false;
    }

    @Override
    public void onPackageSelected(ShopResourcePackageV2 selectedPackage) {
        handleSelectedPackage(selectedPackage, "store");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("requestCode", "shop：" + requestCode + "#" + resultCode);
        // Only request code 4097 is handled here, reading the extras
        // PreviewActivity.onPackageSelected writes. Any exception while reading them is swallowed,
        // leaving the activity open.
        switch (requestCode) {
            case 4097:
                try {
                    if (resultCode == RESULT_OK && data != null) {
                        boolean useShopResource = data.getBooleanExtra("key_use_shop_resource_ornot", false);
                        if (useShopResource) {
                            ShopResourcePackageV2 selectedPackage = (ShopResourcePackageV2) data.getSerializableExtra("key_use_shop_resource_package");
                            handleSelectedPackage(selectedPackage, "content");
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Outside purchase mode, finishing waits for ActionGate to run the Runnable; in purchase
        // mode it finishes at once. The click is logged either way.
        if (!shopPresenter.isPurchaseMode()) {
            ActionGate.getInstance().requestAction(this, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2);
        } else {
            finish();
        }
        Analytics.logEvent(getApplicationContext(), "store_back_click");
    }

    /**
     * Delivered by EventBus while registered; null events or events without a package are ignored.
     * Category 4 packages are marked unlocked but not reported.
     */
    @Subscribe
    public void onClearLockAttached(ClearLockEvent event) {
        if (event == null) {
            return;
        }
        final ShopResourcePackageV2 packageV2 = event.getResourcePackage();
        if (packageV2 == null) {
            return;
        }

        ResourceUnlockUtil.markUnlocked(packageV2.getResourceInfo());
        if (packageV2.getCategory() != 4) {
            // Category 9 reports its title; other categories report their event name.
            ResourceStatistics.report(packageV2.getShoptype(), packageV2.getCategory(),
                    packageV2.getCategory() == 9 ? packageV2.getTitle() : packageV2.getEventname());
        }
    }

    private Dialog unlockDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is given this activity both as its context and as its callback.
        shopPresenter = new ShopPresenter(this, getSupportFragmentManager());
        shopPresenter.setCallback(this);
        setContentView(shopPresenter.getView());
        // Must stay paired with the unregister in onDestroy so the bus drops its reference to the
        // finished activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        shopPresenter.release();
        if (unlockDialog != null) {
            if (!unlockDialog.isShowing()) {
                unlockDialog.dismiss();
            }
            unlockDialog = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same API 17 guard as the other shop screens, reapplied on each resume before the resume
        // event is logged.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            View rootView = getWindow().getDecorView();
            WindowCompatUtil.applyWindowCompat();
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        Analytics.logEvent(getApplicationContext(), "store_onresume");
    }
}
