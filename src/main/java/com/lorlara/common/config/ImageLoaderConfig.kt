package com.lorlara.common.config

import androidx.annotation.DrawableRes
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * The app's Glide module: through it GlideApp.with() hands out GlideRequests. It also holds the
 * default placeholder and error drawables of extension/ImageLoader.kt, used only when showDefault
 * is set (0 means no drawable).
 */
@GlideModule
class ImageLoaderConfig : AppGlideModule() {
    companion object {
        var showDefault = false

        @DrawableRes
        var placeholder = 0

        @DrawableRes
        var error = 0
    }
}
