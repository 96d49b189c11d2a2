// Stand-in for the render SDK's lookup filter parameters (effectparam.FilterParam).
package effectparam

class FilterParam : effect.FilterParam()
