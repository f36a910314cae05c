/*
 * Sets the status bar's look through window flags and the decor view's system UI bits, each OR-ed
 * into or masked out of the existing bits so that other flags survive.
 */
package com.lorlara.common.util

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorInt

/**
 * 状态栏
 */
object StatusBarUtils {

    /** A transparent status bar with the content drawn behind it. */
    fun setImmersion(activity: Activity) {
        val window = activity.window
        // The translucent flag would override statusBarColor, and statusBarColor takes effect only
        // with the bar-background flag.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                // The layout extends behind the status bar while the insets stay stable.
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
    }

    /** dark: dark icons and text on the status bar. */
    fun setStatusBarFontColor(activity: Activity, dark: Boolean) {
        val decorView = activity.window.decorView
        decorView.systemUiVisibility = if (dark) {
            decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            // Clears only the light-status-bar bit, which brings back light icons.
            decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    fun setStatusColor(activity: Activity, @ColorInt color: Int) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        activity.window.statusBarColor = color
    }
}
