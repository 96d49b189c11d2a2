/*
 * Custom application class that sets up the app's SDKs for each process and frees image caches
 * under memory pressure. attachBaseContext records a cold launch and its start time in
 * LaunchHelper before onCreate runs. onCreate turns logging off and then branches on the process
 * name. The ":event" process gets only Firebase and UniversalTracker. The process named without a
 * suffix runs Firebase, startup, storage, context-holder, traffic-source and open-ad setup in a
 * fixed order. onLowMemory and onTrimMemory clear Glide and the component bitmap pool only in that
 * base process.
 */
package com.cydelor.vibe

import app.openad.OpenAdManager
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context

import androidx.multidex.MultiDexApplication

import com.bumptech.glide.Glide
import com.google.firebase.FirebaseApp
import com.tencent.matrix.hook.HookManager
import com.tencent.matrix.hook.memory.WVPreAllocHook
import com.tencent.matrix.hook.pthread.PthreadHook
import com.tencent.matrix.util.DeviceUtil
import com.lanrovo.trafficsource.TrafficSourceSdk
import com.cydelor.base.AppConfigCache
import com.cydelor.base.LaunchHelper
import com.cydelor.base.UniversalTrackerConfig
import com.cydelor.base.net.NetworkHelper
import com.cydelor.base.util.SignKeyDecoder
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.LogConfig
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.ProcessUtils
import com.cydelor.moblie.universal_track.UniversalTracker
import com.cydelor.storagesdk.StorageSdk
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.ComponentModule

import startup.StartupManager

import trafficconfig.TrafficConfig

class VibeApplication : MultiDexApplication(), ComponentModule {
    companion object {
        private var isFirstLaunch = false

        fun setFirstLaunch(isFirst: Boolean) {
            isFirstLaunch = isFirst
        }

        /** Cleared by OpenAdActivityCallbacks once no activity of the app is left. */
        private var appInForeground = false

        fun setAppInForeground(inForeground: Boolean) {
            appInForeground = inForeground
        }
    }

    /**
     * Adds the configured PthreadHook and WVPreAllocHook to HookManager.f and then calls c(). A
     * HookFailedException thrown anywhere in the block is only printed, so the caller continues
     * without the hooks.
     */
    private fun initHooks() {
        //64位不启用
        if (!DeviceUtil.a()) {
            Logger2.log("Matrix", "app initHooks 32bit")
            try {
                val pthreadHook = PthreadHook.j
                pthreadHook.g(false)
                val builder = PthreadHook.a_2()
                    .b(true)
                    .a(".*/app_tbs/.*")
                    .a(".*/libany\\.so$")
                pthreadHook
                    .f(".*")
                    .j(true)
                    .h(true)
                val hookManager = HookManager.f
                hookManager.a(pthreadHook.i(builder))
                hookManager.a(WVPreAllocHook.b)
                hookManager.c()
            } catch (e: HookManager.HookFailedException) {
                e.printStackTrace()
            }
        }
    }
    /**
     * This runs before onCreate, so the cold-launch flag and start time are already in
     * LaunchHelper before any SDK in onCreate starts.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        LaunchHelper.setColdLaunch(true)
        LaunchHelper.setLaunchStartTime(System.currentTimeMillis())
    }

    /**
     * Instantiates each class named by ComponentModule.getComponentKeys() through its no-arg
     * constructor and passes this application, not the parameter, to its initModuleApp. A missing
     * or non-instantiable class is skipped silently so the remaining modules still start. A class
     * that is not a ComponentModule throws ClassCastException, which is not caught here.
     */
    override fun initModuleApp(application: Application) {
        for (item in ComponentModule.getComponentKeys()) {
            try {
                (Class.forName(item).newInstance() as ComponentModule).initModuleApp(this)
            } catch (e: ClassNotFoundException) {
            } catch (e: IllegalAccessException) {
            } catch (e: InstantiationException) {
            }
        }
    }

    fun initModuleData(application: Application) {}

    @SuppressLint("Range")
    override fun onCreate() {
        super.onCreate()
        // Logging is switched off before the process check, so the event process runs with it off
        // too.
        LogConfig.setEnabled(false)
        val name = ProcessUtils.getProcessName(this)
        // event 进程只初始化 Firebase 与打点
        if (name == "picture.editor.pictureeditor.pics.fx:event") {
            Logger2.i("UniversalTracker", "event process start")
            FirebaseApp.initializeApp(this)
            UniversalTracker.getInstance().init(UniversalTrackerConfig.create(this, true))
            // Returning here skips every later step, so the event process never sets up storage,
            // the traffic SDK or the open-ad callbacks.
            return
        }
        FirebaseApp.initializeApp(this)

        StartupManager.getInstance().init(this)

        SignKeyDecoder().decode("NrQjyU")

        //存储SDK初始化
        StorageSdk.init(this)

        AppConfigCache.the5Started = false

        // This must stay above the traffic SDK init, which reads its context back through
        // AppContextHolder.getContext().
        AppContextHolder.init(this)

        NetworkHelper.getDeviceInfo()

        val builder = TrafficConfig.Builder()
        builder.setDebug(false)
        builder.setTestMode(false)
        val trafficConfig = builder.build()
        TrafficSourceSdk.getInstance().init(
            AppContextHolder.getContext(),
            trafficConfig,
            NetworkHelper.getDeviceInfo()
        )

        OpenAdManager.registerCallbacks(this)

        LaunchHelper.getInstance()?.logTime("application_create_time")
        TrafficSourceSdk.getInstance().attach(this)
    }


    override fun onLowMemory() {
        Logger2.log("MemoryTest", "app onLowMemory")
        super.onLowMemory()
        val name: String? = ProcessUtils.getProcessName(this)
        // Only the base process frees caches, and a null or different process name skips all
        // clearing. The bitmap pool is touched only once ComponentFactory reports it is
        // initialized.
        if (name == "picture.editor.pictureeditor.pics.fx") {
            Glide.get(this).clearMemory()
            if (ComponentFactory.instance.isInitialized()) {
                ComponentFactory.instance.bitmapPool.clearMemory()
            }
        }
    }

    override fun onTrimMemory(level: Int) {
        Logger2.log("MemoryTest", "app onLowMemory")
        super.onTrimMemory(level)
        if (ProcessUtils.getProcessName(this) == "picture.editor.pictureeditor.pics.fx") {
            // Glide trims according to level, but the component bitmap pool below is cleared
            // completely at every trim level.
            Glide.get(this).trimMemory(level)
            if (ComponentFactory.instance.isInitialized()) {
                ComponentFactory.instance.bitmapPool.clearMemory()
            }
        }
    }
}
