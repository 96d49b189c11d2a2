package com.cydelor.common.utils

import android.app.Application
import android.content.Context

/** Holds the Application, set once by VibeApplication.onCreate, for code that has no context. */
object AppContextHolder {
    private var application: Application? = null

    @JvmStatic
    fun init(application: Application) {
        this.application = application
        appContext = application
    }

    @JvmStatic
    fun getApplication(): Application =
        application ?: throw IllegalStateException("AppContextHolder.init was not called")

    @JvmStatic fun getContext(): Context = getApplication()
    @JvmStatic fun getAppContext(): Context = getApplication()
    @JvmStatic fun get(): Context = getApplication()

    /** Java callers read `AppContextHolder.getInstance().getAppContext()`. */
    @JvmStatic fun getInstance(): AppContextHolder = this

    /** Read as a static field by Java callers; set by [init]. */
    @JvmField
    var appContext: Context? = null
}
