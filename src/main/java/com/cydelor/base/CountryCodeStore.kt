/*
 * Persists a country code and its update time in preferences through a lazily created singleton,
 * and picks one display string out of multilingual name data. The language comes from
 * getLanguage2, where a language saved in AppConfigCache overrides the device's. getLocalizedText
 * parses a JSON object keyed by language: it tries the exact key, then the fallback chain in
 * pickLocalizedString, then returns its input. getLocalizedName scans the raw text for a quoted
 * key, so it also works on text that is not valid JSON.
 */
package com.cydelor.base

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.text.TextUtils
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.PreferenceUtils
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * 存贮国家代码
 */
class CountryCodeStore private constructor(private val context: Context) {

    /** 获取国家码 */
    fun getCountryCode(): String? {
        // An unset key yields the empty default, which resolveCountry treats the same as no code.
        return PreferenceUtils.getParam(context, "country_code", "")
    }

    /** 获取国家码更新时间 */
    fun getCountyCodeUpdateDate(): Long? {
        return PreferenceUtils.getParam(context, "county_code_update_date", 0L)
    }

    /** 设置国家码 */
    fun setCountryCode(value: String?) {
        PreferenceUtils.setParam(context, "country_code", value)
    }

    /** 设置国家码更新时间 */
    fun setCountyCodeUpdateDate(value: Long?) {
        PreferenceUtils.setParam(context, "county_code_update_date", value)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: CountryCodeStore? = null

        /**
         * The first call fixes the statically held context, which the lint suppression covers;
         * later calls return that instance and ignore their argument.
         */
        fun getInstance(appContext: Context): CountryCodeStore? {
            if (instance == null) {
                instance = CountryCodeStore(appContext)
            }
            return instance
        }

        // The names that screens call these by.
        fun getCountryNamesById(jsonStr: String?) = getLocalizedText(jsonStr)
        fun getLocalString(context: Context, string: String?) = getLocalizedName(context, string)
        fun resolveName(context: Context, string: String?) = getLocalizedName(context, string)
        fun getCountryCode(): String = getInstance(AppContextHolder.getContext())?.getCountryCode() ?: ""
        fun setCountryCode(code: String?) = getInstance(AppContextHolder.getContext())?.setCountryCode(code)
        /**
         * Computed on each read, so a language saved through saveLanguage applies at the next
         * access.
         */
        val language: String get() = getLanguage2()

        /**
         * Returns its input when it is empty, is not a JSON object, or has no usable value, so
         * plain names pass through. With language en, {"en":"Hi","cn":"X"} gives Hi by exact key;
         * with fr, pickLocalizedString returns Hi from en.
         */
        fun getLocalizedText(jsonStr: String?): String? {
            var temp = ""
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    val localeTextJson = JSONObject(jsonStr)
                    //名称返回逻辑，先判断c当前语言是否存在，如果当前语言存在则直接返回，
                    //如果当前语言不存在，则按语言类型区分处理：中文，取对应地区的值，如果地区值不存在，则取中文，如果中文不存在，取英文
                    //非中文：取英文，如果英文不存在取中文
                    val languages: Iterator<String> = localeTextJson.keys()
                    //使用两个字母区分语言
                    val language: String = getLanguage2()
                    Logger2.log("UtilForLocale", "language = ${language}")
                    while (languages.hasNext()) {
                        val key = languages.next()
                        // Keys are compared exactly and case-sensitively, so EN or en-US does not
                        // match en.
                        if (TextUtils.equals(language, key)) {
                            temp = localeTextJson.getString(key)
                            break
                        }
                    }
                    // A matched but empty value is treated as missing and goes to the fallback
                    // chain.
                    if (TextUtils.isEmpty(temp)) {
                        temp = pickLocalizedString(localeTextJson, language)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: ClassCastException) {
                    e.printStackTrace()
                }
            }
            if (!TextUtils.isEmpty(temp)) {
                return temp
            }
            return jsonStr
        }


        /**
         * 如果zh:繁体，中文：cn，台湾：tw。
         */
        fun getLocalizedName(context: Context, string: String?): String? {
            // For zh the key comes from the stored country code, not the locale: TW selects tw and
            // any other value, including none, selects cn; other languages use their own code as
            // the key.
            if (string != null && !"".equals(string, ignoreCase = true)) {
                val language: String = getLanguage2()
                if ("zh".equals(language, ignoreCase = true)) {
                    var country = getInstance(context)?.getCountryCode() ?: "cn"
                    return if ("TW".equals(country, ignoreCase = true)) {
                        extractValue("tw\":\"", string);
                    } else {
                        extractValue("cn\":\"", string);
                    }

                } else {
                    return extractValue(language, string)
                }
            }
            return null
        }


        fun getLanguage2(): String {
            var language = Locale.getDefault().language
            val appLanguage = AppConfigCache.appStorage.getAppLanguage("");
            if (!TextUtils.isEmpty(appLanguage)) {
                language = appLanguage
            }
            return language
        }

        fun getCountry(): String {
            // Reads the system configuration, so the result ignores both the app language setting
            // and the stored country code; it is empty when the locale has no country.
            val locale: Locale? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Resources.getSystem().configuration.getLocales().get(0)
            } else {
                Resources.getSystem().configuration.locale
            }
            return locale?.country ?: ""
        }


        /**
         * Null leaves the saved language untouched; an empty string is saved and then ignored by
         * getLanguage2, which restores the device language.
         */
        fun saveLanguage(language: String?) {
            if (language != null) {
                AppConfigCache.appStorage.setAppLanguage(language)
            }
        }

        /**
         * Callers may pass a bare key or one already ending in the ":" separator, as the zh branch
         * does; removeSuffix makes both build the same marker. Returns null when the marker is
         * absent or no closing quote follows.
         */
        private fun extractValue(language: String, nameString: String): String? {
            // The quoted key plus the `":"` separator is matched, with no spaces allowed. For
            // {"en":"Hi"}, `"en":"` is at 1, so the value starts at 7 and runs to the next quote,
            // giving Hi.
            val marker = "\"" + language.removeSuffix("\":\"") + "\":\""
            val keyIndex = nameString.indexOf(marker)
            if (keyIndex == -1) {
                return null
            }
            val startIndex = keyIndex + marker.length
            if (startIndex > nameString.length) {
                return null
            }
            val temp = nameString.substring(startIndex, nameString.length)
            val endIndex: Int = temp.indexOf("\"")
            if (endIndex != -1) {
                return temp.substring(0, endIndex)
            }
            return null
        }


        /**
         * Used only when the exact language key is missing. For zh, a TW system country prefers
         * zh-TW and a CN country prefers cn, then cn, zh-TW, en are tried in turn; other languages
         * try en, then cn. For zh with country HK and {"zh-TW":"A","en":"B"}, the result is A.
         */
        private fun pickLocalizedString(localeTextJson: JSONObject, language: String?): String {
            var temp = ""
            if (TextUtils.equals(language, "zh")) {
                val country = getCountry()
                Logger2.log("UtilForLocale", "country = ${country}")
                if ("tw".equals(country, ignoreCase = true)
                    && localeTextJson.has("zh-TW")
                ) {
                    temp = localeTextJson["zh-TW"] as String
                } else if ("cn".equals(country, ignoreCase = true)
                    && localeTextJson.has("cn")
                ) {
                    temp = localeTextJson["cn"] as String
                }
                if (TextUtils.isEmpty(temp)) {
                    if (localeTextJson.has("cn")) {
                        temp = localeTextJson["cn"] as String
                    } else if (localeTextJson.has("zh-TW")) {
                        temp = localeTextJson["zh-TW"] as String
                    } else if (localeTextJson.has("en")) {
                        temp = localeTextJson["en"] as String
                    }
                }
            } else {
                // 不是中文
                if (localeTextJson.has("en")) {
                    temp = localeTextJson["en"] as String
                } else if (localeTextJson.has("cn")) {
                    temp = localeTextJson["cn"] as String
                }
            }
            return temp
        }
    }


}
