package com.lorlara.nim.utils.storage

import android.content.Context
import android.os.StatFs
import android.widget.Toast
import com.lorlara.common.base.Application
import java.io.File

/**
 * Where the app's IM files go: a folder per StorageType under one root (set by NimHelper.initSDK).
 */
object StorageUtil {

    private var root: File? = null

    fun init(context: Context) {
        root = File(context.getExternalFilesDir(null) ?: context.filesDir, "nim")
    }

    fun getWritePath(fileName: String, type: StorageType): String =
        File(folder(Application.instance, type), fileName).path

    /** Null when the folder cannot be made. */
    fun getWritePath(context: Context, fileName: String, type: StorageType): String? =
        folder(context, type).takeIf { it.isDirectory }?.let { File(it, fileName).path }

    /** Whether type's folder has its minimum free space; with tip, says so when it has not. */
    fun hasEnoughSpaceForWrite(context: Context, type: StorageType, tip: Boolean): Boolean {
        val folder = folder(context, type)
        val enough = folder.isDirectory && StatFs(folder.path).availableBytes >= type.minSpace
        if (!enough && tip) {
            Toast.makeText(context, "存储空间不足", Toast.LENGTH_SHORT).show()
        }
        return enough
    }

    private fun folder(context: Context, type: StorageType): File {
        if (root == null) {
            init(context)
        }
        return File(root, type.folder).apply { mkdirs() }
    }
}
