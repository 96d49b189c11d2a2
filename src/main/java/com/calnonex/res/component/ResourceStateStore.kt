/*
 * Keeps each ResourceState as JSON in one private preferences file, keyed by its resName, so
 * saving again under the same name replaces the earlier state.
 */
package com.calnonex.res.component

import android.content.Context
import app.json.JsonUtils
import com.calnonex.component.base.component.res.ResourceState

/** The download state of each resource, kept across runs (one preferences entry per name). */
class ResourceStateStore private constructor() {

    fun loadResourceState(context: Context, resName: String): ResourceState? =
        JsonUtils.fromJson(prefs(context).getString(resName, null), ResourceState::class.java)

    fun saveResourceState(context: Context, state: ResourceState) {
        // apply() updates the preferences in memory at once and writes them to disk in the
        // background.
        prefs(context).edit().putString(state.resName, JsonUtils.toJson(state)).apply()
    }

    /**
     * Using the application context means no Activity is held.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("res_component_states", Context.MODE_PRIVATE)

    companion object {
        private val instance = ResourceStateStore()

        @JvmStatic
        fun getInstance(): ResourceStateStore = instance
    }
}
