/*
 * Binds the recent-conversation list. Each RecentContact row gets the contact's avatar and name,
 * an unread badge, a one-line digest of the last message, its time and a send-status icon.
 * getDefaultDigest builds the digest: text messages use their own text, tips use the looked-up tip
 * message, and other types use a fixed bracketed label. Detaching a row disposes its holder, and
 * attaching it again rebinds it through convert when the holder reports it was disposed.
 */
package com.lorlara.nim.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.fallinlove.R
import com.lorlara.nim.adapter.holder.MessageViewHolder
import com.lorlara.nim.emoji.MoonUtil
import com.lorlara.nim.utils.sys.TimeUtil
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.model.RecentContact

class RecentMessageAdapter :
    BaseQuickAdapter<RecentContact, MessageViewHolder>(R.layout.item_recent_message) {

    override fun convert(holder: MessageViewHolder, item: RecentContact) {
        val accid = item.contactId
        // The avatar and nickname are set only inside the setUserInfo callback, from the info it
        // hands back for accid.
        holder.setUserInfo(accid) {
            holder.getView<ImageView>(R.id.ivRecentAvatar).loadCircleImage(it.avatar)
            holder.setText(R.id.tvRecentNickName, it.name)
        }
        // The badge is hidden at zero or below. Above that the count is capped, so 150 unread
        // shows "99".
        holder.setGone(R.id.tvRecentUnreadCount, item.unreadCount <= 0)
            .setText(R.id.tvRecentUnreadCount, kotlin.math.min(item.unreadCount, 99).toString())
        MoonUtil.identifyRecentVHFaceExpressionAndTags(
            context, holder.getView(R.id.tvRecentContent), getDefaultDigest(item), -1, 0.45f
        )

        holder.setText(R.id.tvRecentDate, TimeUtil.getTimeShowString(item.time, true))
        val status = item.msgStatus
        // Every branch sets the icon's visibility because holders are reused. Without the else
        // branch, a recycled row could keep another contact's failed or sending icon.
        when (status) {
            MsgStatusEnum.fail -> {
                holder.setGone(R.id.ivRecentStatus, false)
                    .setImageResource(R.id.ivRecentStatus, R.mipmap.message_send_failed)
            }
            MsgStatusEnum.sending -> {
                holder.setGone(R.id.ivRecentStatus, false)
                    .setImageResource(R.id.ivRecentStatus, R.mipmap.message_send_sending)
            }
            else -> {
                holder.setGone(R.id.ivRecentStatus, true)
            }
        }

    }

    override fun onViewDetachedFromWindow(holder: MessageViewHolder) {
        holder.dispose()
    }

    /**
     * A row back from the cache is not bound again, so the loads its detach cancelled start again
     * here.
     */
    override fun onViewAttachedToWindow(holder: MessageViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder.disposed) getItemOrNull(holder.adapterPosition)?.let { convert(holder, it) }
    }


    private fun getDefaultDigest(recent: RecentContact): String {
        return when (recent.msgType) {
            MsgTypeEnum.text -> {
                // A null text content yields an empty digest.
                return recent.content ?: ""
            }
            MsgTypeEnum.image -> {
                "[图片]"
            }
            MsgTypeEnum.video -> {
                return "[视频]"
            }
            MsgTypeEnum.audio -> {
                return "[语音消息]"
            }
            MsgTypeEnum.location -> {
                return "[位置]"
            }
            MsgTypeEnum.file -> {
                return "[文件]"
            }
            MsgTypeEnum.tip -> {
                // A tip digest shows the tip message's own content, found by recentMessageId. A
                // null or empty result falls back to the fixed tip label.
                val list = arrayListOf<String>(recent.recentMessageId)

                val msgList =
                    NIMClient.getService(MsgService::class.java).queryMessageListByUuidBlock(
                        list
                    )

                return if (msgList != null && msgList.size > 0) {
                    msgList[0].content
                } else "[通知提醒]"
            }
            MsgTypeEnum.robot -> {
                return "[机器人消息]"
            }
            else -> {
                // Every other type, including avchat, gets this fallback label.
                return "[视频通话] "
            }
        }
    }
}
