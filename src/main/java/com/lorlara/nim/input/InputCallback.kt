/*
 * Callbacks for input actions: send a built IMMessage, or fire one of five parameterless triggers.
 */
package com.lorlara.nim.input

import com.netease.nimlib.sdk.msg.model.IMMessage

interface InputCallback {
    fun sendMessage(message: IMMessage)
    fun camera()
    fun video()
    fun gallery()
    fun gift()
    fun avChat()
}
