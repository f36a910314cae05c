/*
 * Extension functions on ImageView that each build a Glide request with one display style (center
 * crop, fit center, GIF, circle with optional border, rounded corners) and load a source of any
 * type into the view. Every function resolves its placeholder and error drawables the same way. A
 * resource id passed by the caller wins. When it is null, the shared ImageLoaderConfig default is
 * used only if ImageLoaderConfig.showDefault is true; otherwise nothing is set for that slot.
 */
package com.lorlara.common.extension

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.lorlara.common.config.GlideApp
import com.lorlara.common.config.ImageLoaderConfig
import jp.wasabeef.glide.transformations.CropCircleWithBorderTransformation
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

/**
 * 图片居中裁剪
 */
fun ImageView.loadCropImage(
    src: Any,
    placeholder: Int? = null,
    error: Int? = null,
) {
    // Started from GlideApp, whereas the other loaders in this file start from Glide. Both give a
    // drawable request tied to this view.
    val request = GlideApp.with(this)
        .asDrawable()
        .centerCrop()
        .load(src)
    // The placeholder shows while the load runs, and the error drawable replaces it on failure.
    // When the caller gives null and showDefault is false, neither is applied and the view keeps
    // its current content until the result arrives.
    if (placeholder != null) {
        request.placeholder(placeholder)
    } else {
        if (ImageLoaderConfig.showDefault) request.placeholder(ImageLoaderConfig.placeholder)
    }
    if (error != null) {
        request.error(error)
    } else {
        if (ImageLoaderConfig.showDefault) request.error(ImageLoaderConfig.error)
    }
    request.into(this)
}

/**
 * 图片居中显示
 */
fun ImageView.loadCenterImage(
    src: Any,
    placeholder: Int? = null,
    error: Int? = null,
) {
    val request = Glide.with(this)
        .asDrawable().fitCenter().load(src)
    if (placeholder != null) {
        request.placeholder(placeholder)
    } else {
        if (ImageLoaderConfig.showDefault) request.placeholder(ImageLoaderConfig.placeholder)
    }
    if (error != null) {
        request.error(error)
    } else {
        if (ImageLoaderConfig.showDefault) request.error(ImageLoaderConfig.error)
    }
    request.into(this)
}

/**
 * 加载gif图
 */
fun ImageView.loadGif(
    src: Any,
    placeholder: Int? = null,
    error: Int? = null,
) {
    val request = Glide.with(this)
        .asGif().centerCrop().load(src)
    if (placeholder != null) {
        request.placeholder(placeholder)
    } else {
        if (ImageLoaderConfig.showDefault) request.placeholder(ImageLoaderConfig.placeholder)
    }
    if (error != null) {
        request.error(error)
    } else {
        if (ImageLoaderConfig.showDefault) request.error(ImageLoaderConfig.error)
    }
    request.into(this)
}

/**
 * 圆形图片（可带边框）
 */
fun ImageView.loadCircleImage(
    src: Any,
    borderSize: Int = 0,
    borderColor: Int = 0,
    placeholder: Int? = null,
    error: Int? = null,
) {
    // borderSize goes through px before reaching the transformation. With the defaults of 0 and 0,
    // the image is cropped to a circle with a zero-width border.
    val request = Glide.with(this).asDrawable().transform(CropCircleWithBorderTransformation(px(borderSize), borderColor)).load(src)
    if (placeholder != null) {
        request.placeholder(placeholder)
    } else {
        if (ImageLoaderConfig.showDefault) request.placeholder(ImageLoaderConfig.placeholder)
    }
    if (error != null) {
        request.error(error)
    } else {
        if (ImageLoaderConfig.showDefault) request.error(ImageLoaderConfig.error)
    }
    request.into(this)
}

/**
 * 圆角图片
 */
fun ImageView.loadRoundImage(
    src: Any,
    radius: Int = 5,
    cornerType: RoundedCornersTransformation.CornerType = RoundedCornersTransformation.CornerType.ALL,
    placeholder: Int? = null,
    error: Int? = null,
) {
    // CenterCrop runs before the corner rounding, so corners are cut on the cropped bounds. The
    // radius (default 5) passes through px, and the margin is 0, so the rounding sits on the image
    // edge. The chosen cornerType (default ALL) limits which corners are rounded.
    val request = Glide.with(this).asDrawable().transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation(px(radius), 0, cornerType)))
    if (placeholder != null) {
        request.placeholder(placeholder)
    } else {
        if (ImageLoaderConfig.showDefault) request.placeholder(ImageLoaderConfig.placeholder)
    }
    if (error != null) {
        request.error(error)
    } else {
        if (ImageLoaderConfig.showDefault) request.error(ImageLoaderConfig.error)
    }

    // Unlike the other loaders, the source is given only here, after the placeholder and error
    // have been set on the request.
    request.load(src).into(this)
}
