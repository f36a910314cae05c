package com.lorlara.nim.utils.file

import java.io.File
import java.io.IOException

object AttachmentStore {

    /** Moves a file, replacing what is at dstPath; false when the source is missing or cannot be moved. */
    fun move(srcPath: String, dstPath: String): Boolean {
        val src = File(srcPath)
        val dst = File(dstPath)
        if (!src.isFile) {
            return false
        }
        dst.parentFile?.mkdirs()
        if (src.renameTo(dst)) {
            return true
        }
        return try {
            src.copyTo(dst, overwrite = true)
            src.delete()
            true
        } catch (e: IOException) {
            false
        }
    }
}
