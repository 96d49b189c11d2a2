package com.calnonex.component.base.component

/**
 * A layer element whose configuration can be copied.
 */
interface ILayerElement : Cloneable {
    public override fun clone(): Any
}
