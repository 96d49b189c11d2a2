package model

import com.cydelor.base.bean.ExpandMode
import com.google.gson.Gson

/**
 * What an AI expand asks the cloud for: the mode, and either the percentage the photo grows to
 * (proportion mode) or the margins added on each side (free mode), with the size of the photo
 * sent.
 */
class ExpandParams {
    var mode: ExpandMode = ExpandMode.EXPAND_PROPORTION_MODE
    var proportionValue: Int = 0
    var top: Int = 0
    var bottom: Int = 0
    var left: Int = 0
    var right: Int = 0
    var width: Int = 0
    var height: Int = 0

    fun toJsonString(): String = Gson().toJson(this)
}
