// Stands in for the NetEase IM SDK: what a message carries beside its text.
package com.netease.nimlib.sdk.msg.attachment;

public interface MsgAttachment {
    /** The attach JSON that goes to the server with the message. */
    String toJson(boolean send);
}
