/*
 * Binds NIM audio messages into chat rows and handles taps on them. convert lays out each row for
 * its direction: time header, avatar, bubble background, width from the audio length, unread dot,
 * then a failure icon. It also syncs the row with the holder's shared audioControl, so the playing
 * message keeps its animation after recycling. onChildClick downloads a missing incoming file or
 * starts delayed playback, and an avatar tap opens the sender's profile. Both rely on
 * onCreateViewHolder always creating a MessageViewHolder, which is disposed once its view leaves
 * the window.
 */
package com.lorlara.nim.adapter.holder

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.util.getItemView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.extension.px
import com.lorlara.common.util.manager.AccountManager
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.ui.home.PersonalInformationActivity
import com.lorlara.nim.adapter.MessageAdapter
import com.lorlara.nim.utils.MessageUtils
import com.lorlara.nim.utils.sys.TimeUtil
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import kotlin.math.atan

class ChatAudioItemProvider : BaseItemProvider<IMMessage>()  {

    /**
     * Rows whose view type equals the audio message type value are routed to this provider.
     */
    override val itemViewType : Int = MsgTypeEnum.audio.value
    override val layoutId : Int = R.layout.item_chat_audio

    init {
        // Only views registered here reach onChildClick.
        addChildClickViewIds(R.id.messageContainer)
        addChildClickViewIds(R.id.ivAvatarOther)
        addChildClickViewIds(R.id.ivMessageStatusOther)
        addChildClickViewIds(R.id.ivMessageStatusSelf)
    }

    @SuppressLint("RestrictedApi")
    override fun convert(helper: BaseViewHolder, item: IMMessage) {
        // The cast holds because onCreateViewHolder always builds a MessageViewHolder.
        val viewHolder : MessageViewHolder = helper as MessageViewHolder
        // The attachment is assumed to be audio because this provider only takes audio-typed rows.
        val attachment : AudioAttachment = item.attachment as AudioAttachment
        val isReceivedMessage = MessageUtils.isReceivedMessage(item)

        helper.getView<View>(R.id.messageUnReadIndicatorOther).isSelected = true
        // Rows are recycled, so these tags are reset on every bind to point at the current
        // message.
        helper.getView<View>(R.id.messageDuration).tag = item.uuid
        helper.getView<View>(R.id.messageAnimation).tag = item
        when {
            (getAdapter() as MessageAdapter).needShowTime(viewHolder.adapterPosition) -> {
                helper.setGone(R.id.tvMessageTime,false).setText(R.id.tvMessageTime,TimeUtil.getTimeShowString(item.time,false))
            }
            else -> {
                helper.setGone(R.id.tvMessageTime,true)
            }
        }
        // Exactly one avatar is visible, on the sender's side.
        helper.setGone(R.id.ivAvatarOther,!isReceivedMessage).setGone(R.id.ivAvatarSelf,isReceivedMessage)
        // The avatar is set in a callback once the sender's user info for fromAccount is
        // available.
        viewHolder.setUserInfo(item.fromAccount){
            viewHolder.getView<ImageView>(if (isReceivedMessage) R.id.ivAvatarOther else R.id.ivAvatarSelf).loadCircleImage(it.avatar)
        }
        val duration : Long = TimeUtil.getSecondsByMilliseconds(attachment.duration)
        helper.getView<View>(R.id.messageContainer).layoutParams.width = calculateBubbleWidth(duration, 120)
        helper.setBackgroundResource(R.id.messageContainer,if (isReceivedMessage) R.drawable.message_other_bg else R.drawable.message_self_bg)
        helper.getView<LinearLayout>(R.id.viewDirection).gravity = (if (isReceivedMessage) Gravity.START else Gravity.END)
        helper.setTextColorRes(R.id.messageDuration,if (isReceivedMessage) R.color.B60 else R.color.white)
        helper.setImageResource(R.id.messageAnimation,if (isReceivedMessage) R.mipmap.nim_audio_animation_list_left_3 else R.mipmap.nim_audio_animation_list_right_3)
        val params: FrameLayout.LayoutParams = helper.getView<View>(R.id.messageAnimation).layoutParams as FrameLayout.LayoutParams
        params.gravity = if (isReceivedMessage) Gravity.START or Gravity.CENTER_VERTICAL else Gravity.END or Gravity.CENTER_VERTICAL
        val params2: FrameLayout.LayoutParams = helper.getView<View>(R.id.messageDuration).layoutParams as FrameLayout.LayoutParams
        params2.gravity = if (isReceivedMessage) Gravity.END or Gravity.CENTER_VERTICAL else Gravity.START or Gravity.CENTER_VERTICAL
        // The dot shows only for a received message whose file is downloaded and whose status is
        // not read.
        helper.setGone(R.id.messageUnReadIndicatorOther, !(isReceivedMessage
                && item.attachStatus == AttachStatusEnum.transferred
                && item.status != MsgStatusEnum.read))
        // If this message is not playing, the holder drops the shared listener only when it is its
        // own. A listener owned by a row that is still playing is left alone. The idle row then
        // shows the full duration with the animation stopped.
        if (!viewHolder.isMessagePlaying(item)) {
            if (viewHolder.audioControl.audioControlListener != null && viewHolder.audioControl.audioControlListener == viewHolder.onPlayListener) {
                viewHolder.audioControl.changeAudioControlListener(null)
            }
            viewHolder.updateTime(attachment.duration)
            viewHolder.stopAnimation()
        } else {
            viewHolder.audioControl.changeAudioControlListener(viewHolder.onPlayListener)
            viewHolder.playAnimation()
        }
        // 发送状态
        showStatus(viewHolder,item, isReceivedMessage)
    }

    /**
     * For an incoming message that is not yet downloaded, a tap retries the download only when the
     * status is fail or def. Any other status returns without playing.
     */
    override fun onChildClick(helper: BaseViewHolder, view: View, data: IMMessage, position: Int) {
        if (view.id == R.id.messageContainer && helper is MessageViewHolder) {
            if (data.direct == MsgDirectionEnum.In && data.attachStatus != AttachStatusEnum.transferred) {
                if (data.attachStatus == AttachStatusEnum.fail || data.attachStatus == AttachStatusEnum.def) {
                    helper.loadFile(data) {

                    }
                }
                return
            }
            // The unread dot is hidden on the row right away.
            if (data.status != MsgStatusEnum.read) {
                helper.setGone(R.id.messageUnReadIndicatorOther,true)
            }
            helper.initPlayAnim()
            // Playback starts after a 500 ms delay and reports to this holder's listener.
            helper.audioControl.startPlayAudioDelay(500, data, helper.onPlayListener)
            helper.audioControl.setPlayNext(true, getAdapter(), data)
        } else if (view.id == R.id.ivAvatarOther) {
            // Tapping an avatar that belongs to the user's own account does nothing. Otherwise the
            // profile opens with the "id" extension, or 0 when it is absent.
            if (data.sessionId != AccountManager.getUserInfo()?.service_yx_accid) {
                val viewHolder : MessageViewHolder = helper as MessageViewHolder
                viewHolder.setUserInfo(data.sessionId){
                    PersonalInformationActivity.start(context,(it.extensionMap?.get("id")?:0).toString())
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return MessageViewHolder(parent.getItemView(layoutId))
    }

    /**
     * dispose runs every time a row leaves the window, not only when the list is torn down.
     */
    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        (holder as MessageViewHolder).dispose()
    }

    /**
     * 气泡宽度
     */
    private fun calculateBubbleWidth(duration: Long, maxDuration: Int): Int {
        // Width grows along an arctan curve from the minimum toward the maximum. At 10 s, atan(1)
        // = π/4, so the fraction is 2/π·π/4 = 0.5 and the width is halfway between the two. At 120
        // s, atan(12) ≈ 1.488, giving about 0.95 of the range. Zero or negative durations get the
        // minimum, and anything past maxDuration gets the maximum.
        val maxBubbleWidth = px(120)
        val itemMinWidth = px(60)
        val width = when {
            duration <= 0 -> {
                itemMinWidth
            }
            1 <= duration && maxDuration >= duration -> {
                (itemMinWidth + (maxBubbleWidth - itemMinWidth) * 2 / Math.PI * atan(duration / 10.0)).toInt()
            }
            else -> {
                maxBubbleWidth
            }
        }
        // This clamp keeps any rounding inside the min..max range.
        return if (width < itemMinWidth) {
            itemMinWidth
        } else if (width > maxBubbleWidth) {
            maxBubbleWidth
        } else width
    }

    private fun showStatus(helper: MessageViewHolder, message: IMMessage, isMessageReceive: Boolean) {
        when {
            // A failure of either the message or its attachment shows the failed icon. It appears
            // only on the side matching the direction, so a received message uses the Other icon
            // and a sent one uses Self. In every other case both icons are hidden.
            message.status == MsgStatusEnum.fail || message.attachStatus == AttachStatusEnum.fail -> {
                helper.setImageResource(R.id.ivMessageStatusOther,R.mipmap.message_send_failed)
                    .setImageResource(R.id.ivMessageStatusSelf,R.mipmap.message_send_failed)
                    .setGone(if (isMessageReceive) R.id.ivMessageStatusSelf else R.id.ivMessageStatusOther,true)
                    .setGone(if (isMessageReceive) R.id.ivMessageStatusOther else R.id.ivMessageStatusSelf,false)
            }
            else -> {
                helper.setGone(R.id.ivMessageStatusSelf,true)
                    .setGone(R.id.ivMessageStatusOther,true)
            }
        }
    }
}
