package com.lorlara.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * A horizontal progress bar of a value against its target, e.g. coins so far against the coins of
 * the next level.
 */
class CustomProgress(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {

    fun setMaxProgress(progress: Float, max: Float) {
        this.max = 1000
        setProgress(if (max <= 0f) 0 else (progress / max * 1000).toInt().coerceIn(0, 1000))
    }
}
