/*
 * Binds text chat messages to rows of the message list, using the same side logic as the image
 * provider for the time label, avatars, background and alignment. The bubble text comes from
 * another module's tvContent id, with its colour set per side and its content passed through
 * MoonUtil for face expressions. The failure icon depends only on the message status. Tapping the
 * other user's avatar opens that user's profile.
 */
package com.lorlara.nim.adapter.holder

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.util.getItemView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.ui.home.PersonalInformationActivity
import com.lorlara.nim.adapter.MessageAdapter
import com.lorlara.nim.emoji.MoonUtil
import com.lorlara.nim.utils.MessageUtils
import com.lorlara.nim.utils.sys.TimeUtil
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage

class ChatTextItemProvider : BaseItemProvider<IMMessage>() {
    override val itemViewType = MsgTypeEnum.text.value

    override val layoutId = R.layout.item_chat_text

    init {
        addChildClickViewIds(R.id.ivMessageStatusOther)
        addChildClickViewIds(R.id.ivAvatarOther)
        addChildClickViewIds(R.id.ivMessageStatusSelf)
    }

    override fun convert(helper: BaseViewHolder, item: IMMessage) {
        val viewHolder = helper as MessageViewHolder
        val isMessageReceive = MessageUtils.isReceivedMessage(item)
        // needShowTime is asked with the holder's adapter position, so the adapter decides from
        // position whether this row starts a new time group.
        if ((getAdapter() as MessageAdapter).needShowTime(viewHolder.adapterPosition)) {
            helper.setGone(R.id.tvMessageTime, false)
                .setText(R.id.tvMessageTime, TimeUtil.getTimeShowString(item.time, false))
        } else {
            helper.setGone(R.id.tvMessageTime, true)
        }
        // setBackgroundResource returns the holder, which lets getView chain on it to align the
        // row.
        helper.setBackgroundResource(
            com.netease.nim.avchatkit.R.id.tvContent,
            if (isMessageReceive) R.drawable.message_other_bg else R.drawable.message_self_bg
        ).getView<LinearLayout>(R.id.viewDirection)
            .setGravity(if (isMessageReceive) Gravity.START else Gravity.END)
        // Received text uses R.color.B60 and sent text uses white, to contrast with the two bubble
        // backgrounds.
        helper.setTextColorRes(
            com.netease.nim.avchatkit.R.id.tvContent,
            if (isMessageReceive) R.color.B60 else R.color.white
        )
        // setGone(id, true) hides the view, so each row shows exactly one avatar, on the side of
        // the sender.
        helper.setGone(R.id.ivAvatarOther, !isMessageReceive)
            .setGone(R.id.ivAvatarSelf, isMessageReceive)
        helper.setUserInfo(item.fromAccount) {
            val avatar = it.avatar
            val avatarViewId = if (isMessageReceive) {
                R.id.ivAvatarOther
            } else {
                R.id.ivAvatarSelf
            }
            helper.getView<ImageView>(avatarViewId).loadCircleImage(avatar)
        }
        val textView = helper.getView<TextView>(com.netease.nim.avchatkit.R.id.tvContent)
        // The raw content is handed to MoonUtil rather than set with setText, so face expressions
        // in the text are rendered into textView.
        MoonUtil.identifyFaceExpression(context, textView, item.content, 0)
        // The status is refreshed on every bind, so a recycled row never keeps a failure icon from
        // an earlier message.
        showStatus(viewHolder, item, isMessageReceive)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
        MessageViewHolder(parent.getItemView(layoutId))

    /**
     * Each detach disposes the holder; it is rebuilt by the next convert.
     */
    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        (holder as MessageViewHolder).dispose()
    }

    override fun onChildClick(helper: BaseViewHolder, view: View, data: IMMessage, position: Int) {
        // Unlike the image provider, there is no service-account check here; any registered avatar
        // tap opens a profile, with a missing "id" extension sent as "0".
        if (view.id == R.id.ivAvatarOther) {
            (helper as MessageViewHolder).setUserInfo(data.sessionId) { userInfo ->
                PersonalInformationActivity.start(
                    context,
                    (userInfo.extensionMap?.get("id") ?: 0).toString()
                )
            }
        }
    }

    private fun showStatus(
        holder: MessageViewHolder,
        message: IMMessage,
        isMessageReceive: Boolean
    ) {
        // Only the message status counts here, since text messages have no attachment transfer to
        // fail.
        if (message.status == MsgStatusEnum.fail) {
            // Both icons get the failure image, then only the one on the message's own side stays
            // visible.
            holder.setImageResource(R.id.ivMessageStatusOther, R.mipmap.message_send_failed)
                .setImageResource(R.id.ivMessageStatusSelf, R.mipmap.message_send_failed)
                .setGone(
                    if (isMessageReceive) {
                        R.id.ivMessageStatusSelf
                    } else {
                        R.id.ivMessageStatusOther
                    }, true
                )
                .setGone(
                    if (isMessageReceive) {
                        R.id.ivMessageStatusOther
                    } else {
                        R.id.ivMessageStatusSelf
                    }, false
                )
        } else {
            holder.setGone(R.id.ivMessageStatusSelf, true)
                .setGone(R.id.ivMessageStatusOther, true)
        }
    }
}
