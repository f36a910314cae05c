// Stands in for the NetEase IM SDK: a conversation of the recent list, kept in memory.
package com.netease.nimlib.sdk.impl;

import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;

/**
 * Tracks one peer's latest message and unread count for the recent list; its session type is fixed
 * at P2P, while SDK recent contacts can also be team sessions.
 */
class Contact implements RecentContact {
    final String contactId;
    private String recentMessageId;
    private MsgStatusEnum msgStatus;
    long time;
    int unreadCount;
    private MsgTypeEnum msgType = MsgTypeEnum.text;
    private String content = "";

    Contact(String contactId, long time) {
        this.contactId = contactId;
        this.time = time;
    }

    /** Takes message as the latest of the conversation. */
    void update(Message message) {
        recentMessageId = message.uuid;
        msgStatus = message.status;
        time = message.time;
        msgType = message.msgType;
        content = message.content;
    }

    @Override
    public String getContactId() {
        return contactId;
    }

    @Override
    public SessionTypeEnum getSessionType() {
        return SessionTypeEnum.P2P;
    }

    @Override
    public String getRecentMessageId() {
        return recentMessageId;
    }

    @Override
    public MsgStatusEnum getMsgStatus() {
        return msgStatus;
    }

    @Override
    public void setMsgStatus(MsgStatusEnum status) {
        msgStatus = status;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public MsgTypeEnum getMsgType() {
        return msgType;
    }

    @Override
    public String getContent() {
        return content;
    }
}
