// Stand-in for a Chartboost SDK internal (relabelled `SessionFactory`): makes the ad session.
package com.chartboost.sdk.impl

import d4.Session
import z3.Mediation

object SessionFactory {
    @JvmStatic
    fun create(mediation: Mediation?): Session = Session(mediation)
}
