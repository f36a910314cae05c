/*
 * Starts the camera app with a FileProvider URI to write into, and hands back the target file so
 * it can be read after the result.
 */
package com.lorlara.common.util

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

/**
 * 拍照
 */
object CaptureUtils {

    /** Opens the camera to take a picture into a new file, which is returned. */
    fun capture(activity: Activity, requestCode: Int): File? {
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: activity.filesDir
        val file = File(dir, "capture_${System.currentTimeMillis()}.jpg")
        // The authority must match a FileProvider declared in the manifest whose paths cover dir,
        // or this call throws.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        activity.startActivityForResult(intent, requestCode)
        return file
    }
}
