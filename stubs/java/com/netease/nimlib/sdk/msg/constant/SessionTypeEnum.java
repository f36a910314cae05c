// Stands in for the NetEase IM SDK: the kind of conversation (one-to-one only here).
package com.netease.nimlib.sdk.msg.constant;

public enum SessionTypeEnum {
    None, P2P
}
