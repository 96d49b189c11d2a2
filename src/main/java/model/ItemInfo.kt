package model

/**
 * One choice of a ratio list: its label, its icon and the ratio, kept reversed (height first, so
 * "9:16" holds Pair(16, 9)). The label is also its key.
 */
data class ItemInfo(val name: String, val resId: Int, val ratio: Pair<Int, Int>) {
    val key: String get() = name

    fun getIconRes(): Int = resId

    fun getTitle(): String = name

    /** The ratio's label, as "9:16". */
    fun getRatio(): String = name

    fun getRatioPair(): Pair<Int, Int> = ratio
}
