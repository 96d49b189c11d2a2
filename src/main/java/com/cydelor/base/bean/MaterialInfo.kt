package com.cydelor.base.bean

/** The material.json of a downloaded template: its version and the package url it came from. */
data class MaterialInfo(var version: Int = 0, var url: String? = null)
