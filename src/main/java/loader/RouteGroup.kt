package loader

/** Registers the routes of one group ("home", "edit", ...) when its first route is looked up. */
interface RouteGroup {
    fun load()
}
