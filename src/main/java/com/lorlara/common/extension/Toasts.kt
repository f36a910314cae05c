package com.lorlara.common.extension

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import com.lorlara.common.base.Application

/**
 * A short toast from anywhere; off the main thread it is posted to the main looper.
 */
fun toast(text: String) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        Toast.makeText(Application.instance, text, Toast.LENGTH_SHORT).show()
    } else {
        Handler(Looper.getMainLooper()).post { toast(text) }
    }
}

fun toast(@StringRes resId: Int) = toast(Application.instance.getString(resId))

@JvmName("toastText")
fun String.toast() = toast(this)
