package com.cydelor.editor

import android.graphics.Bitmap
import com.cydelor.editor.view.SeekBarLayout

/**
 * One tool of the component editor (spiral, background, stroke): a panel under the picture that
 * edits the template's layer and says whether its choice is ready (a charged one) and whether it
 * still works.
 */
interface EditComponent {
    fun bindSeekBar(seeker: SeekBarLayout)

    /** Lets go of a bitmap the panel held (an old one it replaces, or its own at the end). */
    fun setBitmap(bitmap: Bitmap?)

    fun setEditable(isEditable: Boolean)

    fun applyCutout(originBitmap: Bitmap): Boolean

    fun isReady(): Boolean

    fun runWhenReady(runnable: Runnable)

    fun onDestroy()

    fun isTouchable(): Boolean

    fun isLocked(): Boolean
}
