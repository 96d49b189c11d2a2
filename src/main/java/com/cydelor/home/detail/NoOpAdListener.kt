/*
 * Dialog action callback whose close action does nothing.
 */
package com.cydelor.home.detail

import app.ads.ShadowAdDialog

/**
 * 空操作的回调
 */
class NoOpAdListener : ShadowAdDialog.ActionCallback {
    override fun onCloseAction() {
        // 空实现
    }
}
