/*
 * Implements the sticker component interface with empty bodies. Creation, copy and restore all
 * return null, and add and remove leave the container untouched. Border styling and option flags
 * are not stored. The bitmap pool accessors hand off to the interface defaults.
 */
package app.melleza

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import com.calnonex.component.base.component.sticker.IStickerComponent
import com.calnonex.component.base.component.sticker.IStickerConfig
import com.calnonex.component.base.component.sticker.IStickerView
import pool.BmpPool

class StickerComponentStub : IStickerComponent {
    override fun getBmpPool(): BmpPool {
        return super.getBmpPool()
    }

    override fun setBmpPool(bmpPool: BmpPool?) {
        return super.setBmpPool(bmpPool)
    }

    override fun createSticker(context: Context): IStickerView? {
        return null
    }

    override fun addSticker(container: ViewGroup, stickerView: IStickerView) {
    }

    override fun removeSticker(container: ViewGroup, stickerView: IStickerView) {
    }

    /**
     * Returns null instead of a copy, so a caller cannot add the result back into the container.
     */
    override fun copySticker(container: ViewGroup, stickerView: IStickerView): IStickerView? {
        return null
    }

    override fun setStickerBorderWidth(width: Int) {
    }

    override fun setStickerBorderColor(color: Int) {
    }

    override fun setStickerBorderIcon(firstIcon: Int, secondIcon: Int, thirdIcon: Int, fourthIcon: Int) {
    }

    override fun enableFullScreenGesture(enable: Boolean) {
    }

    override fun enableDeleteOption(enable: Boolean) {
    }

    override fun enableCopyOption(enable: Boolean) {
    }

    override fun enableScaleOption(enable: Boolean) {
    }

    /**
     * The config is ignored and null is returned, so restoring saved stickers yields nothing.
     */
    override fun restoreSticker(container: ViewGroup, config: IStickerConfig): IStickerView? {
        return null
    }

    /**
     * No frame is drawn for any time or size; callers receive null.
     */
    override fun drawFrame(
        stickerView: IStickerView,
        time: Long,
        outputWidth: Int,
        outputHeight: Int
    ): Bitmap? {
        return null
    }
}
