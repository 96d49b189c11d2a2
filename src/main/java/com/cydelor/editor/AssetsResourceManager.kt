/*
 * Loads editor resource lists from the app's bundled assets once and caches them in a process-wide
 * singleton. Each load method hands the cached list to its callback when the list is non-empty.
 * Otherwise it builds the list in a GlobalScope coroutine and stores it under a lock on the
 * manager, so only the first finished build is kept. It then calls back from that coroutine's
 * thread.
 */
package com.cydelor.editor

import android.content.Context
import android.content.res.AssetManager
import android.text.TextUtils
import com.cydelor.common.util.CommonUtil2
import com.cydelor.base.util.FileUtil
import java.io.File
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class AssetsResourceManager private constructor() {
    /**
     * Taken from the application context so the singleton holds no activity. CommonUtil2 must
     * already have its app context when the manager is first created.
     */
    private val appContext: Context = CommonUtil2.getInstance().appContext.applicationContext
    private val assets: AssetManager = appContext.assets
    /**
     * An empty list means not loaded yet, so an asset that yields no entries is rebuilt on every
     * call.
     */
    private val colorList = mutableListOf<String>()
    private val textureList = mutableListOf<String>()
    private val hairList = mutableListOf<ResourceData>()
    private val ageList = mutableListOf<ResourceData>()

    companion object {
        // Holder is initialised on first access, so the manager and its asset reads are created
        // lazily.
        val instance: AssetsResourceManager = Holder.instance
    }

    // Holds the single shared instance
    private object Holder {
        val instance = AssetsResourceManager()
    }

    /**
     * Reads a JSON array of colour strings and prefixes each with '#', so "FF8800" becomes
     * "#FF8800". Empty entries are skipped. A missing asset or a non-array body throws.
     */
    private fun loadTextColors(): MutableList<String> {
        val colorList = mutableListOf<String>()
        val data: String = FileUtil.readString(assets.open("stroke/color/text_color.json"))
        val array = JSONArray(data)
        val size = array.length()
        for (i in 0 until size) {
            val colorValue = array.optString(i)
            if (colorValue.isNotEmpty()) {
                colorList += "#${colorValue}"
            }
        }

        return colorList
    }

    /**
     * Builds 30 fixed paths, stroke/texture/texture1.jpg through texture30.jpg. The folder is not
     * listed, so any added file needs its name added here.
     */
    private fun buildTextureList(): MutableList<String> {
        val textureList = mutableListOf<String>()
        val fileNames = arrayOf(
            "texture1.jpg", "texture2.jpg", "texture3.jpg", "texture4.jpg",
            "texture5.jpg", "texture6.jpg", "texture7.jpg", "texture8.jpg", "texture9.jpg", "texture10.jpg",
            "texture11.jpg", "texture12.jpg", "texture13.jpg", "texture14.jpg", "texture15.jpg", "texture16.jpg",
            "texture17.jpg", "texture18.jpg", "texture19.jpg", "texture20.jpg", "texture21.jpg", "texture22.jpg",
            "texture23.jpg", "texture24.jpg", "texture25.jpg", "texture26.jpg", "texture27.jpg", "texture28.jpg",
            "texture29.jpg", "texture30.jpg"
        )
        val list = fileNames.map {
            "stroke/texture/${it}"
        }
        textureList += list


        return textureList
    }

    /**
     * Each subfolder of age becomes one entry with its thumb.png and a display name taken from its
     * Config file.
     */
    fun loadAgeList(resultBlock: (List<ResourceData>) -> Unit) {
        if (ageList.isEmpty()) {
            GlobalScope.launch {
                val ageList = mutableListOf<ResourceData>()
                // Locale key such as "en_US". With no country it ends in an underscore, as "en_",
                // and only matches a key written that way; otherwise "default" is used.
                val lang = "${Locale.getDefault().language}_${Locale.getDefault().country}"
                val list = assets.list("age")
                if (list != null) {
                    for (name in list) {
                        val path = "age${File.separator}${name}"
                        var text = FileUtil.readString(assets.open(path + File.separator + "Config"))
                        var nameText = ""
                        // An empty Config, or one with no name object, leaves the name empty.
                        if (!TextUtils.isEmpty(text)) {
                            val json = JSONObject(text)
                            val obj = json.optJSONObject("name")
                            nameText = if (obj != null) {
                                if (obj.has(lang)) {
                                    obj.optString(lang)
                                } else {
                                    obj.optString("default")
                                }
                            } else {
                                ""
                            }
                        }
                        ageList += ResourceData("${path}${File.separator}thumb.png", path, true, nameText)
                    }
                }
                // Another call may have finished first. Only an empty cache is filled, so this
                // call's list is dropped and both callers receive the same stored list.
                synchronized(this@AssetsResourceManager) {
                    if (this@AssetsResourceManager.ageList.isEmpty()) {
                        this@AssetsResourceManager.ageList += ageList
                    }
                }
                // Runs on the coroutine's worker thread, not the caller's. The cached branch below
                // calls back on the caller's thread.
                resultBlock.invoke(this@AssetsResourceManager.ageList)
            }
        } else {
            resultBlock.invoke(ageList)
        }
    }

    /**
     * Unlike the age and hair loaders, this one reads the file while holding the lock, so
     * concurrent first calls wait instead of reading twice.
     */
    fun loadColorList(resultBlock: (List<String>) -> Unit) {
        if (colorList.isEmpty()) {
            GlobalScope.launch {
                synchronized(this@AssetsResourceManager) {
                    if (colorList.isEmpty()) {
                        colorList += loadTextColors()
                    }
                }
                resultBlock.invoke(colorList)
            }
        } else {
            resultBlock.invoke(colorList)
        }
    }

    fun loadHairList(resultBlock: (List<ResourceData>) -> Unit) {
        if (hairList.isEmpty()) {
            GlobalScope.launch {
                val colors = mutableListOf<String>()
                // Config lists folder names. Each name becomes hairColor/<name>, which is read for
                // its string.json and thumb.jpg.
                var data: String = FileUtil.readString(assets.open("hairColor${File.separator}Config"))
                val array = JSONArray(data)
                val size = array.length()
                for (i in 0 until size) {
                    val colorValue = array.optString(i)
                    if (colorValue.isNotEmpty()) {
                        colors += colorValue
                    }
                }
                val hairList = mutableListOf<ResourceData>()
                val lang = "${Locale.getDefault().language}_${Locale.getDefault().country}"
                colors.forEachIndexed { index, color ->
                    val path = "hairColor${File.separator}${color}"
                    var nameStr: String? = FileUtil.readString(assets.open("${path}${File.separator}string.json"))
                    var text = ""
                    if (!TextUtils.isEmpty(nameStr)) {
                        val temp = JSONObject(nameStr)
                        // Localised name by the same language_country key, else "default".
                        text = if (temp.has(lang)) temp.optString(lang) else temp.optString("default")
                    }
                    // Only the entry at index 1, the second folder listed, gets false as the third
                    // argument; all others get true.
                    hairList += ResourceData("hairColor${File.separator}${color}${File.separator}thumb.jpg", path, index != 1, text)
                }
                synchronized(this@AssetsResourceManager) {
                    if (this@AssetsResourceManager.hairList.isEmpty()) {
                        this@AssetsResourceManager.hairList += hairList
                    }
                }
                resultBlock.invoke(this@AssetsResourceManager.hairList)
            }
        } else {
            resultBlock.invoke(hairList)
        }
    }

    /**
     * Same pattern as loadColorList, but the list comes from fixed names and reads no asset.
     */
    fun loadTextureList(resultBlock: (List<String>) -> Unit) {
        if (textureList.isEmpty()) {
            GlobalScope.launch {
                synchronized(this@AssetsResourceManager) {
                    if (textureList.isEmpty()) {
                        textureList += buildTextureList()
                    }
                }
                resultBlock.invoke(textureList)
            }
        } else {
            resultBlock.invoke(textureList)
        }
    }
}
