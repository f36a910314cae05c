package com.lorlara.nim.utils.media

import kotlin.math.max
import kotlin.math.min

object ImageUtil {

    class ImageSize(val width: Int, val height: Int)

    /**
     * The size to show a srcWidth x srcHeight picture at: the longer side brought down to maxWH,
     * then the shorter one up to minWH, neither side above maxWH.
     */
    fun getThumbnailDisplaySize(srcWidth: Int, srcHeight: Int, maxWH: Int, minWH: Int): ImageSize {
        if (srcWidth <= 0 || srcHeight <= 0) {
            return ImageSize(minWH, minWH)
        }
        var scale = min(1f, maxWH.toFloat() / max(srcWidth, srcHeight))
        scale = max(scale, minWH.toFloat() / min(srcWidth, srcHeight))
        return ImageSize(min((srcWidth * scale).toInt(), maxWH), min((srcHeight * scale).toInt(), maxWH))
    }
}
