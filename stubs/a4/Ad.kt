// Stand-in for a Chartboost SDK internal (obfuscated `a4.Ad`): an ad at a location.
package a4

interface Ad {
    val location: String

    fun show()
}
