package com.lorlara.nim.utils.string

import java.io.File
import java.io.IOException
import java.security.MessageDigest

object MD5 {

    /** The MD5 of the file's content in lower-case hex; null when it cannot be read. */
    fun getStreamMD5(filePath: String): String? = try {
        val digest = MessageDigest.getInstance("MD5")
        File(filePath).forEachBlock { buffer, bytesRead -> digest.update(buffer, 0, bytesRead) }
        digest.digest().joinToString("") { "%02x".format(it) }
    } catch (e: IOException) {
        null
    }
}
