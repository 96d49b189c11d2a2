/*
 * Implements the stroke component interface with empty bodies. Neither getStrokeWithoutUI overload
 * calls finishBlock, and getStrokeResult returns null. The color, mask, paint, type, width and
 * texture setters discard their input, so nothing carries from one call to the next. The bitmap
 * pool accessors hand off to the interface defaults.
 */
package app.melleza

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import com.calnonex.component.base.component.edit.param.StrokeEditParam
import com.calnonex.component.base.component.stroke.IStrokeCallback
import com.calnonex.component.base.component.stroke.IStrokeComponent
import com.calnonex.component.base.component.stroke.IStrokeConfig
import com.calnonex.component.base.component.stroke.StrokeType
import pool.BmpPool

class StrokeComponentStub : IStrokeComponent {
    override fun getBmpPool(): BmpPool {
        return super.getBmpPool()
    }

    override fun setBmpPool(bmpPool: BmpPool?) {
        return super.setBmpPool(bmpPool)
    }

    override fun getStrokeResult(): Bitmap? {
        return null
    }

    override fun clearRes() {
    }

    /**
     * Neither overload of this method invokes finishBlock, so no stroked bitmap is delivered for
     * either the mask-and-paths form or the param form.
     */
    override fun getStrokeWithoutUI(
        maskBitmap: Bitmap,
        context: Context,
        rootPath: String,
        outlinePath: String,
        finishBlock: (Bitmap) -> Unit
    ) {
    }

    override fun getStrokeWithoutUI(strokeEditParam: StrokeEditParam, finishBlock: (Bitmap) -> Unit) {
    }

    override fun setStrokeConfig(config: IStrokeConfig) {
    }

    /**
     * This and the following strokeWith setters keep nothing, so there is no stroke result to
     * recompute.
     */
    override fun strokeWithNewColor(color: Int) {
    }

    override fun strokeWithNewMask(maskBitmap: Bitmap) {
    }

    override fun strokeWithNewPaint(paint: Paint) {
    }

    override fun strokeWithNewType(strokeType: StrokeType) {
    }

    override fun strokeWithNewStrokeWidth(strokeWidth: Float) {
    }

    override fun strokeWithTexture(texture: Bitmap) {
    }

    override fun strokeWithTexture(context: Context, texturePath: String) {
    }

    override fun setStrokeCallback(callback: IStrokeCallback?) {
    }
}
