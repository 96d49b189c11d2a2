// Stand-in for the render SDK's makeup parameters (effect.MakeupEffectParam): one resource path and
// strength per makeup part; applying it tints the picture by the strongest part in use.
package effect

import android.graphics.Bitmap
import android.graphics.ColorMatrix

class MakeupEffectParam : EffectParams() {
    private val paths = HashMap<Int, String>()
    private val strengths = HashMap<Int, Float>()

    fun setPath(part: Int, path: String) {
        paths[part] = path
    }

    fun setStrength(part: Int, strength: Float) {
        strengths[part] = strength
    }

    override fun apply(src: Bitmap): Bitmap {
        val s = paths.filterValues { it.isNotEmpty() }.keys.maxOfOrNull { strengths[it] ?: 0f } ?: 0f
        if (s <= 0f) return src
        val k = 1f + 0.3f * s.coerceIn(0f, 1f)
        return withMatrix(src, ColorMatrix(floatArrayOf(
            k, 0f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f, 0f,
            0f, 0f, 1f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        )))
    }
}
