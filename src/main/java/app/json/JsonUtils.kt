package app.json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.cydelor.common.utils.gson.IntDefaultAdapter

object JsonUtils {
    /**
     * Int fields are read through IntDefaultAdapter instead of Gson's default int handling.
     */
    private val gson =
        GsonBuilder().registerTypeAdapter(
            Int::class.java,
            IntDefaultAdapter()
        ).create()

    /**
     * json转成实体类
     * @param string json字符串
     * @param clazz 实体泛型
     */
    @JvmStatic
    fun <T> fromJson(string: String?, clazz: Class<T>): T? {
        // Null input returns null without calling Gson.
        if (string == null) {
            return null
        }
        var t: T? = null
        // Only JsonParseException is caught; in that case the result stays null.
        try {
            t = gson.fromJson(string, clazz)
        } catch (e: JsonParseException) {
            e.printStackTrace()
        }
        return t
    }

    /**
     * 实体类转成json
     * @param data 传入实体类
     */
    @JvmStatic
    fun toJson(data: Any?): String {
        return gson.toJson(data)
    }

    /**
     * A json array turned into a list of [clazz]; null when it can't be read.
     */
    @JvmStatic
    fun <T> fromJsonList(string: String?, clazz: Class<T>): List<T>? {
        if (string == null) return null
        return try {
            val type = com.google.gson.reflect.TypeToken.getParameterized(List::class.java, clazz).type
            gson.fromJson<List<T>>(string, type)
        } catch (e: JsonParseException) {
            null
        }
    }
}
