/*
 * Renders audio/video call records in the chat list and handles taps on the other party's avatar.
 * convert lays each row out by direction. Received calls sit at the start with the other avatar
 * and the "other" background, and sent calls sit at the end with the self avatar. It also asks
 * MessageAdapter.needShowTime whether to show the time label and turns the AVChatAttachment state
 * into the status text. onCreateViewHolder supplies a MessageViewHolder, which convert,
 * onChildClick, the detach dispose and MessageAdapter's reattach rebind all cast to.
 */
package com.lorlara.nim.adapter.holder

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.util.getItemView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.ui.home.PersonalInformationActivity
import com.lorlara.nim.adapter.MessageAdapter
import com.lorlara.nim.utils.MessageUtils
import com.lorlara.nim.utils.sys.TimeUtil
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState
import com.netease.nimlib.sdk.avchat.model.AVChatAttachment
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage

class ChatAVChatItemProvider : BaseItemProvider<IMMessage>() {
    /**
     * Must equal the msgType value that MessageAdapter.getItemType returns for avchat messages, or
     * call rows never reach this provider.
     */
    override val itemViewType = MsgTypeEnum.avchat.value
    override val layoutId = R.layout.item_chat_avchat

    init {
        // Registers the other party's avatar so that taps on it reach onChildClick.
        addChildClickViewIds(R.id.ivAvatarOther)
    }

    override fun convert(helper: BaseViewHolder, item: IMMessage) {
        helper as MessageViewHolder
        val isReceivedMessage = MessageUtils.isReceivedMessage(item)
        val messageAdapter = getAdapter() as MessageAdapter
        // Requires this provider to be registered on a MessageAdapter, since the cast above throws
        // for any other adapter.
        if (messageAdapter.needShowTime(helper.adapterPosition)) {
            helper.setGone(R.id.tvMessageTime, false)
                .setText(R.id.tvMessageTime, TimeUtil.getTimeShowString(item.time, false))
        } else {
            helper.setGone(R.id.tvMessageTime, true)
        }
        helper.setBackgroundResource(
            R.id.messageContainer,
            if (isReceivedMessage) R.drawable.message_other_bg else R.drawable.message_self_bg
        )
            .getView<LinearLayout>(R.id.viewDirection)
            .setGravity(if (isReceivedMessage) Gravity.START else Gravity.END)
        // The duration text is coloured by direction, so it stays readable on the two different
        // backgrounds set just above.
        helper.setTextColorRes(
            R.id.messageDuration,
            if (isReceivedMessage) R.color.B60 else R.color.white
        )
        helper.setGone(R.id.ivAvatarOther, !isReceivedMessage)
            .setGone(R.id.ivAvatarSelf, isReceivedMessage)
        helper.setUserInfo(item.fromAccount) {
            helper.getView<ImageView>(
                if (isReceivedMessage) R.id.ivAvatarOther else R.id.ivAvatarSelf
            ).loadCircleImage(it.avatar)
        }
        val attachment = item.attachment
        // Precondition: avchat messages carry an AVChatAttachment. Any other or null attachment
        // makes this cast throw.
        attachment as AVChatAttachment
        val contentStr = when (attachment.state) {
            AVChatRecordState.Success -> context.getString(
                R.string.avchat_duration,
                TimeUtil.secToTime(attachment.duration)
            )

            AVChatRecordState.Missed -> context.getString(R.string.avchat_no_pick_up)

            // Direction picks the wording: an incoming call record uses avchat_has_reject, and an
            // outgoing one uses avchat_be_rejected.
            AVChatRecordState.Rejected -> context.getString(
                if (item.direct == MsgDirectionEnum.In) R.string.avchat_has_reject else R.string.avchat_be_rejected
            )

            AVChatRecordState.Canceled -> context.getString(R.string.avchat_cancel)
            else -> context.getString(R.string.avchat_unkown)
        }
        helper.setText(R.id.messageDuration, contentStr)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return MessageViewHolder(parent.getItemView(layoutId))
    }

    override fun onChildClick(
        helper: BaseViewHolder,
        view: View,
        data: IMMessage,
        position: Int
    ) {
        when (view.id) {
            R.id.ivAvatarOther -> {
                // No profile opens when the session is the current user's own account. With no
                // stored user info the right side is null, so the profile still opens for any
                // non-null sessionId.
                if (data.sessionId != AccountManager.getUserInfo()?.service_yx_accid) {
                    helper as MessageViewHolder
                    helper.setUserInfo(data.sessionId) {
                        // The profile id is the user's extension-map "id" entry as a string. A
                        // missing map or entry gives "0".
                        PersonalInformationActivity.start(
                            context,
                            (it.extensionMap?.get("id") ?: 0).toString()
                        )
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Cancels the holder's loads. MessageAdapter.onViewAttachedToWindow sees the disposed flag and
     * rebinds the row when it returns.
     */
    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        (holder as MessageViewHolder).dispose()
    }


}
