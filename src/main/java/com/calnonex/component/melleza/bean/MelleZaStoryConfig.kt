package com.calnonex.component.melleza.bean

import com.calnonex.component.base.component.music.IMusicConfig
import com.calnonex.component.base.component.static_edit.IStoryConfig
import com.calnonex.component.base.component.sticker.IStickerConfig
import com.calnonex.component.base.component.text.IDynamicTextConfig
import com.cydelor.base.bean.StaticElement

/**
 * A static template's edit as my_story.json keeps it (see IStoryConfig); the stickers, texts and
 * music belong to their components and are not written to the file.
 */
class MelleZaStoryConfig : IStoryConfig {
    override var rootPath: String = ""
    override var isDecryt: Boolean = false
    override var elements: MutableList<StaticElement> = mutableListOf()
    @Transient override var stickerConfigs: List<IStickerConfig?>? = null
    @Transient override var dynamicTextConfigs: List<IDynamicTextConfig>? = null
    @Transient override var musicConfig: IMusicConfig? = null
}
