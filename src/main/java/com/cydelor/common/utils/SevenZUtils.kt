/*
 * Picks a reader by the archive's first six bytes, using 7z when they match a fixed signature and
 * zip otherwise, then writes each entry below dstDir with the same loop. Entries whose path
 * resolves outside dstDir are skipped.
 */
package com.cydelor.common.utils

import java.io.File
import java.io.IOException
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.zip.ZipFile

/**
 * Unpacks the app's resource archives (7z, or zip) with Apache Commons Compress.
 */
object SevenZUtils {
    private val SEVEN_Z_SIGNATURE = byteArrayOf('7'.code.toByte(), 'z'.code.toByte(), 0xBC.toByte(), 0xAF.toByte(), 0x27, 0x1C)

    /**
     * Compares canonical paths with a trailing separator, so ".." segments and links are resolved,
     * and a sibling such as /data/out2 doesn't pass for /data/out.
     */
    private fun isInside(root: File, f: File): Boolean =
        f.canonicalPath.startsWith(root.canonicalPath + File.separator)

    /**
     * Unpacks archive into dstDir; 0 on success, 1 when it isn't a readable archive. With
     * overwrite false, files already there are kept.
     */
    @JvmStatic
    fun extract7z(archive: String, dstDir: String, overwrite: Boolean): Int {
        val root = File(dstDir)
        return try {
            // A file shorter than six bytes gives fewer bytes, fails the match and goes to the zip
            // reader.
            val head = File(archive).inputStream().use { it.readNBytes(6) }
            if (head.contentEquals(SEVEN_Z_SIGNATURE)) {
                SevenZFile.builder().setFile(archive).get().use { z ->
                    for (entry in z.entries) {
                        val out = File(root, entry.name).takeIf { isInside(root, it) } ?: continue
                        // Directories are made even when overwrite is false, and parents are made
                        // before each file in case no directory entry came first.
                        if (entry.isDirectory) out.mkdirs() else if (overwrite || !out.exists()) {
                            out.parentFile?.mkdirs()
                            z.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                        }
                    }
                }
            } else {
                ZipFile.builder().setFile(archive).get().use { z ->
                    for (entry in z.entries) {
                        val out = File(root, entry.name).takeIf { isInside(root, it) } ?: continue
                        if (entry.isDirectory) out.mkdirs() else if (overwrite || !out.exists()) {
                            out.parentFile?.mkdirs()
                            z.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                        }
                    }
                }
            }
            0
        } catch (e: IOException) {
            // Files written before the error stay in place.
            1
        }
    }
}
