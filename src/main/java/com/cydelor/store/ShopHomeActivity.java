/*
 * Hosts the shop home page built by HomeView and returns a chosen package to the caller. Choices
 * come from the view through onPackageSelected or from a detail screen through onActivityResult,
 * and both end in returnPackageResult. While alive it listens for ClearLockEvent on the default
 * EventBus to mark packages unlocked and report statistics.
 */
package com.cydelor.store;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.cydelor.common.photoeditor.BaseActivity;
import com.cydelor.advanceditor.editbase.base.ResourceStatistics;
import com.cydelor.common.util.WindowCompatUtil;
import com.cydelor.store.callback.ShopCallback;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;
import com.cydelor.store.ui.event.ClearLockEvent;
import com.cydelor.store.ui.presenter.HomeView;
import com.cydelor.store.util.ResourceUnlockUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ShopHomeActivity extends BaseActivity implements ShopCallback {
    private HomeView homePresenter;

    /**
     * Sets RESULT_OK with the package category, plus sticker extras for category 7, then finishes;
     * a null package is ignored and the activity stays open. No filter is applied and no
     * activity_from is set here.
     */
    public void returnPackageResult(ShopResourcePackageV2 selectedPackage) {
        if (selectedPackage == null) {
            return;
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("packageCategoryId", selectedPackage.getCategory());

        if (selectedPackage.getCategory() == 7) {
            returnIntent.putExtra("go_to_sticker", true);
            returnIntent.putExtra("sticker_type",
                    selectedPackage.getEventname());
        }

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected boolean isLtrForced() {
        return false;
    }
    @Override
    public boolean isImmersiveEnabled() {
        return false;
    }

    @Override
    public void onPackageSelected(ShopResourcePackageV2 selectedPackage) {
        returnPackageResult(selectedPackage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("ShopHomeActivity", "shop home, requestCode: " + requestCode
                + ", resultCode: " + resultCode);
        // Request 4097 reads the selection extras and returns that package; 4101 passes a
        // successful result on to this activity's caller and finishes. Exceptions while reading
        // the 4097 extras are swallowed.
        switch (requestCode) {
            case 4097:
                try {
                    if (resultCode == RESULT_OK && data != null) {
                        boolean useShopResource = data.getBooleanExtra("key_use_shop_resource_ornot", false);
                        if (useShopResource) {
                            ShopResourcePackageV2 selectedPackage = (ShopResourcePackageV2) data.getSerializableExtra("key_use_shop_resource_package");
                            returnPackageResult(selectedPackage);
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
                break;

            case 4101:
                if (resultCode == RESULT_OK) {
                    // The incoming data is passed through unchanged, so the caller sees whatever
                    // extras the started activity returned.
                    setResult(RESULT_OK, data);
                    finish();
                }
                super.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Category 4 is marked unlocked without a statistics report; category 9 reports its title and
     * other categories their event name.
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
            ResourceStatistics.report(packageV2.getShoptype(), packageV2.getCategory(),
                    packageV2.getCategory() == 9 ? packageV2.getTitle() : packageV2.getEventname());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        homePresenter = new HomeView(this);
        setContentView(homePresenter.getView());
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the view before unregistering means no ClearLockEvent handled later can reach
        // a released view through this activity; unlock handling does not touch the view anyway.
        homePresenter.release();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            View rootView = getWindow().getDecorView();
            WindowCompatUtil.applyWindowCompat();
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        // Resume is forwarded to the home view after the layout direction is set.
        if (homePresenter != null) {
            homePresenter.onResume();
        }
    }
}
