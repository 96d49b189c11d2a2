// Stand-in for the slide player SDK's layer registration request (slidelayer.LayerIdRequest).
package slidelayer

/** Asks the engine for a new layer of an engine type (4: background music). */
class LayerIdRequest {
    var engineType: Int = 0
}
