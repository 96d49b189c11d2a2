package com.calnonex.component.base.component.edit.param

/** Input of a frame edit; the static template's edits take none yet. */
class FrameEditParam
