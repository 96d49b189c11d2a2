package common

import android.app.Application

/** The Application that the traffic source SDK was started with. */
object AppHolder {
    @Volatile
    private var application: Application? = null

    @JvmStatic
    fun init(application: Application) {
        this.application = application
    }

    @JvmStatic
    fun getApplication(): Application? = application
}
