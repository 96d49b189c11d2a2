/*
 * Loads filter definitions from an asset JSON config on a background coroutine and keeps them in
 * one process-wide instance, which also answers lookups by filter path. parseFiltersAsync cancels
 * any running parse. If a load has already finished it answers from the cached list; otherwise it
 * launches loadFilters. loadFilters reads the config, expands each asset resource into Filter
 * objects, swaps both lists under the filters lock, then posts the listener callback through
 * handler with a snapshot.
 */
package com.cydelor.editor.filter

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cydelor.mediabridgelib.bean.Filter
import com.cydelor.base.util.FileUtil as VibeFileUtil
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FilterResourceManager private constructor() {
    /**
     * Set by the parse coroutine once loadFilters returns, even when the config was empty, so
     * later calls answer from the cached (possibly empty) list without rereading assets.
     */
    private var filtersLoaded = false

    /**
     * Matched by isPresetFilter with exact, case-sensitive comparison; independent of what the
     * config loads.
     */
    private val presetFilterNames: ArrayList<String> = arrayListOf(
            "Miracle",
            "C2",
            "Happiness",
            "Purity",
            "C5",
            "B&W",
            "Simple2",
            "Simple3"
    )

    private val resources = ArrayList<FilterResource>()
    private val filters = ArrayList<Filter>()
    private var parseJob: Job? = null

    /**
     * Built without a Looper argument, so posted callbacks run on the looper of the thread that
     * first reaches getInstance.
     */
    private val handler = Handler()

    private fun cancelParse() {
        parseJob?.cancel()
        parseJob = null
    }

    /**
     * Returns null when the file reads empty; each parsed entry is flagged as an asset resource,
     * the flag loadFilters checks before expanding it.
     */
    private fun readFilterConfig(context: Context): List<FilterResource>? {
        val FILTER_CONFIG_FILE =
            FilterConstants.FILTER_ASSET_DIR + "/config.json"
        val json = VibeFileUtil.readStringFromFile(context.applicationContext, FILTER_CONFIG_FILE, false)
        if (TextUtils.isEmpty(json)) {
            return null
        }
        val type = object : TypeToken<List<FilterResource>>() {}.type
        val res = Gson().fromJson<List<FilterResource>>(json, type)
        for (it in res) {
            it.isAssetResource = true
        }
        return res
    }


    private fun loadFilters(context: Context, listener: FilterListener?) {
        val loadedFilters = ArrayList<Filter>()

        val appContext = context.applicationContext

        val res = readFilterConfig(appContext)
        if (res != null) {
            for (resource in res) {
                if (resource.isAssetResource) {
                    val list = resource.getFilters(appContext)
                    loadedFilters.addAll(list)
                }
            }
        }
        // Both lists are replaced together under one lock so readers never mix resources of one
        // load with filters of another; a missing config leaves both empty.
        synchronized(filters) {
            resources.clear()
            filters.clear()
            if (res != null) {
                resources.addAll(res)
                filters.addAll(loadedFilters)
            }
        }
        // No callback is posted when the config was missing, so the listener is never told about
        // that load.
        if (res != null && listener != null) {
            handler.post(FiltersReadyRunnable(listener, this))
        }
    }

    fun findFilterByPath(path: String?): Filter? {
        if (path == null || path.isEmpty()) {
            return null
        }
        synchronized(filters) {
            for (filter in filters) {
                if (filter.path == path) {
                    return filter
                }
            }
        }
        return null
    }

    fun isPresetFilter(filterName: String): Boolean {
        return presetFilterNames.contains(filterName)
    }

    fun parseFiltersAsync(context: Context, listener: FilterListener?) {
        // A newer request cancels the previous coroutine before starting, so only the latest
        // listener is meant to be served.
        cancelParse()
        synchronized(filters) {
            if (filtersLoaded) {
                listener?.onFiltersLoaded(filters, true)
                return
            }
            //后台线程读取文件并解析
            parseJob = GlobalScope.launch {
                loadFilters(context.applicationContext, listener)
                filtersLoaded = true
            }
        }
    }

    companion object {
        private val instance = Holder.instance

        @JvmStatic
        fun getInstance() = instance
    }

    private object Holder {
        val instance = FilterResourceManager()
    }

    interface FilterListener {
        fun onFiltersLoaded(filters: List<Filter>, loaded: Boolean)
    }

    private class FiltersReadyRunnable(val listener: FilterListener, val manager: FilterResourceManager) : Runnable {
        override fun run() {
            // Copies under the lock so the listener iterates a list a later reload cannot change.
            val snapshot = synchronized(manager.filters) { ArrayList(manager.filters) }
            this.listener.onFiltersLoaded(snapshot, true)
        }
    }
}
