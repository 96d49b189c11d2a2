package com.cydelor.editor.stroke

/** A colour ("#RRGGBB") or texture (asset path) of the stroke panel, and whether it is the checked one. */
class StrokeResource(var isChecked: Boolean, val path: String?)
