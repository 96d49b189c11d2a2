package com.calnonex.component.base.component.edit.param

/** Input of a crop edit; the static template's edits take none yet. */
class CropEditParam
