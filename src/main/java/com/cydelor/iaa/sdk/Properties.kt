/*
 * Holds three IaaCounter singletons, each with its own key, all sharing IaaTimeStore.store.
 */
package com.cydelor.iaa.sdk

import com.cydelor.iaa.sdk.common.IaaCounter

object Properties {
    /**
     * By lazy builds each counter on first access, so IaaTimeStore.store is read only then.
     */
    val preview: IaaCounter by lazy {
        IaaCounter("iaa_key_preview_resource_pressions", IaaTimeStore.store)
    }
    val edit: IaaCounter by lazy {
        IaaCounter("iaa_key_edit_resource_pressions", IaaTimeStore.store)
    }
    val makeVideo: IaaCounter by lazy {
        IaaCounter("iaa_key_make_video_pressions", IaaTimeStore.store)
    }
}
