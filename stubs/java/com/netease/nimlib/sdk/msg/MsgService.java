// Stands in for the NetEase IM SDK: sending, history and the recent conversations (kept in memory).
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.constant.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.List;

public interface MsgService {
    /** Uploads the message's file if it has one, then sends; the status ends as success or fail. */
    InvocationFuture<Void> sendMessage(IMMessage message, boolean resend);

    /** Up to limit messages of the anchor's conversation older than the anchor. */
    InvocationFuture<List<IMMessage>> queryMessageListEx(IMMessage anchor, QueryDirectionEnum direction, int limit, boolean asc);

    /** Downloads the message's file (or its thumbnail) to its save path. */
    AbortableFuture<Void> downloadAttachment(IMMessage message, boolean thumb);

    void clearUnreadCount(String account, SessionTypeEnum sessionType);

    /** The conversations, newest first. */
    List<RecentContact> queryRecentContactsBlock();

    RecentContact createEmptyRecentContact(String account, SessionTypeEnum sessionType, long tag, long time, boolean saveToDB);

    List<IMMessage> queryMessageListByUuidBlock(List<String> uuids);

    /** Messages from the chatting account add no unread count; SessionTypeEnum.None clears it. */
    void setChattingAccount(String account, SessionTypeEnum sessionType);
}
