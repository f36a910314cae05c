/*
 * Tells whether a NIM message is incoming by checking its direction against In.
 */
package com.lorlara.nim.utils

import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.model.IMMessage

object MessageUtils {
    fun isReceivedMessage(message: IMMessage): Boolean = message.direct === MsgDirectionEnum.In
}
