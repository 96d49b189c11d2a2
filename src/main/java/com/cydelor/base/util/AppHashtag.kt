package com.cydelor.base.util

import android.content.Context
import java.util.Locale

/**
 * The app's hashtags, "#Name #Nameapp", from its name (a trailing ".Lite" and the dots dropped);
 * the same as Context.buildAppHashtag() in ImageLoadUtils, for callers that pass the context.
 */
fun buildAppHashtag(context: Context): String {
    var appName = context.resources.getString(picture.editor.pictureeditor.pics.fx.R.string.app_name_x)
    appName = appName.removeSuffix(".Lite").replace(".", "")
    if (appName.isNotEmpty()) {
        appName = appName[0].titlecase(Locale.getDefault()) + appName.substring(1)
    }
    return "#$appName #${appName}app"
}
