/*
 * Builds the common request parameters: the app version code, the package name, a fixed platform
 * value and the stored user id.
 */
package com.cydelor.base.net

import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.AppVersionUtils
import com.cydelor.base.KeyValueStore

internal object DefaultRequestParams : () -> Map<String, String> {

    /**
     * Rebuilt on every call, so a new user id appears at once.
     */
    override fun invoke(): Map<String, String> {
        return mapOf(
            "version" to AppVersionUtils.getVersionCode(AppContextHolder.getContext()).toString(),
            "cp" to AppContextHolder.getContext().packageName,
            "platform" to "1", // 平台：Android-1
            "userId" to KeyValueStore.getInstance().getUserId().orEmpty(),
        )
    }
}
