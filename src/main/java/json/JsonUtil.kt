package json

import com.google.gson.Gson

/** JSON text of an object, through Gson. */
object JsonUtil {
    private val gson = Gson()

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)

    /** The object in the JSON text, or null when the text is empty or not of that form. */
    @JvmStatic
    fun <T> fromJson(json: String?, type: Class<T>): T? = try {
        if (json.isNullOrEmpty()) null else gson.fromJson(json, type)
    } catch (e: com.google.gson.JsonParseException) {
        null
    }

    /** The list of objects in a JSON array, or null when the text is not one. */
    @JvmStatic
    fun <T> fromJsonList(json: String?, type: Class<T>): List<T>? = try {
        if (json.isNullOrEmpty()) null
        else gson.fromJson<List<T>>(json, com.google.gson.reflect.TypeToken.getParameterized(List::class.java, type).type)
    } catch (e: com.google.gson.JsonParseException) {
        null
    }
}
