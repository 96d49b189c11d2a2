/*
 * Holds integer view-type constants, numbered one to five, that distinguish template list rows.
 */
package com.cydelor.base.bean

class TemplateItemType {
    companion object {
        val ITEM_TYPE_NORMAL = 1
        val ITEM_TYPE_FOOTER = 2
        val ITEM_TYPE_SQUARE = 3
        val ITEM_TYPE_DIVERSION = 4
        val ITEM_TYPE_PORTRAIT = 5
    }
}
