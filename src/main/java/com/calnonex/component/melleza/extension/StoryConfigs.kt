/*
 * Builds, saves and reloads the template's current edit as a MelleZaStoryConfig, and fetches
 * resources the template names. buildStoryConfig() turns each model cell of the root view into one
 * StaticElement and adds the component's stickers, texts and music. saveStoryConfig writes that
 * config, or one it is given, to my_story.json with Gson, and buildStoryConfig(config) reads it
 * back.
 */
package com.calnonex.component.melleza.extension


import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.res.IDownloadCallback
import com.calnonex.component.base.component.res.ResourceDownloadState
import com.calnonex.component.base.component.res.bean.ResType
import com.calnonex.component.base.component.static_edit.IMelleZaConfig
import com.calnonex.component.base.component.static_edit.IStoryConfig
import com.calnonex.component.melleza.MelleZaComponent
import com.calnonex.component.melleza.bean.MelleZaStoryConfig
import com.cydelor.base.bean.StaticElement
import com.google.gson.Gson
import java.io.File

private const val STORY_FILE = "my_story.json"

/** The template's edit as it stands: the picture of each of its layers, its stickers, texts and music. */
fun MelleZaComponent.buildStoryConfig(): IStoryConfig {
    val config = getMelleZaConfig()
    val story = MelleZaStoryConfig()
    story.rootPath = config?.rootPath ?: ""
    story.isDecryt = config?.isDecryt ?: false
    // Cells without a staticElement are skipped, so elements can hold fewer entries than there are
    // cells.
    getRootView()?.getModelCells()?.forEach { cell ->
        val element = cell.staticElement ?: return@forEach
        story.elements.add(StaticElement().apply {
            layerId = cell.layerId
            rootPath = story.rootPath
            localImageSrcPath = element.localImageSrcPath
            localImageTargetPath = element.localImageTargetPath
            // A path the cell holds wins over the element's; the element's path is used only when
            // the cell's is null.
            engineImgPath = cell.engineImgPath ?: element.engineImgPath
            strokeImgPath = cell.strokeImgPath ?: element.strokeImgPath
            duration = cell.layer.duration
        })
    }
    story.stickerConfigs = stickerConfigs
    story.dynamicTextConfigs = getDynamicTextConfigs2()
    story.musicConfig = getBgMusicConfig()
    return story
}

fun MelleZaComponent.buildMelleZaStoryConfig(): IStoryConfig = buildStoryConfig()

/** The edit saved for the config's template (its my_story.json), or null when there is none. */
fun MelleZaComponent.buildStoryConfig(config: IMelleZaConfig): IStoryConfig? {
    // An empty melleZaStoryPath falls back to the template root, e.g. rootPath "/t" gives
    // "/t/my_story.json".
    val file = File(config.melleZaStoryPath.ifEmpty { config.rootPath + File.separator + STORY_FILE })
    if (!file.exists()) return null
    // Unreadable or malformed JSON yields null instead of throwing.
    return runCatching { Gson().fromJson(file.readText(), MelleZaStoryConfig::class.java) }.getOrNull()
}

/** Writes the edit to storyDir's my_story.json and hands back the file's path. */
fun MelleZaComponent.saveStoryConfig(storyDir: String?, storyConfig: IStoryConfig?): String {
    // With no storyDir and no config rootPath, nothing is written and "" is returned.
    val dir = File(storyDir ?: getMelleZaConfig()?.rootPath ?: return "")
    dir.mkdirs()
    val file = File(dir, STORY_FILE)
    // A null storyConfig saves the edit as it stands now, and writeText overwrites any earlier
    // file.
    file.writeText(Gson().toJson(storyConfig ?: buildStoryConfig()))
    return file.absolutePath
}

/** Downloads a resource (a font, ...) the template names through the resource component; then done. */
fun downloadResource(component: MelleZaComponent, taskUid: String?, type: ResType, name: String, done: () -> Unit) {
    val context = component.getContext()
    val res = ComponentFactory.instance.resComponent
    // A missing context or resource component still calls done, so the caller's next step runs.
    if (context == null || res == null) return done()
    res.requestRemoteRes(context, name, type.id, 0, null, object : IDownloadCallback {
        override fun onStart() {}
        override fun onProgress(progress: Int) {}
        // done runs after both a finish and a failure, and the downloaded path is not passed on.
        override fun onFinish(path: String?) = done()
        override fun onFail(errCode: ResourceDownloadState, errMsg: String?) = done()
    })
}
