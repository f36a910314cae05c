/*
 * Converts dp to pixels by the application's density, rounding to nearest: 10 dp at 2.75 gives 28.
 */
package com.lorlara.common.extension

import com.lorlara.common.base.Application

/** dp to px */
fun px(dp: Int): Int = (dp * Application.instance.resources.displayMetrics.density + 0.5f).toInt()

val Int.px: Int
    get() = px(this)

@JvmName("pxOf")
fun Int.px(): Int = px(this)
