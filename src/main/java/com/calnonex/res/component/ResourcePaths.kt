package com.calnonex.res.component

import android.content.Context
import app.json.JsonUtils
import com.calnonex.component.base.component.res.LocalResource
import com.calnonex.component.base.component.res.ResourceGroupListBean
import com.cydelor.common.utils.FileUtils2
import java.io.File

/**
 * Where the resource component keeps its files: downloaded resources under
 * downloadRootPath/<type id>/<name>/ (fonts as files named after the font), the server's saved list
 * of a type in downloadRootPath/<type id>/groups.json, and the resources copied from the app's
 * assets under localRootPath/<type id>/<name>. Both roots end with "/".
 */
class ResourcePaths private constructor() {

    /** Roots that were not set get their places in the app's files. */
    fun init(context: Context) {
        if (downloadRootPath.isEmpty()) downloadRootPath = File(context.filesDir, "res/download").absolutePath + "/"
        if (localRootPath.isEmpty()) localRootPath = File(context.filesDir, "res/local").absolutePath + "/"
    }

    fun saveResourceList(context: Context, json: String, resTypeId: Int) {
        FileUtils2.writeText(json, listFile(resTypeId).absolutePath)
    }

    /** The group names of the saved list of a type. */
    fun remoteResGroupList(resTypeId: Int): List<String> {
        val file = listFile(resTypeId)
        if (!file.exists()) return emptyList()
        val bean = JsonUtils.fromJson(file.readText(), ResourceGroupListBean::class.java)
        return bean?.resourceGroupList?.mapNotNull { it.groupName } ?: emptyList()
    }

    /** The folder of a downloaded resource; null when it is not there. */
    fun remoteResPath(context: Context, resTypeId: Int, resName: String): String? {
        val dir = File("$downloadRootPath$resTypeId/$resName")
        return if (resName.isNotEmpty() && dir.isDirectory) "$downloadRootPath$resTypeId/$resName/" else null
    }

    /** The downloaded font file whose name (less its extension) is fontName; "" when none. */
    fun remoteFontPath(context: Context, resTypeId: Int, fontName: String): String =
        File("$downloadRootPath$resTypeId").listFiles()
            ?.firstOrNull { it.isFile && it.name.substringBeforeLast(".") == fontName }?.absolutePath ?: ""

    fun groupJsonPath(resTypeId: Int, fileName: String): String = "$localRootPath$resTypeId/$fileName"

    fun localResPath(context: Context, resTypeId: Int, resName: String): String? =
        localResource(resTypeId, resName)?.path

    fun localResourceList(resTypeId: Int): List<LocalResource> =
        File("$localRootPath$resTypeId").listFiles()?.sortedBy { it.name }
            ?.map { LocalResource(resTypeId, it.name, it.absolutePath) } ?: emptyList()

    fun localResource(resTypeId: Int, resName: String): LocalResource? =
        localResourceList(resTypeId).firstOrNull { it.name == resName }

    /** Copies the asset folder assetsPath (with its sub-folders) into dstDir. */
    fun registerAssets(context: Context, assetsPath: String, dstDir: String) {
        val children = context.assets.list(assetsPath).orEmpty()
        if (children.isEmpty()) {
            val target = File(dstDir)
            target.parentFile?.mkdirs()
            context.assets.open(assetsPath).use { input -> target.outputStream().use { input.copyTo(it) } }
            return
        }
        for (child in children) {
            registerAssets(context, "$assetsPath/$child", File(dstDir, child).absolutePath)
        }
    }

    private fun listFile(resTypeId: Int) = File("$downloadRootPath$resTypeId/groups.json")

    companion object {
        @JvmStatic
        var downloadRootPath: String = ""

        @JvmStatic
        var localRootPath: String = ""

        @JvmStatic
        val manager = ResourcePaths()

        @JvmStatic
        fun getBasePath(): String = downloadRootPath
    }
}
