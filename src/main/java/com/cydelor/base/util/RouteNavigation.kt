/*
 * Each form hands the builder and activity to ARouterHelper as given and adds no behaviour of its
 * own.
 */
package com.cydelor.base.util

import android.app.Activity
import route.RouteBuilder

// The navigation forms that screens call on a route, through ARouterHelper.

fun RouteBuilder.navigateOptional(activity: Activity, finishOnArrival: Boolean = false) =
    ARouterHelper.navigateOptional(this, activity, finishOnArrival)

/**
 * Same as navigateOptional; both names call ARouterHelper.navigateOptional.
 */
fun RouteBuilder.navigationOptional(activity: Activity, finishOnArrival: Boolean = false) =
    ARouterHelper.navigateOptional(this, activity, finishOnArrival)

/**
 * The request code is passed through as given.
 */
fun RouteBuilder.navigateWithTransition(activity: Activity, requestCode: Int) =
    ARouterHelper.navigateWithTransition(this, activity, requestCode)

fun RouteBuilder.navigateWithSlide(activity: Activity, requestCode: Int) =
    ARouterHelper.navigateWithSlide(this, activity, requestCode)

/**
 * No finish flag is passed, so ARouterHelper's own default for it applies.
 */
fun navigateTo(builder: RouteBuilder, activity: Activity) = ARouterHelper.navigateOptional(builder, activity)
