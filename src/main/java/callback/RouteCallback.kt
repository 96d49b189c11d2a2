/*
 * Receives the stages of one navigation: its start, its arrival, an interruption, or an error with
 * its cause.
 */
package callback

import route.RouteBuilder

/** Told how a navigation went. */
interface RouteCallback {
    fun onStart(builder: RouteBuilder?)
    fun onArrival(builder: RouteBuilder?)
    fun onInterrupt(builder: RouteBuilder?)
    fun onError(builder: RouteBuilder?, exception: Throwable)
}
