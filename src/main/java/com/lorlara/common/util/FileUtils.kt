package com.lorlara.common.util

import java.io.File

object FileUtils {

    /** The bytes of every file under dir. */
    fun getFolderSize(dir: File): Long = dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }

    /** Deletes what dir holds; true when all of it went. */
    fun deleteFile(dir: File): Boolean =
        dir.listFiles()?.fold(true) { ok, file -> file.deleteRecursively() && ok } ?: true
}
