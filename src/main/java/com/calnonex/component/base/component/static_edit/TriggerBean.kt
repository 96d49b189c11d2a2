package com.calnonex.component.base.component.static_edit

/**
 * The timing triggers of a video template's layers, as the template's trigger json gives them.
 */
open class TriggerBean
