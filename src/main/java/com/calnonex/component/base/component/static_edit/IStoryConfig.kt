package com.calnonex.component.base.component.static_edit

import com.calnonex.component.base.component.music.IMusicConfig
import com.calnonex.component.base.component.sticker.IStickerConfig
import com.calnonex.component.base.component.text.IDynamicTextConfig
import com.cydelor.base.bean.StaticElement

/**
 * A saved edit of a template (my story): the folder it lives in, whether its resources are
 * encrypted, the picture of each layer, and its stickers, texts and music.
 */
interface IStoryConfig {
    var rootPath: String
    var isDecryt: Boolean
    var elements: MutableList<StaticElement>
    var stickerConfigs: List<IStickerConfig?>?
    var dynamicTextConfigs: List<IDynamicTextConfig>?
    var musicConfig: IMusicConfig?
}
