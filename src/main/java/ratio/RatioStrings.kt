package ratio

import model.ItemInfo

/** The ratio as the analytics events name it: "9:16" becomes "9_16". */
fun ItemInfo.getRatioString(): String = name.replace(":", "_")
