/*
 * Collects one navigation request fluently: each with, put and add method returns the same
 * builder, so calls chain before a navigate method hands it to TaskCacheManager.navigate, which
 * sets the context and builds the Intent from the path, extras and flags. Most typed setters go
 * through putExtra, which picks the Bundle method by the value's runtime type. The extras and
 * flags live as long as the builder, so reusing one carries earlier extras into later navigations.
 */
package route

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import callback.RouteCallback
import com.dalrarix.router.core.RouteRegistry
import router.TaskCacheManager
import java.io.Serializable

/**
 * One navigation request: the route path, the extras and flags for the screen, and the context
 * it starts from. Built by TaskCacheManager.build; the route tables also register their screens
 * through it.
 */
class RouteBuilder(private val path: String) {
    private val extras = Bundle()
    private var flags = 0
    /**
     * Stays null until navigate sets it to the given context or, when none is given, the
     * application context.
     */
    private var context: Context? = null

    fun getPath(): String = path
    fun getExtras(): Bundle = extras
    fun getFlags(): Int = flags
    fun getContext(): Context? = context

    internal fun setContext(context: Context?) {
        this.context = context
    }

    /** Registers [target] as the screen of this path (used by the route tables). */
    fun registerActivity(target: Class<out Activity>) {
        RouteRegistry.register(path, target)
    }

    /** Puts [value] in the extras under its own type; anything else must be Serializable. */
    @Suppress("UNCHECKED_CAST")
    fun putExtra(key: String, value: Any?): RouteBuilder = apply {
        // Order matters: Bundle is checked before Parcelable because a Bundle is Parcelable, and
        // ArrayList before Serializable because ArrayList is Serializable.
        when (value) {
            // A null value is stored as a null String, so a later getInt on that key returns its
            // default.
            null -> extras.putString(key, null)
            is String -> extras.putString(key, value)
            is Int -> extras.putInt(key, value)
            is Long -> extras.putLong(key, value)
            is Float -> extras.putFloat(key, value)
            is Double -> extras.putDouble(key, value)
            is Boolean -> extras.putBoolean(key, value)
            is Bundle -> extras.putBundle(key, value)
            is Parcelable -> extras.putParcelable(key, value)
            is ArrayList<*> -> when {
                // all is true for an empty list, so an empty ArrayList goes in as a string list,
                // as does a list holding only nulls. Example: ["a", null] becomes a string list,
                // while a list of Parcelables becomes a Parcelable list.
                value.all { it is String? } -> extras.putStringArrayList(key, value as ArrayList<String>)
                value.all { it is Parcelable? } -> extras.putParcelableArrayList(key, value as ArrayList<Parcelable>)
                else -> extras.putSerializable(key, value)
            }
            is CharSequence -> extras.putCharSequence(key, value)
            is Serializable -> extras.putSerializable(key, value)
            else -> throw IllegalArgumentException("extra $key of ${value.javaClass.name} can't be put in an Intent")
        }
    }

    fun withString(key: String, value: String?) = putExtra(key, value)
    fun withInt(key: String, value: Int) = putExtra(key, value)
    fun withLong(key: String, value: Long) = putExtra(key, value)
    fun withFloat(key: String, value: Float) = putExtra(key, value)
    fun withBoolean(key: String, value: Boolean) = putExtra(key, value)
    /**
     * This and the with/put setters below it up to the flags write straight to the Bundle, with no
     * type dispatch.
     */
    fun withParcelable(key: String, value: Parcelable?) = apply { extras.putParcelable(key, value) }
    fun withParcelableArrayList(key: String, value: ArrayList<out Parcelable>?) =
        apply { extras.putParcelableArrayList(key, value) }
    @Suppress("UNCHECKED_CAST")
    fun withStringArrayList(key: String, value: Collection<String?>?) =
        apply { extras.putStringArrayList(key, value?.let { ArrayList<String?>(it) as ArrayList<String> }) }
    fun withSerializable(key: String, value: Serializable?) = apply { extras.putSerializable(key, value) }
    fun withObject(key: String, value: Any?) = putExtra(key, value)
    fun withExtra(key: String, value: Any?) = putExtra(key, value)
    /**
     * putAll overwrites extras already set under the same keys; a null bundle adds nothing.
     */
    fun with(bundle: Bundle?) = apply { bundle?.let { extras.putAll(it) } }
    fun putString(key: String, value: String?) = putExtra(key, value)
    fun putInt(key: String, value: Int) = putExtra(key, value)
    fun putLong(key: String, value: Long) = putExtra(key, value)
    fun putFloat(key: String, value: Float) = putExtra(key, value)
    fun putBoolean(key: String, value: Boolean) = putExtra(key, value)
    fun putParcelable(key: String, value: Parcelable?) = withParcelable(key, value)
    fun putParcelableArrayList(key: String, value: ArrayList<out Parcelable>?) = withParcelableArrayList(key, value)

    /** Replaces the Intent flags. */
    fun withFlags(flags: Int) = apply { this.flags = flags }
    /**
     * Keeps the flags set before: 0x10 followed by 0x4000 gives 0x4010.
     */
    fun addFlags(flags: Int) = apply { this.flags = this.flags or flags }

    /** Opens the screen from [context] (the application when null). */
    @JvmOverloads
    fun navigate(context: Context? = null): Boolean =
        TaskCacheManager.navigate(this, context, -1, null)

    /** Opens the screen for a result when [context] is an Activity. */
    fun navigate(context: Context?, requestCode: Int): Boolean =
        TaskCacheManager.navigate(this, context, requestCode, null)

    fun navigation(): Boolean = navigate(null)

    /**
     * The result path is taken only when requestCode is 0 or more; with a negative code the screen
     * starts without a result.
     */
    fun navigateForResult(activity: Activity, requestCode: Int): Boolean =
        TaskCacheManager.navigate(this, activity, requestCode, null)

    fun navigateWithCallback(context: Context?, callback: RouteCallback?): Boolean =
        TaskCacheManager.navigate(this, context, -1, callback)

    override fun toString() = "RouteBuilder(path=$path, extras=$extras, flags=$flags)"
}
