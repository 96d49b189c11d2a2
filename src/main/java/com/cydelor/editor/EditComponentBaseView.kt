/*
 * Gives editor components a ConstraintLayout base with default EditComponent behaviour. Setting a
 * bitmap and applying a cutout are passed to BitmapHelper together with this view. The other
 * methods do nothing or report false until a subclass overrides them.
 */
package com.cydelor.editor

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.cydelor.editor.cutout.CutoutLayer
import com.cydelor.editor.view.SeekBarLayout

open class EditComponentBaseView constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)  :ConstraintLayout(context, attrs,defStyleAttr),EditComponent {

    /**
     * Callbacks set by the owner for subclasses to use; nothing in this class invokes them.
     */
    var mTouchEnable: ((behavior : String)->Unit)? = null
    var mLayerProvider: (()-> CutoutLayer?)? = null

    override fun bindSeekBar(seeker: SeekBarLayout) {

    }

    override fun setBitmap(bitmap: Bitmap?) {
        BitmapHelper.setBitmap(this, bitmap)
    }

    override fun setEditable(isEditable: Boolean) {
    }

    override fun applyCutout(originBitmap: Bitmap): Boolean {
        return BitmapHelper.applyCutout(this,originBitmap)
    }

    override fun isReady(): Boolean {
        return  false
    }

    /**
     * By default the runnable is dropped, consistent with isReady returning false.
     */
    override fun runWhenReady(runnable: Runnable) {
        return
    }

    override fun onDestroy() {
    }

    override fun isTouchable(): Boolean {
        return false
    }

    override fun isLocked(): Boolean {
        return false
    }
}
