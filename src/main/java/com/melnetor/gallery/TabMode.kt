package com.melnetor.gallery

/**
 * Because retention is SOURCE, allowed values are checked only by tooling, never at runtime.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class TabMode {
    companion object {
        const val TAB_PHOTO = 0
        const val TAB_VIDEO = 1
        const val TAB_PORTRAIT = 2
    }

}
