package com.lorlara.common.config

import android.widget.ImageView

/** The token is no longer valid: the user must log in again. */
class LoginTokenInvalidEvent

/** Open a user's profile, from a video call when fromAvchat. */
class Jump2MPersonalEvent(val userId: String, val fromAvchat: Boolean = false)

/** A chat picture was tapped: show it full screen. */
class ShowImageViewEvent(val imageView: ImageView, val imageUrl: String)
