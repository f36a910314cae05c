// Stands in for the NetEase IM SDK: a message, built here or read from the server's JSON.
package com.netease.nimlib.sdk.impl;

import com.netease.nimlib.sdk.avchat.model.AVChatAttachment;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Holds one message: outgoing builds an unsent one from the logged-in account, and fromJson
 * rebuilds a stored one, marking a file attachment transferred when it already has a local path.
 */
public class Message implements IMMessage {
    final String uuid;
    final String sessionId;
    final SessionTypeEnum sessionType;
    final MsgTypeEnum msgType;
    final MsgDirectionEnum direct;
    final String content;
    final MsgAttachment attachment;
    String fromAccount;
    public long time;
    MsgStatusEnum status;
    AttachStatusEnum attachStatus = AttachStatusEnum.def;

    private Message(String uuid, String fromAccount, String sessionId, SessionTypeEnum sessionType, MsgDirectionEnum direct,
                    MsgTypeEnum msgType, String content, MsgAttachment attachment, long time, MsgStatusEnum status) {
        this.uuid = uuid;
        this.fromAccount = fromAccount;
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        this.direct = direct;
        this.msgType = msgType;
        this.content = content;
        this.attachment = attachment;
        this.time = time;
        this.status = status;
    }

    /** A message of this account to sessionId, not sent yet. */
    public static Message outgoing(String sessionId, SessionTypeEnum sessionType, MsgTypeEnum msgType, String content,
                                   MsgAttachment attachment) {
        return new Message(UUID.randomUUID().toString(), NimCore.INSTANCE.account(), sessionId, sessionType,
                MsgDirectionEnum.Out, msgType, content, attachment, System.currentTimeMillis(), MsgStatusEnum.sending);
    }

    /** A stored message {"uuid","from","to","type","content","attach","time"} as account sees it. */
    static Message fromJson(JSONObject json, String account) throws JSONException {
        String from = json.getString("from");
        boolean out = from.equals(account);
        MsgTypeEnum type = MsgTypeEnum.valueOf(json.getString("type"));
        String attach = json.optString("attach");
        JSONObject attachJson = attach.isEmpty() ? new JSONObject() : new JSONObject(attach);
        MsgAttachment attachment = type == MsgTypeEnum.image ? new ImageAttachment(attachJson)
                : type == MsgTypeEnum.audio ? new AudioAttachment(attachJson)
                : type == MsgTypeEnum.video ? new VideoAttachment(attachJson)
                : type == MsgTypeEnum.avchat ? new AVChatAttachment(attachJson) : null;
        // The session id is the peer in both directions, and every stored message is typed P2P,
        // while SDK messages can also belong to team sessions.
        Message message = new Message(json.getString("uuid"), from, out ? json.getString("to") : from, SessionTypeEnum.P2P,
                out ? MsgDirectionEnum.Out : MsgDirectionEnum.In, type, json.optString("content"), attachment,
                json.getLong("time"), MsgStatusEnum.success);
        if (attachment instanceof FileAttachment && ((FileAttachment) attachment).getPath() != null) {
            message.attachStatus = AttachStatusEnum.transferred;
        }
        return message;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public boolean isTheSame(IMMessage message) {
        return message != null && uuid.equals(message.getUuid());
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public SessionTypeEnum getSessionType() {
        return sessionType;
    }

    @Override
    public MsgTypeEnum getMsgType() {
        return msgType;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public MsgDirectionEnum getDirect() {
        return direct;
    }

    @Override
    public MsgStatusEnum getStatus() {
        return status;
    }

    @Override
    public void setStatus(MsgStatusEnum status) {
        this.status = status;
    }

    @Override
    public AttachStatusEnum getAttachStatus() {
        return attachStatus;
    }

    @Override
    public MsgAttachment getAttachment() {
        return attachment;
    }

    @Override
    public String getFromAccount() {
        return fromAccount;
    }

    @Override
    public String getContent() {
        return content;
    }
}
