/*
 * Reads a template's layout.json and parses it with Gson, using custom adapters for
 * interface-typed fields. It then computes the pixel sizes of the media layers. getLayoutRatios
 * runs the parse in a child coroutine of the caller's scope. It derives each size from the canvas
 * size minus the constraint fractions, then delivers the list on the main thread.
 */
package com.calnonex.component.melleza

import android.content.Context

import com.google.gson.GsonBuilder
import com.calnonex.component.base.component.static_edit.LayerRatiosSize
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.base.component.static_edit.icellview.IProperty
import com.calnonex.component.base.component.static_edit.icellview.IRef
import com.calnonex.component.base.component.static_edit.icellview.ITextInfo
import com.calnonex.component.melleza.bean.Layout
import com.calnonex.component.melleza.bean.typeadapter.ActionTypeAdapter
import com.calnonex.component.melleza.bean.typeadapter.PropertyTypeAdapter
import com.calnonex.component.melleza.bean.typeadapter.RefTypeAdapter
import com.calnonex.component.melleza.bean.typeadapter.TextInfoTypeAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

import com.cydelor.base.util.FileUtil

private fun loadLayout(
    context: Context,
    path: String,
    isTempResult: Boolean
): Layout {
    val layoutPath = "$path/layout.json"
    val layoutContent = FileUtil.readFileContent(context, layoutPath, isTempResult)

    // Adapters are needed because Gson cannot instantiate interface types such as IRef by itself.
    val gson = GsonBuilder()
        .registerTypeAdapter(IRef::class.java, RefTypeAdapter())
        .registerTypeAdapter(IAction::class.java, ActionTypeAdapter())
        .registerTypeAdapter(ITextInfo::class.java, TextInfoTypeAdapter())
        .registerTypeAdapter(IProperty::class.java, PropertyTypeAdapter())
        .create()

    return gson.fromJson(layoutContent, Layout::class.java)
}

internal suspend fun CoroutineScope.getLayoutRatios(
    context: Context,
    path: String,
    isTempResult: Boolean,
    onResult: (List<LayerRatiosSize>) -> Unit
) {
    // Awaiting immediately means this runs on the caller's dispatcher and does not move the file
    // read elsewhere.
    val layout = async { loadLayout(context, path, isTempResult) }.await()

    val canvasSize = layout.canvasSize

    val ratios = mutableListOf<LayerRatiosSize>()

    layout.layers.forEach { layer ->
        if (layer.type == "media") {
            // Constraints act as canvas fractions: indices 1 and 3 shrink width, 0 and 2 shrink
            // height. For example, x 1000 with 0.1 and 0.2 gives 700; a list with fewer than four
            // entries throws.
            val calWidth = canvasSize.x * (1 - layer.constraints[1] - layer.constraints[3])
            val calHeight = canvasSize.y * (1 - layer.constraints[0] - layer.constraints[2])

            // Inserting at index 0 stores sizes in reverse layer order, and toInt truncates
            // fractions.
            ratios.add(0, LayerRatiosSize(layer.id, calWidth.toInt(), calHeight.toInt()))

        }
    }

    withContext(Dispatchers.Main) {
        onResult.invoke(ratios)
    }
}
