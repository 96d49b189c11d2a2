package router

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import callback.InterceptorCallback
import callback.RouteCallback
import com.bumptech.glide.request.target.CustomTarget
import com.dalrarix.router.core.RouteRegistry
import com.cydelor.common.utils.AppContextHolder
import interception.RouteInterceptor
import route.RouteBuilder

/**
 * The app's router (com.dalrarix.router): loads the route tables, builds navigation requests,
 * runs the interceptors and opens the registered screen. Also holds the screen transitions that
 * navigation uses and the small preference store of the video editor.
 */
object TaskCacheManager {
    private const val TAG = "Router"

    /** The router's log. */
    object RouteLogger {
        fun info(tag: String?, msg: String) = Log.i(tag ?: TAG, msg)
        fun warn(tag: String?, msg: String) = Log.w(tag ?: TAG, msg)
        fun error(tag: String?, msg: String) = Log.e(tag ?: TAG, msg)
    }

    @JvmField
    val logger = RouteLogger

    // Transitions of a navigation: the default, the side slide and the alternate one.
    @JvmField val enterAnim = android.R.anim.fade_in
    @JvmField val exitAnim = android.R.anim.fade_out
    @JvmField val sideEnterAnim = android.R.anim.slide_in_left
    @JvmField val sideExitAnim = android.R.anim.slide_out_right
    @JvmField val altEnterAnim = android.R.anim.slide_in_left
    @JvmField val altExitAnim = android.R.anim.fade_out

    @Volatile
    private var initialized = false
    private val interceptorInstances = HashMap<Class<out RouteInterceptor>, RouteInterceptor>()

    @JvmStatic
    fun getInstance(): TaskCacheManager = this

    /** Loads the route tables of the modules in the build; later calls do nothing. */
    @JvmStatic
    @Synchronized
    fun init(context: Context) {
        if (initialized) return
        initialized = true
        val loaded = RouteRegistry.loadRoots()
        logger.info(TAG, "router init: $loaded route roots loaded")
    }

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    fun build(path: String): RouteBuilder = RouteBuilder(path)

    fun addInterceptor(priority: Int, interceptor: Class<out RouteInterceptor>) {
        RouteRegistry.addInterceptor(priority, interceptor)
    }

    @Synchronized
    private fun interceptor(type: Class<out RouteInterceptor>): RouteInterceptor =
        interceptorInstances.getOrPut(type) {
            type.getDeclaredConstructor().newInstance().also { it.init() }
        }

    /**
     * Finds the screen of [builder]'s path, lets each interceptor see the request (the highest
     * priority first), then starts the screen. Returns false when the route is unknown or an
     * interceptor stopped it.
     */
    fun navigate(builder: RouteBuilder, context: Context?, requestCode: Int, callback: RouteCallback?): Boolean {
        val from = context ?: AppContextHolder.getContext()
        builder.setContext(from)
        val target = RouteRegistry.find(builder.getPath())
        if (target == null) {
            logger.warn(TAG, "no route for ${builder.getPath()}")
            callback?.onError(builder, IllegalArgumentException("no route for ${builder.getPath()}"))
            return false
        }
        callback?.onStart(builder)
        var interrupted = false
        for (type in RouteRegistry.interceptors()) {
            var answered = false
            interceptor(type).intercept(builder, object : InterceptorCallback {
                override fun onContinue(builder: RouteBuilder?) {
                    answered = true
                }

                override fun onInterrupt(builder: RouteBuilder?, exception: Throwable?) {
                    answered = true
                    interrupted = true
                    logger.info(TAG, "${builder?.getPath()} interrupted by ${type.simpleName}: ${exception?.message}")
                }
            })
            if (interrupted || !answered) {
                callback?.onInterrupt(builder)
                return false
            }
        }
        val intent = Intent(from, target).putExtras(builder.getExtras()).addFlags(builder.getFlags())
        if (from !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (requestCode >= 0 && from is Activity) from.startActivityForResult(intent, requestCode)
        else from.startActivity(intent)
        callback?.onArrival(builder)
        return true
    }

    // ---- the video editor's preference store

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("router_cache", Context.MODE_PRIVATE)

    /** Stores a String, Int, Long, Float or Boolean under [key]. */
    @JvmStatic
    fun put(context: Context, key: String, value: Any?) {
        val edit = prefs(context).edit()
        when (value) {
            null -> edit.remove(key)
            is Int -> edit.putInt(key, value)
            is Long -> edit.putLong(key, value)
            is Float -> edit.putFloat(key, value)
            is Boolean -> edit.putBoolean(key, value)
            else -> edit.putString(key, value.toString())
        }
        edit.apply()
    }

    /** Drops what is stored under [key]. */
    @JvmStatic
    fun remove(key: String) {
        prefs(AppContextHolder.get()).edit().remove(key).apply()
    }

    /** The value under [key], of [default]'s type; [default] when there is none. */
    @JvmStatic
    fun get(context: Context, key: String, default: Any?): Any? {
        val p = prefs(context)
        if (!p.contains(key)) return default
        return when (default) {
            is Int -> p.getInt(key, default)
            is Long -> p.getLong(key, default)
            is Float -> p.getFloat(key, default)
            is Boolean -> p.getBoolean(key, default)
            else -> p.getString(key, default as String?)
        }
    }

    /** Dims [view] to [pressedAlpha] while it is pressed. */
    @SuppressLint("ClickableViewAccessibility")
    @JvmStatic
    fun applyTouchFeedback(view: View, pressedAlpha: Float) {
        val normal = view.alpha
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> v.alpha = pressedAlpha
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = normal
            }
            false
        }
    }

    /**
     * Receives one decoded frame of a playing video: the frame's index and the time it is due,
     * and the handler of the thread that shows it.
     */
    abstract class ResourceCallback(
        @JvmField val handler: Handler?,
        @JvmField val index: Int,
        @JvmField val targetTime: Long,
    ) : CustomTarget<Bitmap>() {
        override fun onLoadCleared(placeholder: Drawable?) {
        }
    }
}
