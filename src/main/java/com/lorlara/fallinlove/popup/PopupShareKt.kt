@file:JvmName("PopupShareKt")

package com.lorlara.fallinlove.popup

/**
 * Passed to share() and compared with ShareInfo.type. The two values must stay distinct.
 */
const val TYPE_WX = 1
const val TYPE_FRIEND = 2
