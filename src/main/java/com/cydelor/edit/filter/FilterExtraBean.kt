package com.cydelor.edit.filter

/** The "extra" json of a filter resource: the intensity it starts at. */
class FilterExtraBean {
    @JvmField
    var intensity: Float = 0.75f
}
