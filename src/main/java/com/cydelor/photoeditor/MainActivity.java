/*
 * Home screen activity that shows five built-in feature banners in a HomeView and turns banner,
 * template, edit, store, subscription and gift-box actions into launches of the gallery, shop or
 * subscribe screens, most of them run through ActionGate. Results from the shop and related
 * screens come back through onActivityResult and are turned into gallery launches by
 * FeatureLaunchRunnable. A lottie gift-box icon and a delayed gift-box dialog offer a rewarded ad
 * and are hidden whenever the user is VIP. The activity also subscribes on EventBus to resource
 * download events, updates FilterManager and ResourceStatistics, and reposts the parsed
 * ResourceInfo.
 */
package com.cydelor.photoeditor;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.cydelor.advanceditor.editbase.base.ResourceInfo;
import com.cydelor.advanceditor.editbase.base.ResourceStatistics;
import com.cydelor.advanceditor.editbase.filter.FilterLoader;
import com.cydelor.advanceditor.editbase.filter.FilterManager;
import com.cydelor.advanceditor.editbase.resource.shop.path.ResourcePathResolver;
import com.cydelor.advanceditor.editbase.util.ResourceNotifier;
import com.cydelor.common.AppExecutors;
import com.cydelor.common.ads.manager.AdManager;
import com.cydelor.common.ads.interstitial.ActionGate;
import com.cydelor.common.ads.reward.AdController;
import com.cydelor.common.giftbox.GiftBoxDialog;
import com.cydelor.common.resource.ResourceDownloadEvent;
import analytics.Analytics;
import com.cydelor.common.photoeditor.BaseActivity;
import com.cydelor.common.ui.permission.PermissionUtils;
import com.cydelor.common.utils.Logger;
import com.cydelor.common.view.CommonDialog;
import com.cydelor.fxeditor.ResourceInfoParser;
import com.cydelor.mediabridgelib.bean.Filter;
import com.cydelor.photoeditor.gallery.GalleryActivityExtend;
import com.cydelor.store.ShopActivity;
import com.cydelor.store.callback.ShopCallback;
import com.cydelor.store.extension.model.TemplateItem;
import com.cydelor.store.extension.model.info.ShopHomePageBannerV2;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;
import com.cydelor.store.ui.presenter.HomeView;
import com.cydelor.subscribe.SubscribeActivity;
import com.cydelor.subscribe.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import picture.editor.pictureeditor.pics.fx.R;

public class MainActivity extends BaseActivity implements ShopCallback, HomeView.HomeViewCallback, View.OnClickListener, GiftBoxDialog.MenuClickListener, AdController.AdListener2 {
    private HomeView homeView;
    /**
     * Only ever cleared, in onRequestPermissionsResult, once storage is granted and camera is
     * already granted.
     */
    private boolean cameraPermissionPending;
    /**
     * These three arrays are read together by index in createBanners, so they must keep the same
     * order and at least five entries each. A banner's position also selects its edit function in
     * BannerClickRunnable, where index 0 maps to 3, 1 to 2, 2 to 1, 3 to 4 and 4 to 5.
     */
    private static final int[] bannerDrawables = {R.drawable.main_banner_cartoon, R.drawable.main_banner_aging,
            R.drawable.main_banner_hair, R.drawable.main_banner_neon, R.drawable.main_banner_stroke};
    private static final String[] bannerTitles = {"Cartoon", "Make Me OLD", "Hair Color", "Neon Spirals", "Stroke"};
    private static final int[] bannerLayoutIds = {R.layout.banner_item_cartoon_layout, R.layout.banner_item_aging_layout,
            R.layout.banner_item_hair_layout, R.layout.banner_item_neon_layout, R.layout.banner_item_stroke_layout};
    private CommonDialog loadingDialog;
    private ViewStub giftBoxStub;
    private GiftBoxDialog giftBoxDialog;
    /**
     * Makes the delayed gift-box dialog appear at most once for each activity instance, even if
     * scheduleGiftBox is called again.
     */
    private boolean giftBoxShown;
    private LottieAnimationView giftBoxAnimation;
    /**
     * Carries the delayed gift-box runnable and is bound to ActionGate. onDestroy clears it, so
     * nothing posted here runs after teardown.
     */
    private Handler handler2 = new Handler();

    /**
     * Builds the banner list from local resources. The id is the banner's layout id, the image is
     * a drawable, and the URL is left empty.
     */
    private List<ShopHomePageBannerV2> createBanners() {
        List<ShopHomePageBannerV2> banners = new ArrayList<>();
        ShopHomePageBannerV2 banner;
        for (int i = 0; i < 5; i++) {
            banner = new ShopHomePageBannerV2();
            banner.setId(bannerLayoutIds[i]);
            banner.setTitle(bannerTitles[i]);
            banner.setDescription("this is my banner.");
            banner.setBannerUrl("");
            banner.setResource(bannerDrawables[i]);
            banners.add(banner);
        }
        return banners;
    }
    /**
     * VIP users never see the page. Request code 4103 brings control back to onActivityResult,
     * which hides the gift box if the user has become VIP.
     */
    private void startSubscribe(String from) {
        if (editorConfig.isVip()) {
            return;
        }
        Intent intent = new Intent(this, SubscribeActivity.class);
        intent.putExtra("subscribe_from", from);
        startActivityForResult(intent, 4103);
    }
    /**
     * Runs off the main thread and syncs subscription info at most once per 24 hours (86,400,000
     * ms). On the first run no value is stored, so the default equals now, now is stored and no
     * sync happens. If the stored time is T and the page opens at T+25h, the stored time is moved
     * to now and a sync runs. If the clock reads earlier than the stored time, nothing happens.
     */
    private void syncSubscriptionInfo() {
        AppExecutors.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                long oldtime = System.currentTimeMillis();
                long lasttime = editorConfig.getLong("sp_key_homepage_syncsubinfo", oldtime);
                if (oldtime == lasttime) {
                    editorConfig.putLong("sp_key_homepage_syncsubinfo", oldtime);
                }

                if (oldtime > lasttime && oldtime - lasttime > 24 * 60 * 60 * 1000) {
                    editorConfig.putLong("sp_key_homepage_syncsubinfo", oldtime);
                    SubscriptionManager.getInstance().syncInfo(getApplicationContext());
                }
            }
        });
    }
    @Override
    protected boolean isImmersiveEnabled() {
        return false;
    }
    @Override
    protected boolean isLtrForced() {
        return false;
    }
    /**
     * Runs the launch directly on the calling thread, without ActionGate.
     */
    public void launchFeature(int functionType, String resFolderName, int functionId, String fromPage) {
        new FeatureLaunchRunnable(functionType, resFolderName, functionId, fromPage).run();
    }
    @Override
    public void onStoreDataLoaded() {

    }
    @Override
    public void onResourcePackageLoaded(ShopResourcePackageV2 resourcePackage) {

    }
    /**
     * The gate runs the store launch, and the shop's result comes back under request code 71,
     * which onActivityResult turns into a feature launch.
     */
    @Override
    public void onStoreClick() {
        ActionGate.getInstance().perform(this, () -> {
            Analytics.logEvent(getApplicationContext(), "home_store_click");
            Intent intent = new Intent(this, ShopActivity.class);
            intent.putExtra("packageToCategoryId", 0);
            intent.putExtra("frompage", "home");
            startActivityForResult(intent, 71);
        }, 3);
    }
    @Override
    public void onShowGiftAd() {
        // loadingDialog is created in onCreate, so this relies on onCreate having run first.
        AdController.getInstance().showAd(null, loadingDialog, 1);
    }
    /**
     * After 5 seconds the dialog is shown only if it has not been shown yet and the user is not
     * VIP. The dialog object is created once and reused. Posting on handler2 lets onDestroy cancel
     * a pending run.
     */
    @Override
    public void scheduleGiftBox() {
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!giftBoxShown && !editorConfig.isVip()) {
                    giftBoxStub = findViewById(R.id.gift_box_layout);
                    if (giftBoxDialog == null) {
                        giftBoxDialog = new GiftBoxDialog(giftBoxStub, MainActivity.this);
                        giftBoxDialog.setMenuClickListener(MainActivity.this);
                    }
                    giftBoxDialog.show();
                    giftBoxShown = true;
                    Analytics.logEvent(getApplicationContext(), "home_gift_dialog_onresume");
                }
            }
        }, 5000);
    }
    @Override
    public void showGiftBox() {
        if (!editorConfig.isVip()) {
            giftBoxAnimation.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onTemplateClick(View view, int position, TemplateItem templateItem) {
        // Opens the gallery with the chosen cutout template and edit function 4, the same id the
        // neon banner uses.
        ActionGate.getInstance().perform(this, () -> {
            Intent intent = new Intent(this, GalleryActivityExtend.class);
            intent.putExtra("cutout_template", templateItem);
            intent.putExtra("edit_function_id", 4);
            startActivity(intent);
        }, 0);
    }
    /**
     * The dialog exists only after scheduleGiftBox has fired, hence the null check. The icon is
     * hidden in every case.
     */
    @Override
    public void hideGiftBox() {
        if (giftBoxDialog != null) {
            giftBoxDialog.hide();
        }
        giftBoxAnimation.setVisibility(View.GONE);
    }
    @Override
    public void onEditClick() {
        ActionGate.getInstance().perform(this, () -> {
            Analytics.logEventWithParams(getApplicationContext(),"home_feature_click","feature", "edit");
            Analytics.logEvent(getApplicationContext(), "home_edit_click");
            Intent intent = new Intent(this, GalleryActivityExtend.class);
            intent.putExtra("activity_from", "home");
            intent.putExtra("extra_switch_mode", 0);
            startActivity(intent);
        }, 0);
    }
    @Override
    public void onIapClick() {
        startSubscribe("subscribe_from_main_activity");
        Analytics.logEvent(getApplicationContext(), "home_iap_click");
    }
    /**
     * Only the position decides the feature, and the banner object is ignored.
     */
    @Override
    public void onBannerClick(View view, int position, ShopHomePageBannerV2 shopHomePageBanner) {
        ActionGate.getInstance().perform(this, new BannerClickRunnable(position), 0);
    }
    @Override
    public void onGiftBoxClick() {
        AdController.getInstance().showAd(null, loadingDialog, 1);
        Analytics.logEvent(getApplicationContext(), "home_gift_dialog_click");
    }
    /**
     * For request codes 71, 4097 and 4101 with data, the category selects the launch. For category
     * 7 with sticker_type "x", this calls launchFeature(7, "x", …), which opens the gallery with
     * extra_switch_mode 2. A missing category reads as -1, which reaches the default branch, so
     * the gallery opens with only activity_from set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 71 || requestCode == 4097 || requestCode == 4101) && data != null) {
            String resFolderName = null;
            int functionType = data.getIntExtra("packageCategoryId", -1);
            if (functionType == 7) {
                resFolderName = data.getStringExtra("sticker_type");
            } else if (functionType == 16) {
                resFolderName = data.getStringExtra("makeup_resfolder_name");
            }
            String from = data.getStringExtra("activity_from");
            launchFeature(functionType, resFolderName, data.getIntExtra("feature_id", 0), from);
        } else if (requestCode == 4103){
            if (editorConfig.isVip()) {
                giftBoxAnimation.setVisibility(View.GONE);
                if (giftBoxDialog != null) {
                    giftBoxDialog.dismiss();
                }
            }
        } else if (requestCode == 4098) {
            ActionGate.getInstance().perform(this, null, 2);
        }
    }
    @Override
    public void onClick(View v) {
        // Clicks on the icon start the ad only while the icon is visible.
        if (v.getId() == R.id.gif_box_animation_view && giftBoxAnimation.getVisibility() == View.VISIBLE) {
            AdController.getInstance().showAd(null, loadingDialog, 1);
            Analytics.logEvent(getApplicationContext(), "home_gift_icon_click");
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A VM policy built from a fresh builder, with no detections added, replaces any earlier
        // VM policy. The builder is changed only after build().
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        // Needed for onShopResourceDownloadEvent to receive events. onDestroy unregisters it.
        EventBus.getDefault().register(this);
        syncSubscriptionInfo();
        // Non-VIP users are sent to the subscription page on every create.
        startSubscribe("subscribe_from_main_activity_first");
        homeView = new HomeView(this);
        homeView.setCallback(this);
        // Sets the content before the findViewById calls below, which look up views inside the
        // HomeView layout.
        setContentView(homeView.getView());
        // A loading dialog that cannot be dismissed by the user and is passed to each showAd call.
        loadingDialog = new CommonDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        // Pairs with ActionGate release in onDestroy.
        ActionGate.getInstance().bind(this, handler2);
        AdManager.getInstance(getApplicationContext()).preload();
        homeView.setBanners(createBanners());
        giftBoxAnimation = findViewById(R.id.gif_box_animation_view);
        giftBoxAnimation.loop(true);
        giftBoxAnimation.setImageAssetsFolder("show_giftbox_animation/images/");
        // The callback attaches the loaded composition and starts looping playback. Whether the
        // icon is visible is controlled separately by showGiftBox, hideGiftBox and the VIP checks.
        LottieComposition.Factory.fromAssetFileName(this, "show_giftbox_animation/data.json", new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                giftBoxAnimation.setComposition(composition);
                giftBoxAnimation.playAnimation();
            }
        });
        giftBoxAnimation.setOnClickListener(this);
    }
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        handler2.removeCallbacksAndMessages(null);
        if (homeView != null) {
            homeView.release();
        }
        ActionGate.getInstance().release();
        AdController.getInstance().release();
        AdManager.getInstance(getApplicationContext()).release();
        super.onDestroy();
    }
    /**
     * Maps a gift-box menu id to a banner index: 0 goes to 3 (neon), 1 to 1 (aging), 3 to 4
     * (stroke), and any other id, including 2, to 0 (cartoon). The true flag picks the
     * "home_feature_…" analytics events in BannerClickRunnable.
     */
    @Override
    public void onMenuClick(int menuId) {
        int feature;
        switch(menuId) {
            case 0:
                feature = 3;
                break;
            case 1:
                feature = 1;
                break;
            case 3:
                feature = 4;
                break;
            default:
                feature = 0;
                break;
        }
        ActionGate.getInstance().perform(this, new BannerClickRunnable(feature, true), 0);
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first requested permission and its first result are checked.
        if (permissions == null || permissions.length < 1) {
            return;
        }
        switch (permissions[0]) {
            case "android.permission.WRITE_EXTERNAL_STORAGE":
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (PermissionUtils.isPermissionGranted(this, "android.permission.CAMERA") && cameraPermissionPending) {
                        cameraPermissionPending = false;
                    }
                }
                break;
        }
    }
    @Override
    protected void onResume() {
        // The ad listeners are registered on every resume, before super.onResume.
        AdController.getInstance().registerListener(this);
        AdController.getInstance().registerDisplayListener(this);
        super.onResume();
        if (homeView != null) {
            homeView.onResume();
        }
        // VIP status can change while the activity is paused, so the gift-box UI is checked again
        // here.
        if (editorConfig.isVip()) {
            giftBoxAnimation.setVisibility(View.GONE);
            if (giftBoxDialog != null) {
                giftBoxDialog.dismiss();
            }
        }
        if (homeView != null) {
            homeView.onPostResume();
        }
        Analytics.logEvent(getApplicationContext(), "home_onresume");
    }
    @Subscribe
    public void onShopResourceDownloadEvent(ResourceDownloadEvent event) {
        Logger.log("MainActivity", "onShopResourceDownloadEvent");

        if (event != null) {
            final ResourceInfo info = ResourceInfoParser.parse(event);
            if (event.getAction() == 4) {
                Logger.log("MainActivity", "ACTION_RESOURCE_DELETE");
                if (event.getType() == 4) {
                    String filterPath;
                    if (ResourcePathResolver.isDownloaded(this, info)) {
                        filterPath = ResourcePathResolver.getDownloadedPath(info);
                    } else {
                        filterPath = ResourcePathResolver.getDefaultPath(info);
                    }
                    FilterLoader loader = new FilterLoader(this, filterPath);
                    ArrayList<Filter> filters = loader.load();
                    // If loading returns null, FilterManager is left unchanged.
                    if (filters != null) {
                        FilterManager.getFilters().removeAll(filters);
                        FilterManager.getAllFilters().removeAll(filters);
                        FilterManager.getLoaders().remove(loader);
                        FilterManager.refresh();
                    }
                } else {
                    ResourceNotifier.onResourceDeleted(this, info);
                }
            } else {
                if (event.getAction() == 1) {
                    Logger.log("MainActivity", "ACTION_RESOURCE_NOTIFY");
                    ResourceNotifier.onResourceNotified(this, info);

                    if (event.getType() == 4) {
                        String filterPath;
                        if (ResourcePathResolver.isDownloaded(this, info)) {
                            filterPath = ResourcePathResolver.getDownloadedPath(info);
                        } else {
                            filterPath = ResourcePathResolver.getDefaultPath(info);
                        }

                        // For a filter, statistics are recorded only when a path was resolved.
                        if (!TextUtils.isEmpty(filterPath)) {
                            ResourceStatistics.record(info.getShoptype(), info.getCategory(), filterPath);
                        }
                    } else {
                        ResourceStatistics.record(info.getShoptype(), info.getCategory(), info.getEventname());
                    }
                }
                // Reposts a ResourceInfo rather than the event. This class subscribes only to
                // ResourceDownloadEvent, so the repost does not come back here.
                EventBus.getDefault().post(info);
            }
        }
    }

    /**
     * Turns a banner index into a gallery launch with the matching edit_function_id. The
     * fromBanner flag chooses between the "home_feature_…" event and "home_banner_click" with a
     * feature parameter. An index outside 0 to 4 returns without starting anything.
     */
    private class BannerClickRunnable implements Runnable {
        int bannerIndex;
        boolean fromBanner;
        BannerClickRunnable(int bannerIndex) {
            this(bannerIndex, false);
        }
        BannerClickRunnable(int bannerIndex, boolean fromBanner) {
            this.bannerIndex = bannerIndex;
            this.fromBanner = fromBanner;
        }
        @Override
        public void run() {
            Intent intent = new Intent(MainActivity.this, GalleryActivityExtend.class);
            intent.putExtra("activity_from", "home");

            if (bannerIndex == 2) {
                intent.putExtra("edit_function_id", 1);
                if (fromBanner) {
                    Analytics.logEvent(getApplicationContext(), "home_feature_hair_click");
                } else {
                    Analytics.logEventWithParams(getApplicationContext(),"home_banner_click","feature", "haircolor");
                }

            } else if (bannerIndex == 1) {
                intent.putExtra("edit_function_id", 2);
                if (fromBanner) {
                    Analytics.logEvent(getApplicationContext(), "home_feature_aging_click");
                } else {
                    Analytics.logEventWithParams(getApplicationContext(),"home_banner_click","feature", "aging");
                }

            } else if (bannerIndex == 0) {
                intent.putExtra("edit_function_id", 3);
                if (fromBanner) {
                    Analytics.logEvent(getApplicationContext(), "home_feature_artistic_click");
                } else {
                    Analytics.logEventWithParams(getApplicationContext(),"home_banner_click","feature", "artistic");
                }

            } else if (bannerIndex == 4) {
                intent.putExtra("edit_function_id", 5);
                if (fromBanner) {
                    Analytics.logEvent(getApplicationContext(), "home_feature_stroke_click");
                } else {
                    Analytics.logEventWithParams(getApplicationContext(),"home_banner_click","feature", "stroke");
                }
            } else if (bannerIndex == 3) {
                intent.putExtra("edit_function_id", 4);
                if (fromBanner) {
                    Analytics.logEvent(getApplicationContext(), "home_feature_cutout_click");
                } else {
                    Analytics.logEventWithParams(getApplicationContext(),"home_banner_click","feature", "neon");
                }
            } else {
                return;
            }
            startActivity(intent);
        }
    }
    /**
     * Turns a category from an activity result into gallery extras: 7 gives sticker mode 2 with
     * its folder, 16 gives makeup mode 11 with its folder, and 4 gives mode 4. Only 0 passes
     * functionId on, and any other value opens the gallery with just the source page set.
     */
    class FeatureLaunchRunnable implements Runnable {
        int functionType;
        String resFolderName;
        int functionId;
        String fromPage;

        public FeatureLaunchRunnable(int functionType, String resFolderName, int functionId, String fromPage) {
            this.functionType = functionType;
            this.resFolderName = resFolderName;
            this.functionId = functionId;
            this.fromPage = fromPage;
        }

        @Override
        public void run() {
            // A new gallery activity is started on each run, with activity_from always set,
            // possibly to null.
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, GalleryActivityExtend.class);
            intent.putExtra("activity_from", fromPage);
            switch (functionType) {
                case 7:
                    intent.putExtra("extra_switch_mode", 2);
                    intent.putExtra("sticker_type", resFolderName);
                    break;
                case 16:
                    intent.putExtra("extra_switch_mode", 11);
                    intent.putExtra("makeup_resfolder_name", resFolderName);
                    break;
                case 4:
                    intent.putExtra("extra_switch_mode", 4);
                    break;
                case 0:
                    intent.putExtra("edit_function_id", functionId);
                    break;
                default:
                    break;
            }
            startActivity(intent);
        }
    }
}
