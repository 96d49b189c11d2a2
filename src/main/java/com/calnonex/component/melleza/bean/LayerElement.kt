package com.calnonex.component.melleza.bean

import com.calnonex.component.base.component.static_edit.IStaticElement
import com.calnonex.component.base.component.static_edit.icellview.ILayer
import java.io.File

/**
 * The picture of a template layer's cell: the template's own picture for its image layers, until
 * one is put into the layer (source: the picture chosen, target: the one the cell shows).
 */
class LayerElement(private val layer: ILayer, rootPath: String) : IStaticElement {
    private var srcPath: String? = null
    private var targetPath: String? = null
    private var enginePath: String? = null
    private var strokePath: String? = null

    init {
        if (layer.type != "media" && !layer.path.isNullOrEmpty()) {
            srcPath = File(rootPath, layer.path).absolutePath
        }
    }

    override fun getLayer(): ILayer = layer
    override fun getLocalImageSrcPath(): String? = srcPath
    override fun setLocalImageSrcPath(path: String?) { srcPath = path }
    override fun getLocalImageTargetPath(): String? = targetPath
    override fun setLocalImageTargetPath(path: String?) { targetPath = path }
    override fun getEngineImgPath(): String? = enginePath
    override fun setEngineImgPath(path: String?) { enginePath = path }
    override fun getStrokeImgPath(): String? = strokePath
    override fun setStrokeImgPath(path: String?) { strokePath = path }
}
