/*
 * Designer supplier that always returns null for callers needing one.
 */
package com.cydelor.home.detail

import com.cydelor.base.bean.DesignerBean

/**
 * 空操作的设计师提供者
 */
object NullDesignerProvider : () -> DesignerBean.Designer? {
    override fun invoke(): DesignerBean.Designer? = null
}
