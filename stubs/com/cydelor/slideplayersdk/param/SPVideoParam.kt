// Stand-in for the slide player SDK's video layer parameter (com.cydelor.slideplayersdk.param.SPVideoParam).
package com.cydelor.slideplayersdk.param

class SPVideoParam(var path: String? = null)
