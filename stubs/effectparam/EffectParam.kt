// Stand-in for the render SDK's effect parameter type (effectparam.EffectParam).
package effectparam

open class EffectParam : effect.EffectParams()
