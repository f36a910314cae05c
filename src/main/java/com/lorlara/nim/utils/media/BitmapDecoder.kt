package com.lorlara.nim.utils.media

import android.graphics.BitmapFactory
import java.io.File

object BitmapDecoder {

    /** The picture's [width, height], read without decoding it; null when the file is no picture. */
    fun decodeBound(file: File): IntArray? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, options)
        return if (options.outWidth > 0 && options.outHeight > 0) intArrayOf(options.outWidth, options.outHeight) else null
    }
}
