// Stand-in for the render SDK's effect state type (effect.EffectState).
package effect

open class EffectState : effectparam.EffectParam() {
    var effectParams: Map<String, Any?> = emptyMap()
}
