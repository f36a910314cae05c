// Stands in for the NetEase IM SDK: where a message stands.
package com.netease.nimlib.sdk.msg.constant;

public enum MsgStatusEnum {
    sending, success, fail, read
}
