package com.cydelor.editor.stroke

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Base view of an edit panel, holding its confirm and close callbacks.
 */
abstract class EditBaseView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle), View.OnClickListener {

    var mActivity: Activity? = null

    /**
     * confirm Callback
     */
    var confirmBlock: ((Array<Bitmap>) -> Unit)? = null

    /**
     * close callback
     */
    var closeEditBlock: (() -> Unit)? = null

    /**
     * Reading this before a subclass assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var subRootView: View

    /**
     * No ids are matched here, so clicks do nothing unless a subclass overrides this method.
     */
    override fun onClick(v: View) {
        when (v.id) {
            else -> {}
        }
    }

}
