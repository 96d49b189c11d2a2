package immersion

/**
 * A screen that tells the router its own route, so a navigation from it carries the page it
 * starts from ("current_page_arouter"). Screens name the path under one of these members.
 */
interface ImmersionCallback {
    fun getPagePath(): String? = null
    fun getRouterPath(): String? = null
    fun getRoute(): String? = null
    fun getRoutePath(): String? = null
    fun getPageRoute(): String? = null
    fun pagePath(): String? = null
    fun routePath(): String? = null

    /** The first path the screen gives. */
    fun getRouterInfo(): String? =
        getPagePath() ?: getRouterPath() ?: getRoute() ?: getRoutePath() ?: getPageRoute() ?: pagePath() ?: routePath()
}
