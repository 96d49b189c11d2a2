// Stand-in for the slide player SDK's font description (com.cydelor.slideplayersdk.bean.SPFontInfo).
package com.cydelor.slideplayersdk.bean

class SPFontInfo(var name: String? = null, var path: String? = null)
