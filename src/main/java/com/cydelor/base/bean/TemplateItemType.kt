package com.cydelor.base.bean

class TemplateItemType {
    companion object {
        /**
         * Plain vals, not const, so Java callers read them through companion getters.
         */
        val ITEM_TYPE_1 = 1
        val ITEM_TYPE_2 = 2
        val ITEM_TYPE_3 = 3
        val ITEM_TYPE_4 = 4
        val ITEM_TYPE_5 = 5
    }
}
