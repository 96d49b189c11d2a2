package album

/** Types of real media cells (1 photo, 2 video), as opposed to headers, footers and extra cells. */
object PhotoTypes {
    @JvmStatic
    fun isTypicalType(type: Int): Boolean = type == 1 || type == 2
}
