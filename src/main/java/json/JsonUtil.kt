package json

import com.google.gson.Gson

/** JSON text of an object, through Gson. */
object JsonUtil {
    private val gson = Gson()

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)
}
