/*
 * Implements the viewer's loader with Glide.with, so each load follows the given context's
 * lifecycle.
 */
package com.lorlara.common.widget.imagewatcher

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide

/** The viewer's pictures through Glide. */
class GlideImageWatcherLoader : ImageWatcherHelper.Loader {
    override fun load(context: Context, uri: Uri, view: ImageView) {
        Glide.with(context).load(uri).into(view)
    }
}
