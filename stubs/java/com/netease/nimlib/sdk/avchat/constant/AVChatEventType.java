// Stands in for the NetEase IM SDK (AVChat): the callee's answer.
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatEventType {
    CALLEE_ACK_AGREE, CALLEE_ACK_REJECT
}
