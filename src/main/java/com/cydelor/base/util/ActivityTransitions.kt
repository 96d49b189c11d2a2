package com.cydelor.base.util

import android.app.Activity

/** The close transition of [activity], for callers that pass the activity. */
fun overrideCloseTransition(activity: Activity, enterAnim: Int, exitAnim: Int) =
    activity.overrideCloseTransition(enterAnim, exitAnim)
