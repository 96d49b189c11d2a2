// Stand-in for the render SDK's colour filter parameters (effect.FilterParam): the filter's
// resource path, strength and textures. Applying it draws the effect texture ("texture1", when
// given) over the picture, by percent, then tones the result by strength and intensity.
package effect

import android.graphics.Bitmap

open class FilterParam : EffectState() {
    override fun apply(src: Bitmap): Bitmap {
        var out = src
        val texture = (params["texture1"] ?: uniforms["texture1"]) as? Bitmap
        if (texture != null && !texture.isRecycled) out = blend(src, texture, percent)
        if ((path ?: filterPath).isNullOrEmpty()) return out
        return withMatrix(out, toneMatrix(strength * intensity))
    }
}
