// Stand-in for the native 7-Zip extractor (com.cydelor.base.lib7z.Z7Extractor): extracts a 7z or
// zip archive into a folder through Apache Commons Compress (SevenZUtils) and reports a failure to
// the listener with a non-zero id.
package com.cydelor.base.lib7z

import com.cydelor.common.utils.SevenZUtils
import xb.ExtractListener

object Z7Extractor {
    @JvmStatic
    fun extractFile(archive: String, dstDir: String, listener: ExtractListener?): Int {
        val code = SevenZUtils.extract7z(archive, dstDir, true)
        if (code != 0) listener?.onError(code, "can't extract $archive")
        return code
    }
}
