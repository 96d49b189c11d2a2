/*
 * Function object that ignores its argument and saves the response string captured at construction
 * through TemplateSourceManager.
 */
package com.cydelor.base.net

import android.content.Context
import com.cydelor.base.manager.TemplateSourceManager

internal class ServerRequestManagerLoadTemplateListDataViaServerOnResponse(
    private val context: Context,
    private val responseBody: String,
) : (String) -> Unit {
    override fun invoke(it: String) {
        TemplateSourceManager.getInstance().saveTemplateResponse(context, responseBody)
    }
}
