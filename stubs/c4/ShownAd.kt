// Stand-in for a Chartboost SDK internal (obfuscated `c4.ShownAd`): the event of a show.
package c4

import a4.Ad

class ShownAd(val adID: String?, val ad: Ad)
