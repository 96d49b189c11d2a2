package log

import android.util.Log

/** Logs a message under the simple class name of the object that writes it. */
object TagLogger {
    @JvmStatic
    fun log(owner: Any, msg: String) {
        Log.d(owner.javaClass.simpleName, msg)
    }
}
