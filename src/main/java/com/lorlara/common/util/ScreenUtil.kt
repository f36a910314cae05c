/*
 * Converts dp or sp to pixels, rounding to nearest; sp uses scaledDensity, so it follows the font
 * scale.
 */
package com.lorlara.common.util

import android.content.Context

object ScreenUtil {

    /** dp to px */
    fun dip(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /** sp to px */
    fun sp(context: Context, sp: Int): Int = (sp * context.resources.displayMetrics.scaledDensity + 0.5f).toInt()
}
