package com.calnonex.component.melleza.bean

import android.content.Context
import android.widget.FrameLayout
import com.calnonex.component.base.ComponentBaseConfig
import com.calnonex.component.base.component.static_edit.IMelleZaConfig
import com.calnonex.component.base.component.static_edit.ProcessMode

/**
 * The set-up of a static template edit (see IMelleZaConfig) that the editor screen makes: the
 * template's folder and id, the size of the view it is shown in, whether the template's segment
 * and resources load at once.
 */
class MelleZaConfig(
    override var context: Context,
    rootPath: String,
    val supportSegment: Boolean = false,
    override var templateId: String,
    containerWidth: Float,
    containerHeight: Float,
    val initResLoader: Boolean = true
    ) : IMelleZaConfig {
    override val sourceRootPath: String = rootPath
    override var previewScaleWith: Int = 0
    override var previewScaleHeight: Int = 0
    override var onePixelFrame: FrameLayout = FrameLayout(context)
    override var rootPath: String = rootPath
    override var maskColor: Int = ComponentBaseConfig.defaultMaskColor
    override var canDel: Boolean = true
    override val canTouch: Boolean = true
    override var isDecryt: Boolean = false
    override var signKey: String = ""
    override var packageLevel: Int = 0
    override var userLevel: Int = 0
    override var isResetStaticRootView: Boolean = true
    override var tCategory: Int = 0
    override var isFromMyStory: Boolean = false
    override var userid: String = ""
    override var melleZaStoryPath: String = ""
    override var viewWith: Float = containerWidth
    override var viewHeight: Float = containerHeight
    override var isAutoProcess: Boolean = initResLoader
    override var resPairs: List<Pair<String, String>> = emptyList()
    override var processMode: ProcessMode = ProcessMode.STRICT
    override var seqImageLimit: Int = 0
}
