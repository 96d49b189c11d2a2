/*
 * Suspending extensions on MelleZaComponent that read a ComposeBean or a Layout from a root path,
 * always taking the decryption flag from the IMelleZaConfig. The story variants take the path from
 * an IStoryConfig instead, and loadStoryConfig builds that story config from an IMelleZaConfig.
 */
package com.calnonex.component.melleza

import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.component.static_edit.ComposeBean
import com.calnonex.component.base.component.static_edit.IMelleZaConfig
import com.calnonex.component.base.component.static_edit.IStoryConfig
import com.calnonex.component.melleza.bean.Layout
import com.calnonex.component.melleza.extension.buildStoryConfig

/**
 * 读取配置文件
 */
suspend fun MelleZaComponent.loadComposeBeanFromStory(
    config: IStoryConfig?, staticConfig: IMelleZaConfig
): ComposeBean? {
    // Throws NullPointerException when config or its rootPath is null, and loadLayoutFromStory
    // does the same.
    return readComposeBean(
        config!!.rootPath!!, staticConfig.isDecryt
    )
}

suspend fun MelleZaComponent.loadComposeBean(config: IMelleZaConfig): ComposeBean? {
    return readComposeBean(
        config.rootPath, config.isDecryt
    )
}

/**
 * 读取Layout
 */
suspend fun MelleZaComponent.loadLayoutFromStory(
    config: IStoryConfig?, staticConfig: IMelleZaConfig
): Layout? {
    return readLayout(
        config!!.rootPath!!, staticConfig.isDecryt
    )
}

suspend fun MelleZaComponent.loadLayout(config: IMelleZaConfig): Layout? {
    // Logs the calling thread's name under the tag edit_param before reading.
    Logger2.log("edit_param", "Thread :" + Thread.currentThread().name)
    return readLayout(
        config.rootPath, config.isDecryt
    )
}

suspend fun MelleZaComponent.loadStoryConfig(config: IMelleZaConfig): IStoryConfig? {
    return buildStoryConfig(config)
}
