package com.cydelor.editor.stroke

/** A background of the background panel: its thumbnail and picture (asset paths), name and label colour. */
data class BackgroundItem(val thumb: String?, val path: String?, val nameRes: Int, val colorRes: Int)
