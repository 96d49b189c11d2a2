/*
 * Gives a style's display name: showName, else groupName, else empty.
 */
package com.cydelor.home.guide

internal fun StyleBean.name(): String {
    return (showName ?: groupName.orEmpty())
}
