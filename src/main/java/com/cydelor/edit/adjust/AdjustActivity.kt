package com.cydelor.edit.adjust

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import com.calnonex.component.base.ComponentFactory
import com.cydelor.base.BaseEditActivity
import com.cydelor.edit.EditResourceIds
import com.cydelor.edit.LayoutRes
import immersion.ImmersionCallback

/**
 * Adjust page of the video template editor (/edit/combineadjust): the photo of one slot
 * ("key_mv_layer") is moved and scaled in the template's static edit view. The page always closes
 * with RESULT_CANCELED and "key_mv_adjust_cancel": true when the change is dropped (the editor
 * reverts it), false when it was kept (saved here, the editor rebuilds its preview).
 */
class AdjustActivity : BaseEditActivity(), ImmersionCallback {

    private val melleZa get() = ComponentFactory.instance.melleZaComponent

    override fun getPagePath(): String = "/edit/combineadjust"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.adjust)
        melleZa?.initManualMelleZaView(
            findViewById<ViewGroup>(EditResourceIds.preview_container),
            findViewById<ViewGroup>(EditResourceIds.layout_fg),
            findViewById<ViewGroup>(EditResourceIds.hint_frame)
        )
        intent.getStringExtra("key_mv_layer")?.let { melleZa?.hideLayersExcludeRefLayers(it) }
        findViewById<android.view.View>(EditResourceIds.icon_close).setOnClickListener { close(cancel = true) }
        findViewById<android.view.View>(EditResourceIds.icon_confirm).setOnClickListener {
            melleZa?.saveAdjustEdit()
            close(cancel = false)
        }
    }

    private fun close(cancel: Boolean) {
        setResult(Activity.RESULT_CANCELED, Intent().putExtra("key_mv_adjust_cancel", cancel))
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        close(cancel = true)
    }
}
