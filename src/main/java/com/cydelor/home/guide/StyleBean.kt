/*
 * Holds a style's id and the two names that name() chooses between.
 */
package com.cydelor.home.guide

data class StyleBean(var id: Int, var showName: String?, var groupName: String?)
