package com.cydelor.base.other

import android.content.Context
import android.os.Build
import android.os.Bundle

object BundleClassLoaderFixer {

    private val allowedModels = "all"

    /**
     * 判断是否需要修复 ClassLoader
     */
    private fun shouldFixBundle(context: Context): Boolean {
        // 仅对 Android 10 和 9 修复
        val sdkInt = Build.VERSION.SDK_INT
        // Only API 28 (P) and API 29 (Q) are handled. Every other version returns false.
        if (sdkInt != Build.VERSION_CODES.Q && sdkInt != Build.VERSION_CODES.P) {
            return false
        }

        // 当需要应用到所有 android 10 和 9 的设备上时，直接返回 true
        if (allowedModels == "all") {
            return true
        }

        // When allowedModels is not "all", it is read as a comma-separated list of exact
        // Build.MODEL values.
        val model = Build.MODEL
        return model in allowedModels.split(",")
    }

    /**
     * 修复 Bundle 的类加载器
     * @param context  上下文
     * @param bundle   需要修复的 Bundle（可能包含 SavedState）
     */
    fun fixBundleClassLoader(context: Context, bundle: Bundle?) {
        // A null bundle, or a device outside the allowed versions, is left untouched.
        if (bundle == null || !shouldFixBundle(context)) {
            return
        }
        //  给外层 bundle 也刷 ClassLoader
        bundle.classLoader = context.javaClass.classLoader

        // 尝试获取 androidx.lifecycle 的 savedState
        val lifecycleBundle = bundle.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key")
        // Without the lifecycle saved-state entry, only the outer bundle gets the class loader.
        if (lifecycleBundle == null) {
            return
        }

        // 遍历并刷新子 Bundle 的 ClassLoader
        lifecycleBundle.keySet()?.forEach { key ->
            val childBundle = lifecycleBundle.get(key) as? Bundle
            // Entries that are not Bundles are skipped. Each child Bundle gets the same class
            // loader as the outer one.
            childBundle?.classLoader = context.javaClass.classLoader
        }
    }
}
