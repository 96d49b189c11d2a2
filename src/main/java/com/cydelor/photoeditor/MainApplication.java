/*
 * Sets up the whole app when its process starts, and most of the work happens in onCreate, which
 * calls a long, fixed sequence of SDK, module and editor initializers. First the component factory
 * and its types are registered, then every registered module key is created by reflection twice:
 * once for app-level setup and once for data setup. After that come routing, the ad SDK, the
 * rendering and filter libraries, and a background task for the store and editor environment.
 * getCurProcessName decides whether the process is the main one. Only the main process sends the
 * startup stats event and registers this object with EventBus.
 */
package com.cydelor.photoeditor;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.melnetor.selfie.route.Router;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.lanrovo.rttracker.detect.RtTrackerDetectHelper;
import com.lanrovo.rttracker.factory.RtTrackerFactory;
import com.cydelor.ad.server.AdServerConfig;
import com.cydelor.adsdk.AdManager;
import com.cydelor.adsdk.storage.AdCountryStore;
import com.cydelor.advanceditor.editbase.EditBaseApp;
import com.cydelor.advanceditor.editbase.config.EditBaseConfig;
import com.cydelor.advanceditor.editbase.config.feature.EditFeatureConfig;
import com.cydelor.advanceditor.editbase.filter.FilterConfig;
import com.cydelor.advanceditor.editbase.filter.FilterManager;
import com.cydelor.advanceditor.editbase.util.StatsUtil;
import com.cydelor.common.ActivityLifecycleTracker;
import com.cydelor.common.TaskExecutor;
import com.cydelor.common.config.CommonConfig;
import com.cydelor.common.init.CommonInitializer;
import com.cydelor.common.util.NetworkUtil;
import com.cydelor.common.photoeditor.PhotoEditorUtil;
import com.cydelor.common.util.CountryCodeUtil;
import com.cydelor.common.util.CommonUtil2;
import com.cydelor.common.util.SystemInitUtil;
import com.cydelor.common.utils.UtilsConfig;
import com.cydelor.facebeauty.BeautyUtil;
import com.cydelor.facesegment.FaceSegmentManager;
import com.cydelor.fxeditor.EditorEnvironment;
import com.cydelor.mediabridgelib.abstractor.MediaBridgeFactory;
import com.cydelor.mediabridgelib.util.FilterUtil;
import com.cydelor.mediabridgelib.util.ScreenSizeUtil;
import com.cydelor.particlelib.BZParticleUtil;
import com.cydelor.particlelib.util.BZResourceParserUtil;
import com.cydelor.photoeditor.init.PhotoEditorInitializer;
import com.cydelor.render.RenderInitializer;
import com.cydelor.render.ResProvider;
import com.cydelor.store.data.local.StoreManager;
import com.cydelor.store.extension.model.ResourcePathUtil;
import com.calnonex.component.base.ComponentFactory;
import com.calnonex.component.base.EnumComponentType;
import com.calnonex.component.base.ComponentModule;
import com.calnonex.component.base.ModuleApp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main application
 */
public class MainApplication extends MultiDexApplication implements ModuleApp {
    public static final String TAG = "MainApplication";

    /**
     * Builds a production-environment config that logs errors only and passes it to
     * Adjust.onCreate; onCreate calls this as its very last step.
     */
    private void initAdjustSDK() {
        String appToken = "YOUR_ADJUST_APP_TOKEN";

        AdjustConfig config = new AdjustConfig(this, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
        config.setLogLevel(LogLevel.ERROR);
        Adjust.onCreate(config);
    }

    /**
     * The factory is given the application before the component types are registered, and onCreate
     * runs this before the module loops and before getResComponent() is used.
     */
    private void registerComponent() {
        // component register
        ComponentFactory.Companion.getInstance().initFactory(this);

        ComponentModule.ModuleRegistry.Companion.registerComponentTypes(EnumComponentType.FILER,
                EnumComponentType.STROKE,
                EnumComponentType.BLUR,
                EnumComponentType.SEGMENT,
                EnumComponentType.STATIC_EDIT,
                EnumComponentType.STICKER,
                EnumComponentType.SAVE_PREVIEW,
                EnumComponentType.TRANSFORM,
                EnumComponentType.RES);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Scans the running app processes for the entry whose pid equals this process's pid and
     * returns its name. It returns null when there is no ActivityManager, no process list, or no
     * match, and onCreate treats null as not the main process.
     */
    String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null || activityManager.getRunningAppProcesses() == null) return null;
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    /**
     * 初始化广告
     * 1 获取APP, Ad国家码
     * 2 初始化Ad sdk
     */
    public void initAdSdk() {
        String adShareUrl = "http://cpi.service.example";
        //广告服务器地址
        AdServerConfig.setServerUrl(adShareUrl);
        //设置谷歌AppId
        AdManager.getInstance().setAppId(9, "YOUR_ADMOB_APP_ID");
        // Compares the app's country code with the one the ad SDK holds. For example, app "US"
        // with ad "" or "DE" triggers an update, app "US" with ad "US" changes nothing, and an
        // empty app code also changes nothing.
        String appCountryCode = CountryCodeUtil.getInstance(getApplicationContext()).getCountryCode();
        String adCountryCode = AdManager.getInstance().getCountryCode(getApplicationContext());
        Log.e("LanrovoAdSdk", "appCountryCode:" + appCountryCode + "  adCountryCode:" + adCountryCode);

        //Ad Server缓存国码与当前APP国码不一致,记录并通知Ad Server更新国码
        if (!TextUtils.isEmpty(appCountryCode) && (TextUtils.isEmpty(adCountryCode) || !adCountryCode.equals(appCountryCode))) {
            // The stored ad country is cleared before the update request is sent with the app's
            // code.
            AdCountryStore.saveCountryCode(this.getApplicationContext(), "");
            AdManager.getInstance().updateCountryCode(this.getApplicationContext(), appCountryCode);
        } else if (TextUtils.isEmpty(appCountryCode)) {
            // 没有APP国码
        }

        // Init runs only after the server URL, the app id and the country code have been set
        // above.
        AdManager.getInstance().init(this);
        AdManager.getInstance();
        AdManager.setDebugMode(false);
    }

    @Override
    public void initModuleApp(Application app) {
        // Each key is loaded with Class.forName, built through its no-argument constructor and
        // cast to ComponentModule. A missing or non-instantiable class only prints its stack
        // trace, so the remaining keys still run.
        for (String moduleString : ComponentModule.getComponentKeys()) {
            try {
                ComponentModule module = (ComponentModule) Class.forName(moduleString).newInstance();
                module.initModuleApp(this);
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException ignore) {
                ignore.printStackTrace();
            }
        }
    }

    @Override
    public void initModuleData(Application app) {
        for (String moduleString : ComponentModule.getComponentKeys()) {
            try {
                // This creates fresh instances, separate from those made in initModuleApp, and
                // casts them to ModuleApp. Here a class that fails the cast is also skipped.
                ModuleApp module = (ModuleApp) Class.forName(moduleString).newInstance();
                module.initModuleData(this);
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException ignore) {
                ignore.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //初始化Firebase
        FirebaseApp.initializeApp(this);

        CommonInitializer.init(this);

        // Registration must come before initModuleApp, initModuleData and the resource component
        // init below.
        registerComponent();

        // The same server URL is given to face segmentation, to its resource server and to the
        // resource component.
        String servicesServer = "http://cpi.service.example";
        FaceSegmentManager.getInstance().setServerUrl(servicesServer);
        FaceSegmentManager.getInstance().setResourceServerUrl(servicesServer);
        initModuleApp(this);
        initModuleData(this);
        // The resource component is initialized only after every module has had its app and data
        // setup.
        ComponentFactory.Companion.getInstance().getResComponent().init(this, servicesServer);

        Router.enableLog(false);
        // The Router is initialized before the module names are added to it.
        Router.init(getApplicationContext());
        ResourcePathUtil.init(getApplicationContext());
        Router.addModuleName("challenge", "editor", "store");

        // Facebook SDK
        FacebookSdk.sdkInitialize(getApplicationContext());

        CommonConfig.init(getApplicationContext());
        CommonConfig.setDebug(false);

        // The process name is read once here and checked later to gate the main-process-only
        // steps.
        String processName = getCurProcessName(getApplicationContext());
        initAdSdk();
        NetworkUtil.init(getApplicationContext());
        CommonUtil2.debug = false;
        //photoeditor init
        PhotoEditorInitializer.init(this);
        //editbase
        EditBaseConfig.setDebug(false);
        EditFeatureConfig.setDebug(false);

        CommonUtil2.init(this);
        // The context is assigned only after CommonUtil2.init has run.
        CommonUtil2.getInstance().context = getApplicationContext();

        // Facebook app events
        AppEventsLogger.activateApp(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());

        UtilsConfig.setDebug(false);

        ResProvider.setContext(getApplicationContext());

        // This block runs only when the process name equals the package name. If the name is null
        // or different, for example in a secondary process, there is no stats event and no
        // EventBus registration.
        if (processName != null && processName.equals(getPackageName())) {
            Log.d("info", " onCreate start init processName" + processName + "packagename = " + getPackageName());
            com.cydelor.advanceditor.editbase.AppConfig.getInstance().context = getApplicationContext();
            // The stats event is handed to TaskExecutor instead of being sent inline in onCreate.
            TaskExecutor.getInstance().execute(() -> StatsUtil.onEvent(getApplicationContext(), "sFUstampKe"));
            // EventBus rejects registering an object that has no @Subscribe method, and onEvent
            // below supplies one.
            EventBus.getDefault().register(this);
        }

        ScreenSizeUtil.initScreenSize(getApplicationContext());
        SystemInitUtil.init(getApplicationContext());
        BZParticleUtil.init(getApplicationContext(), false);        //粒子
        BZResourceParserUtil.init(getApplicationContext());
        // The tracker factory and detect helper are passed as classes, not instances.
        MediaBridgeFactory.initDetect(RtTrackerFactory.class, RtTrackerDetectHelper.class);
        // Filters are initialized before their resources.
        FilterManager.initFilters(getApplicationContext());
        FilterManager.initFilterResources(getApplicationContext());
        FilterUtil.init(getApplicationContext());
        BeautyUtil.init(getApplicationContext());
        RenderInitializer.init(getApplicationContext());
        FilterConfig.init(getApplicationContext());
        EditBaseApp.getInstance().context = getApplicationContext();
        // These three initializers share one task, so they run one after another in this order.
        TaskExecutor.getInstance().execute(() -> {
            StoreManager.getInstance().init(MainApplication.this);
            PhotoEditorUtil.init(getApplicationContext());
            EditorEnvironment.getInstance().init(getApplicationContext());
        });
        initAdjustSDK();
    }

    /**
     * Receives String events posted to EventBus on the main thread; the body is empty, so they are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {

    }
}
