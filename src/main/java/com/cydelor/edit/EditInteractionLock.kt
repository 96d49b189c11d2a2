/*
 * Holds a locked flag whose setter turns the back, export, music, edit and filter views
 * non-clickable when true and clickable again when false. It also passes that same flag to the
 * seek bar's setTracking.
 */
package com.cydelor.edit

import edit.binding.EditBinding

/**
 * 锁定/解锁视图点击、拖动等操作
 */
class EditInteractionLock(private val binding: EditBinding) {

    /**
     * Assigning the same value again simply reapplies all six view states.
     */
    var locked = false
        set(value) {
            field = value
            if (value) {
                binding.run {
                    backView.isClickable = false
                    exportView.isClickable = false
                    musicView.isClickable = false
                    editView.isClickable = false
                    filterView.isClickable = false
                    seekBar.setTracking(true)
                }
            } else {
                binding.run {
                    backView.isClickable = true
                    exportView.isClickable = true
                    musicView.isClickable = true
                    editView.isClickable = true
                    filterView.isClickable = true
                    seekBar.setTracking(false)
                }
            }
        }
}
