// Stand-in for a Chartboost SDK internal (obfuscated `c4.LoadedAd`): the event of a load.
package c4

import a4.Ad

class LoadedAd(val adID: String?, val ad: Ad)
