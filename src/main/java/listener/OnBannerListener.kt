package listener

/**
 * Told when the user taps a banner page (or a control inside it) with the page's data and real
 * position.
 */
fun interface OnBannerListener<T> {
    fun OnBannerClick(data: T, position: Int)
}
