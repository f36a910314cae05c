// Stands in for the NetEase IM SDK (AVChat): how a call ended, as its record message tells.
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatRecordState {
    Success, Missed, Rejected, Canceled
}
