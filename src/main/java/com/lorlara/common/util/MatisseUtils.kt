/*
 * Opens Matisse's picker from an activity or fragment, allowing up to maxSelectable items; the
 * choice arrives in onActivityResult under requestCode.
 */
package com.lorlara.common.util

import android.app.Activity
import androidx.fragment.app.Fragment
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType

/**
 * 选择图片/视频: the result is read with Matisse.obtainPathResult / obtainResult.
 */
object MatisseUtils {

    fun selectPicture(activity: Activity, requestCode: Int, maxSelectable: Int) =
        Matisse.from(activity).choose(MimeType.ofImage()).maxSelectable(maxSelectable).forResult(requestCode)

    fun selectPicture(fragment: Fragment, requestCode: Int, maxSelectable: Int) =
        Matisse.from(fragment).choose(MimeType.ofImage()).maxSelectable(maxSelectable).forResult(requestCode)

    /**
     * Only video types are offered here, no images.
     */
    fun selectPictureVideo(activity: Activity, requestCode: Int, maxSelectable: Int) =
        Matisse.from(activity).choose(MimeType.ofVideo()).maxSelectable(maxSelectable).forResult(requestCode)
}
