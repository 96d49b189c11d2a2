package track.core

/** A custom event handed to a channel's onCustomEvent. */
open class EventBase(val name: String? = null)
