package com.calnonex.component.base.component.edit.param

/** Input of a flip edit; the static template's edits take none yet. */
class FlipEditParam
