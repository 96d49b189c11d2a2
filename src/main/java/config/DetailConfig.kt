package config

import category.CategoryUtils

/**
 * Defaults of the template preview.
 */
object DetailConfig {
    /** Height / width of a preview whose ratio is unknown (9:16, portrait). */
    const val defaultVideoRatio = 16f / 9f

    /** The status bar height measured by an earlier screen, null when none has. */
    val statusBarHeight: Int?
        get() = CategoryUtils.statusBarHeight
}
