/*
 * Records a video: onCreate settles the target file and asks for the camera permission when it is
 * not yet granted, and capture starts the camera app with a FileProvider uri for that file.
 * onActivityResult copies the video from a returned content uri when the file is still empty. The
 * path goes back to the starter with RESULT_OK only when the file is non-empty; every other ending
 * finishes with the default canceled result.
 */
package com.lorlara.nim.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.lorlara.common.extension.toast
import com.lorlara.nim.utils.storage.StorageType
import com.lorlara.nim.utils.storage.StorageUtil
import com.lorlara.nim.utils.string.StringUtil
import java.io.File

/**
 * Records a video with the device's camera app into the given path and hands the path back in
 * EXTRA_DATA_FILE_NAME (RESULT_OK only when the file has data).
 */
class CaptureVideoActivity : Activity() {
    companion object {
        const val EXTRA_DATA_FILE_NAME = "EXTRA_DATA_FILE_NAME"
        private const val REQUEST_PERMISSION = 1
        private const val REQUEST_CAPTURE = 2

        fun start(activity: Activity, videoFilePath: String?, requestCode: Int) {
            val intent = Intent(activity, CaptureVideoActivity::class.java)
                .putExtra(EXTRA_DATA_FILE_NAME, videoFilePath)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    private lateinit var file: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a path the video goes to a new temp file.
        file = File(intent.getStringExtra(EXTRA_DATA_FILE_NAME)
            ?: StorageUtil.getWritePath(StringUtil.get36UUID() + ".mp4", StorageType.TYPE_TEMP))
        // A recreated instance has already made the permission request or started the camera, and
        // that result still arrives here, so starting again would open a second capture.
        if (savedInstanceState != null) {
            return
        }
        // An app that declares CAMERA may use the capture intent only once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            capture()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_PERMISSION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, which arrives when the request is interrupted, counts as a
        // refusal and closes the screen.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            capture()
        } else {
            toast("未获得相机权限")
            finish()
        }
    }

    private fun capture() {
        file.parentFile?.mkdirs()
        // The authority must be one a FileProvider declares; otherwise getUriForFile throws
        // instead of returning a uri.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // With no app to handle the intent, startActivityForResult would throw
        // ActivityNotFoundException, so the screen closes with a message instead.
        if (intent.resolveActivity(packageManager) == null) {
            toast("没有可用的相机")
            finish()
            return
        }
        startActivityForResult(intent, REQUEST_CAPTURE)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            // A camera app that keeps the video elsewhere hands back its uri instead.
            val uri = data?.data
            // length() is 0 for a missing file too, so a camera app that ignored EXTRA_OUTPUT
            // still gets its video copied in.
            if (file.length() <= 0 && uri != null) {
                contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            }
            if (file.length() > 0) {
                setResult(RESULT_OK, Intent().putExtra(EXTRA_DATA_FILE_NAME, file.path))
            }
        }
        finish()
    }
}
