/*
 * Puts plain text with no label on the system clipboard and confirms it with a toast.
 */
package com.lorlara.common.extension

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/** Copies the text to the clipboard. */
fun Context.clipData(text: String) {
    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(null, text))
    toast("复制成功")
}

/**
 * A distinct JVM name avoids a clash with the extension.
 */
@JvmName("clipDataOf")
fun clipData(context: Context, text: String) = context.clipData(text)
