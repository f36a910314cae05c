// Stands in for the NetEase IM SDK (AVChat): a call, with the other account.
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatType;

public class AVChatData {
    private final String account;
    private final long chatId;
    private final AVChatType chatType;

    public AVChatData(String account, long chatId, AVChatType chatType) {
        this.account = account;
        this.chatId = chatId;
        this.chatType = chatType;
    }

    /** The other account of the call. */
    public String getAccount() {
        return account;
    }

    public long getChatId() {
        return chatId;
    }

    public AVChatType getChatType() {
        return chatType;
    }
}
