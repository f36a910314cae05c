/*
 * One shared player for IM audio messages on top of BaseAudioControl. Each message is wrapped as
 * an AudioMessagePlayable that reads duration and path from its AudioAttachment. play downloads
 * the attachment through NimHelper when it has no local path, and starts it only if it is still
 * the current playable. onPlayEnd marks a received message read and, using the flag and adapter
 * stored by setPlayNext, picks the next message to play and refreshes the list.
 */
package com.lorlara.nim.audio

import com.chad.library.adapter.base.BaseQuickAdapter
import com.lorlara.nim.NimHelper
import com.lorlara.nim.audioplayer.BaseAudioControl
import com.lorlara.nim.audioplayer.Playable
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage

/**
 * Plays audio messages, one at a time. A received one counts as read once played; with play-next
 * on, the next unread received audio of the list follows one that played to its end.
 */
class MessageAudioControl private constructor() : BaseAudioControl<IMMessage>() {

    companion object {
        private val instance = MessageAudioControl()

        fun getInstance(): MessageAudioControl = instance
    }

    private var playNext = false
    private var adapter: BaseQuickAdapter<IMMessage, *>? = null

    /** The message playing, or waiting to. */
    val playingAudio: IMMessage?
        get() = (currentPlayable as? AudioMessagePlayable)?.message

    /** After message, play the following unread received audio of adapter's data. */
    fun setPlayNext(playNext: Boolean, adapter: BaseQuickAdapter<IMMessage, *>?, message: IMMessage) {
        this.playNext = playNext
        this.adapter = adapter
    }

    override fun toPlayable(item: IMMessage): Playable = AudioMessagePlayable(item)

    /** A file not on the device yet is downloaded first. */
    override fun play(playable: Playable) {
        if (playable.path != null) {
            return super.play(playable)
        }
        NimHelper.loadMessageFile((playable as AudioMessagePlayable).message).subscribe({
            // The download may finish after another message was chosen; this identity check keeps
            // a late result from starting the old one.
            if (currentPlayable === playable) {
                super.play(playable)
            }
        }, {
            it.printStackTrace()
            if (currentPlayable === playable) {
                stopAudio()
            }
        })
    }

    override fun onPlayEnd(playable: Playable, completed: Boolean) {
        val message = (playable as AudioMessagePlayable).message
        // Sent messages stop here, so only received ones are marked read or chained.
        if (message.direct != MsgDirectionEnum.In) {
            return
        }
        message.status = MsgStatusEnum.read
        // Without an adapter, the read mark is still set, but nothing chains and the list is not
        // refreshed.
        val adapter = adapter ?: return
        if (!completed || !playNext) {
            return
        }
        val data = adapter.data
        // The search starts at the row after message; if message is not in data, indexOf gives -1
        // and the search starts at row 0.
        val next = data.drop(data.indexOf(message) + 1).firstOrNull {
            it.msgType == MsgTypeEnum.audio && it.direct == MsgDirectionEnum.In
                    && it.attachStatus == AttachStatusEnum.transferred && it.status != MsgStatusEnum.read
        }
        if (next != null) {
            startPlayAudioDelay(0, next, audioControlListener)
        }
        // The list refreshes even when no next message is found, so the new read state shows.
        adapter.notifyDataSetChanged()
    }

    private class AudioMessagePlayable(val message: IMMessage) : Playable {
        private val attachment = message.attachment as AudioAttachment

        override val duration: Long
            get() = attachment.duration

        override val path: String?
            get() = attachment.path

        /**
         * Two playables match when their messages pass IMMessage.isTheSame, not by object
         * identity.
         */
        override fun isAudioEqual(other: Playable): Boolean =
            other is AudioMessagePlayable && other.message.isTheSame(message)
    }
}
