package com.cydelor.iaa.sdk

import analytics.Analytics
import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.cydelor.common.utils.Logger2
import com.cydelor.iaa.sdk.common.IaaInitializer
import com.cydelor.iaa.sdk.constant.EventGroup
import com.cydelor.iaa.sdk.database.EventRecord
import com.cydelor.iaa.sdk.preference.PreferenceProvider
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * The IAA (ad value) SDK: it follows the app's events (as an Analytics sink) and tells the
 * attribution and analytics channels, by events of its own, how valuable a new user is.
 *
 * - Ad value: in the first day, each ad impression ("Ad_Impression_Revenue") adds its revenue and
 *   count; when the user's eCPM or impression count reaches a top tier of the user's country
 *   (OneDayEcpm, One_Day_Ipu configs), the tier's event (EventGroup) is logged, once.
 * - Template clicks (IaaEventHelper) are counted the same way against One_Day_Mtc.
 * - Auto IAA rules (AutoIAAV2Configuration): the events they select are recorded in the event
 *   database, and a rule whose conditions hold logs its event, once.
 *
 * The configs come from the IAA config server ([init]'s configUrl, a setting: "<url>/<name>"
 * answers one IaaResponse) and are kept for the next start.
 */
object IaaSdk {
    private const val TAG = "IaaSdk"
    private const val KEY_COUNTRY = "iaa_country"
    private const val KEY_REVENUE = "iaa_one_day_revenue"
    private const val KEY_IMPRESSIONS = "iaa_one_day_impressions"
    private const val KEY_FIRED = "iaa_fired_"
    private const val KEY_CONFIG = "iaa_config_"
    const val AD_REVENUE_EVENT = "Ad_Impression_Revenue"

    private val configTypes = mapOf(
        "oneDayEcpm" to OneDayEcpm::class.java,
        "oneDayIpu" to One_Day_Ipu::class.java,
        "oneDayMtc" to One_Day_Mtc::class.java,
        "oneDayEtc" to One_Day_Etc::class.java,
        "autoIaaV2" to AutoIAAV2Configuration::class.java,
    )
    private val configs = HashMap<String, Any?>()
    private val client by lazy { OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build() }
    private val sink = object : Analytics.Sink {
        override fun onEvent(name: String, params: Bundle) {
            if (IaaInitializer.appContext == null) return
            IaaInitializer.executor.execute { onEventOnWorker(name, params) }
        }
    }

    private val store get() = PreferenceProvider.getPreference()

    /** Starts the SDK (the program's start calls it; the first activity does when nothing has). */
    @JvmStatic
    @JvmOverloads
    fun init(context: Context, configUrl: String = "", enableAutoConfig: Boolean = true) {
        IaaInitializer.init(context.applicationContext ?: context, enableAutoConfig)
        Analytics.addSink(sink)
        IaaInitializer.executor.execute {
            IaaInitializer.initTimeWindows()
            configTypes.keys.forEach { loadConfig(it, configUrl) }
        }
    }

    private fun loadConfig(name: String, url: String) {
        val type = configTypes[name] ?: return
        parse(type, store.getString(KEY_CONFIG + name, null))?.let { configs[name] = it }
        if (url.isEmpty()) return
        val body = try {
            client.newCall(Request.Builder().url("$url/$name").build()).execute().use { if (it.isSuccessful) it.body?.string() else null }
        } catch (e: Exception) {
            Logger2.warn(TAG, "config $name: $e")
            null
        }
        parse(type, body)?.let {
            configs[name] = it
            store.putString(KEY_CONFIG + name, body)
        }
    }

    private fun parse(type: Class<out IaaResponse<*>>, json: String?): Any? {
        if (json.isNullOrEmpty()) return null
        return try {
            Gson().fromJson(json, type)?.takeIf { it.code == 0 }?.data
        } catch (e: Exception) {
            Logger2.warn(TAG, "bad config: $e")
            null
        }
    }

    @JvmStatic
    fun onResume(activity: Activity) {
        if (IaaInitializer.appContext == null) init(activity.application)
    }

    /** Keeps the SDK's values when the app may be left (the database-backed store saves now). */
    @JvmStatic
    fun onPause(activity: Activity) {
        if (IaaInitializer.appContext != null) PreferenceProvider.getSaveTask()?.run()
    }

    /** The user's country, which picks the tier values of the configs. */
    @JvmStatic
    fun setCountry(country: String) {
        if (IaaInitializer.appContext == null) return
        IaaInitializer.executor.execute { store.putString(KEY_COUNTRY, country) }
    }

    @JvmStatic
    fun saveCountry(context: Context, country: String) {
        if (IaaInitializer.appContext == null) init(context)
        setCountry(country)
    }

    internal fun onTemplateClick() {
        if (IaaInitializer.appContext == null) return
        IaaInitializer.executor.execute {
            IaaInitializer.runIfWithinOneDay {
                val count = Properties.makeVideo.increment()
                fireTiers(count.toDouble(), (configs["oneDayMtc"] as? One_Day_Mtc_Data)?.oneDayMTC, EventGroup.ofMakeVideoOneDay)
            }
        }
    }

    private fun onEventOnWorker(name: String, params: Bundle) {
        if (name == AD_REVENUE_EVENT) onAdImpression(params.getString("revenue")?.toDoubleOrNull() ?: 0.0)
        if (IaaInitializer.autoConfig) record(name, params)
    }

    private fun onAdImpression(revenue: Double) {
        IaaInitializer.runIfWithinOneDay {
            val sum = store.getDouble(KEY_REVENUE) + revenue
            val count = store.getInt(KEY_IMPRESSIONS, 0) + 1
            store.putDouble(KEY_REVENUE, sum)
            store.putInt(KEY_IMPRESSIONS, count)
            Logger2.debug(TAG, "one day revenue $sum, impressions $count")
            fireTiers(sum / count * 1000, (configs["oneDayEcpm"] as? One_Day_Ecpm_Data)?.oneDayECPM, EventGroup.ofEcpmOneDay)
            fireTiers(count.toDouble(), (configs["oneDayIpu"] as? One_Day_Ipu_Data)?.oneDayIPU, EventGroup.ofIPUOneDay)
        }
    }

    /** Logs the event of each tier the value reaches, of the user's country (or "ALL"). */
    private fun fireTiers(value: Double, slices: List<SliceCountryTop5f>?, names: Array<String>) {
        val country = store.getString(KEY_COUNTRY, "") ?: ""
        val slice = slices?.firstOrNull { it.country.equals(country, true) }
            ?: slices?.firstOrNull { it.country.equals("ALL", true) } ?: return
        slice.topValue.tiers().forEachIndexed { i, threshold ->
            if (i < names.size && threshold > 0 && value >= threshold) fireOnce(names[i])
        }
    }

    private fun fireOnce(eventName: String) {
        if (store.getBoolean(KEY_FIRED + eventName, false)) return
        store.putBoolean(KEY_FIRED + eventName, true)
        Logger2.info(TAG, "iaa event $eventName")
        Analytics.logEvent(eventName)
    }

    /** Records an event the auto IAA rules select, then checks those rules. */
    private fun record(name: String, params: Bundle) {
        val rules = (configs["autoIaaV2"] as? AutoIAA)?.conditions?.filter { it.selectEventName == name }
        if (rules.isNullOrEmpty()) return
        val json = JSONObject()
        params.keySet().forEach { json.put(it.lowercase(), params.get(it)?.toString()) }
        val dao = getEventDao()
        val record = EventRecord().apply {
            eventKey = name
            this.params = json.toString()
            count = (dao.queryEvents(name).firstOrNull()?.count ?: 0) + 1
        }
        dao.insertEvents(record)
        for (rule in rules) {
            val secondary = rule.secondaryConditions ?: emptyList()
            secondary.forEach { it.parent = rule }
            if (secondary.all { if (rule.isTouch()) it.isSatisfied(record) else it.isSatisfied() }) fireOnce(rule.eventName)
        }
    }
}
