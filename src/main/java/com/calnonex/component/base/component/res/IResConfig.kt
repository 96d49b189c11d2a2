package com.calnonex.component.base.component.res

/**
 * Extra set-up handed to the resource component's init.
 */
interface IResConfig
