package com.cydelor.base.bean

/**
 * The designers whose templates the app shows, each with the templates they made.
 */
data class DesignerBean(var designers: MutableList<Designer>? = null) {

    data class Designer(
        var designerName: String? = null,
        var resIds: List<Int>? = null,
    ) {
        companion object {
            /** The designers known to the app; each template's designer is looked up here. */
            val designers: MutableList<Designer> = mutableListOf()
        }
    }
}
