/*
 * Binds image chat messages to rows of a multi-type message list. convert chooses the received or
 * sent side, then sets the time label, the avatars, the bubble background and the alignment. If
 * the attachment has no local file, loadImage sizes the view from the attachment and asks the
 * holder to fetch the file; otherwise showImage displays the local file straight away. showImage
 * reads the file's pixel bounds to scale the view into a 200.px() box, then loads a rounded image
 * whose one square corner depends on the side. Every callback casts the holder to
 * MessageViewHolder, so it only works with holders made by onCreateViewHolder.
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
import com.lorlara.common.bus.RxBus
import com.lorlara.common.config.ShowImageViewEvent
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.extension.loadRoundImage
import com.lorlara.common.extension.px
import com.lorlara.common.util.manager.AccountManager
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.ui.home.PersonalInformationActivity
import com.lorlara.nim.adapter.MessageAdapter
import com.lorlara.nim.utils.MessageUtils
import com.lorlara.nim.utils.media.BitmapDecoder
import com.lorlara.nim.utils.media.ImageUtil
import com.lorlara.nim.utils.sys.TimeUtil
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import java.io.File

class ChatPictureItemProvider : BaseItemProvider<IMMessage>() {
    /**
     * The adapter routes messages to this provider by matching this value against the message
     * type, so only image messages should reach convert.
     */
    override val itemViewType = MsgTypeEnum.image.value

    override val layoutId = R.layout.item_chat_image

    /**
     * Only the ids registered here are delivered to onChildClick; an unregistered view gets no tap
     * callback.
     */
    init {
        addChildClickViewIds(R.id.ivMessage)
        addChildClickViewIds(R.id.ivAvatarOther)
        addChildClickViewIds(R.id.ivMessageStatusOther)
        addChildClickViewIds(R.id.ivMessageStatusSelf)
    }

    override fun convert(helper: BaseViewHolder, item: IMMessage) {
        // This cast throws ClassCastException if the holder did not come from onCreateViewHolder
        // below.
        val viewHolder = helper as MessageViewHolder
        val isMessageReceive = MessageUtils.isReceivedMessage(item)
        val isShowTime = (getAdapter() as MessageAdapter).needShowTime(viewHolder.adapterPosition)
        if (isShowTime) {
            helper.setGone(R.id.tvMessageTime, false)
                .setText(R.id.tvMessageTime, TimeUtil.getTimeShowString(item.time, false))
        } else {
            helper.setGone(R.id.tvMessageTime, true)
        }
        // setGone(id, true) hides the view, so a received message shows only the other user's
        // avatar and a sent one shows only the user's own.
        helper.setGone(R.id.ivAvatarOther, !isMessageReceive)
            .setGone(R.id.ivAvatarSelf, isMessageReceive)
        // The avatar is set inside the callback, and the target view is chosen there from the
        // captured isMessageReceive.
        helper.setUserInfo(item.fromAccount) {
            val avatar = it.avatar
            val avatarViewId = if (isMessageReceive) {
                R.id.ivAvatarOther
            } else {
                R.id.ivAvatarSelf
            }
            helper.getView<ImageView>(avatarViewId).loadCircleImage(avatar)
        }
        helper.setBackgroundResource(
            R.id.ivMessage,
            if (isMessageReceive) R.drawable.message_other_bg else R.drawable.message_self_bg
        )
        helper.getView<LinearLayout>(R.id.viewDirection)
            .setGravity(if (isMessageReceive) Gravity.START else Gravity.END)
        // The cast assumes an image attachment, which the itemViewType routing provides.
        val imageAttachment = item.attachment as ImageAttachment
        val ivImageView = helper.getView<ImageView>(R.id.ivMessage)
        // No local file yet: download it first, then show it
        if (imageAttachment.thumbPath.isNullOrEmpty() && imageAttachment.path.isNullOrEmpty()) {
            loadImage(viewHolder, item, isMessageReceive)
            showStatus(viewHolder, item, isMessageReceive)
            return
        }
        // A non-empty thumbPath wins over path, even when the other one is also set.
        showImage(ivImageView, imageAttachment.thumbPath?.ifEmpty { null } ?: imageAttachment.path, isMessageReceive)
        showStatus(viewHolder, item, isMessageReceive)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
        MessageViewHolder(parent.getItemView(layoutId))

    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        // Each detach disposes the holder; the next bind, or MessageAdapter on reattach, runs
        // convert again.
        (holder as MessageViewHolder).dispose()
    }

    override fun onChildClick(helper: BaseViewHolder, view: View, data: IMMessage, position: Int) {
        if (view.id == R.id.ivMessage) {
            val imageAttachment = data.attachment as ImageAttachment
            // The remote thumbUrl is preferred; url is used only when thumbUrl is null, not when
            // it is empty.
            RxBus.post(
                ShowImageViewEvent(
                    helper.getView<ImageView>(R.id.ivMessage),
                    imageAttachment.thumbUrl ?: imageAttachment.url
                )
            )
        } else if (view.id == R.id.ivAvatarOther) {
            // Taps on the service account's avatar are ignored; if getUserInfo() returns null, the
            // comparison is with null, so the profile still opens.
            if (data.sessionId != AccountManager.getUserInfo()?.service_yx_accid) {
                (helper as MessageViewHolder).setUserInfo(data.sessionId) { userInfo ->
                    PersonalInformationActivity.start(
                        context,
                        (userInfo.extensionMap?.get("id") ?: 0).toString()
                    )
                }
            }
        }
    }

    private fun showImage(imageView: ImageView, path: String, isMessageReceive: Boolean) {
        // When the bounds cannot be read, the layout params keep their current size, such as the
        // attachment size set by loadImage.
        val bounds = BitmapDecoder.decodeBound(File(path))
        if (bounds != null) {
            val size = ImageUtil.getThumbnailDisplaySize(
                bounds[0],
                bounds[1],
                200.px(),
                200.px()
            )
            imageView.layoutParams.width = size.width
            imageView.layoutParams.height = size.height
        }
        // The corner type leaves one top corner square, top-left for received messages and
        // top-right for sent ones, with the other corners rounded at radius 20.
        imageView.loadRoundImage(
            src = File(path),
            radius = 20,
            cornerType = if (isMessageReceive) {
                RoundedCornersTransformation.CornerType.OTHER_TOP_LEFT
            } else {
                RoundedCornersTransformation.CornerType.OTHER_TOP_RIGHT
            }
        )
    }

    private fun loadImage(
        holder: MessageViewHolder,
        item: IMMessage,
        isMessageReceive: Boolean
    ) {
        val ivImageView = holder.getView<ImageView>(R.id.ivMessage)
        val imageAttachment = item.attachment as ImageAttachment
        // The attachment's width and height are used as a placeholder size until the file arrives;
        // they are not clamped to the 200.px() box that showImage applies.
        ivImageView.layoutParams.width = imageAttachment.width
        ivImageView.layoutParams.height = imageAttachment.height
        // The paths are read inside the callback, so showImage uses whatever the attachment holds
        // when loadFile completes.
        holder.loadFile(item) {
            showImage(
                ivImageView,
                imageAttachment.thumbPath?.ifEmpty { null } ?: imageAttachment.path,
                isMessageReceive
            )
        }
    }

    private fun showStatus(holder: MessageViewHolder, message: IMMessage, isMessageReceive: Boolean) {
        // A failed send or a failed attachment transfer both count as failure.
        if (message.status == MsgStatusEnum.fail || message.attachStatus == AttachStatusEnum.fail) {
            // Both icons get the failure image, then the icon on the message's own side is shown
            // and the opposite one is hidden; for example, a received message shows
            // ivMessageStatusOther.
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
