// Stands in for the NetEase IM SDK: makes outgoing messages.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.impl.Message;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;

/**
 * Each builder passes Message.outgoing its message type and attachment; file messages get empty
 * text, and createVideoMessage stores its last argument as the attachment's md5.
 */
public class MessageBuilder {

    public static IMMessage createTextMessage(String sessionId, SessionTypeEnum sessionType, String text) {
        return Message.outgoing(sessionId, sessionType, MsgTypeEnum.text, text, null);
    }

    public static IMMessage createImageMessage(String sessionId, SessionTypeEnum sessionType, File file) {
        return Message.outgoing(sessionId, sessionType, MsgTypeEnum.image, "", new ImageAttachment(file));
    }

    public static IMMessage createAudioMessage(String sessionId, SessionTypeEnum sessionType, File file, long duration) {
        return Message.outgoing(sessionId, sessionType, MsgTypeEnum.audio, "", new AudioAttachment(file, duration));
    }

    public static IMMessage createVideoMessage(String sessionId, SessionTypeEnum sessionType, File file, long duration,
                                               int width, int height, String md5) {
        return Message.outgoing(sessionId, sessionType, MsgTypeEnum.video, "",
                new VideoAttachment(file, duration, width, height, md5));
    }

    /** A message that only anchors a history query at the given time. */
    public static IMMessage createEmptyMessage(String sessionId, SessionTypeEnum sessionType, long time) {
        Message message = Message.outgoing(sessionId, sessionType, MsgTypeEnum.undef, "", null);
        message.time = time;
        return message;
    }
}
