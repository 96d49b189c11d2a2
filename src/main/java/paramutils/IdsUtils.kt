package paramutils

/** Request parameters made of ids. */
object IdsUtils {
    /** The ids as one parameter, comma separated: [1, 3] gives "1,3". */
    @JvmStatic
    fun toParam(ids: List<Int>): String = ids.joinToString(",")
}
