/*
 * Declares the settings an IMelleZaComponent reads through getConfig and setConfig: the Android
 * context, preview and view sizes, storage paths, template and user ids, levels, flags, resource
 * pairs and a ProcessMode. Every member except sourceRootPath and canTouch is var, so holders can
 * change those after creation.
 */
package com.calnonex.component.base.component.static_edit

import android.content.Context
import android.widget.FrameLayout

import kotlin.Pair

interface IMelleZaConfig {
    var context: Context
    val sourceRootPath: String
    var previewScaleWith: Int
    var previewScaleHeight: Int
    var onePixelFrame: FrameLayout
    var rootPath: String
    var maskColor: Int
    var canDel: Boolean
    val canTouch: Boolean
    var isDecryt: Boolean
    var signKey: String
    var packageLevel: Int
    var userLevel: Int
    var isResetStaticRootView: Boolean
    var tCategory: Int
    var isFromMyStory: Boolean
    var templateId: String
    var userid: String
    var melleZaStoryPath: String
    var viewWith: Float
    var viewHeight: Float
    var isAutoProcess: Boolean
    var resPairs: List<Pair<String, String>>
    var processMode: ProcessMode
    var seqImageLimit: Int
}
