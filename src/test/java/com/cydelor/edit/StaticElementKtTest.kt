/*
 * Checks that compressing a static element's local target image points the element at a new file
 * and leaves its effect path unchanged. Native graphics mode makes Robolectric encode and decode
 * real pixels, so the 3000 by 100 PNG written to the cache directory is a genuine image for the
 * compression to read.
 */
package com.cydelor.edit

import android.graphics.Bitmap
import com.cydelor.base.bean.StaticElement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StaticElementKtTest {

    @Test
    fun compressingTheTargetReplacesTheTargetAndKeepsTheEffect() {
        val app = RuntimeEnvironment.getApplication()
        val target = File(app.cacheDir, "target.png").apply {
            outputStream().use { Bitmap.createBitmap(3000, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.path
        val element = StaticElement().apply { setLocalImageTargetPath(target); setLocalImageEffectPath("effect.jpg") }
        element.compressLocalImageTarget(app)
        // Only the change of path is checked, not the new file's size or contents.
        assertNotEquals(target, element.getLocalImageTargetPath())
        assertEquals("effect.jpg", element.getLocalImageEffectPath())
    }
}
