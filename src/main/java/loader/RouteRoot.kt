package loader

/** One module's route table: load() registers its interceptors and its lazy route group. */
interface RouteRoot {
    fun load()
}
