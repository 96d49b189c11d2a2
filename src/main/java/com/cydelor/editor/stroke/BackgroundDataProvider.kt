package com.cydelor.editor.stroke

import com.cydelor.common.utils.AppContextHolder
import com.cydelor.fxeditor.R

/**
 * The backgrounds of the background panel: the "None" and custom entries at 0 and 1, then each
 * picture of the assets folder [DIR].
 */
class BackgroundDataProvider private constructor() {

    fun getBackgroundItems(): List<BackgroundItem> {
        val items = mutableListOf(
            BackgroundItem("", "None", R.string.str_home_title_background, R.color.edit_component_background_label),
            BackgroundItem("", "custom", R.string.str_background_custom, R.color.edit_component_background_label)
        )
        val names = AppContextHolder.getContext().assets.list(DIR).orEmpty().sorted()
        names.forEach {
            items += BackgroundItem("$DIR/$it", "$DIR/$it", R.string.str_home_title_background, R.color.edit_component_background_label)
        }
        return items
    }

    companion object {
        const val DIR = "stroke/background"
        private val INSTANCE by lazy { BackgroundDataProvider() }

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
