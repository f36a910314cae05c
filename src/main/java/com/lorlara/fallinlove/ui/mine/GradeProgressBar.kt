package com.lorlara.fallinlove.ui.mine

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * LevelActivity's level bar (pbGrade): the coins gathered against the coins the next level needs.
 */
class GradeProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs, 0, android.R.style.Widget_Material_ProgressBar_Horizontal) {

    init {
        max = 100
    }

    fun setMaxProgress(progress: Float, max: Float) {
        this.progress = if (max > 0) (progress * 100 / max).toInt().coerceIn(0, 100) else 0
    }
}
