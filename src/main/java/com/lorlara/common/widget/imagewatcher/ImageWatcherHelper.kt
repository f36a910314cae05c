package com.lorlara.common.widget.imagewatcher

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.SparseArray
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * A full-screen picture viewer over the activity; a tap or Back closes it.
 */
class ImageWatcherHelper private constructor(private val activity: Activity, private val loader: Loader) {

    /** Loads a picture into the viewer's view. */
    interface Loader {
        fun load(context: Context, uri: Uri, view: ImageView)
    }

    private var overlay: FrameLayout? = null

    /** Shows the picture of the tapped view: the first of urls that mapping holds for it. */
    fun show(clicked: ImageView, mapping: SparseArray<ImageView>, urls: List<Uri>) {
        val index = maxOf(mapping.indexOfValue(clicked), 0)
        if (urls.isEmpty()) return
        dismiss()
        val image = ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        loader.load(activity, urls[minOf(mapping.keyAt(index), urls.size - 1)], image)
        overlay = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            addView(image, FrameLayout.LayoutParams(-1, -1))
            setOnClickListener { dismiss() }
            image.setOnClickListener { dismiss() }
        }
        (activity.window.decorView as ViewGroup).addView(overlay, ViewGroup.LayoutParams(-1, -1))
    }

    /** true when the viewer was open and is now closed. */
    fun handleBackPressed(): Boolean = dismiss()

    private fun dismiss(): Boolean {
        val view = overlay ?: return false
        (view.parent as? ViewGroup)?.removeView(view)
        overlay = null
        return true
    }

    companion object {
        fun with(activity: Activity, loader: Loader) = ImageWatcherHelper(activity, loader)
    }
}
