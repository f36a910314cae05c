/*
 * Renders video chat messages as rows of a multi-type message list and opens the sender's profile
 * when the other party's avatar is tapped. convert sets up the time header, the avatar, the bubble
 * and alignment for the row's side, then the preview and the failure icon. When a thumbnail or
 * video file is already on disk, showImage sizes and draws it at once. Otherwise loadImage has the
 * holder fetch the file first and draws from its callback. Every cast to MessageViewHolder depends
 * on onCreateViewHolder building that class.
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
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import java.io.File

/**
 * 视频
 */
class ChatVideoItemProvider : BaseItemProvider<IMMessage>() {

    /**
     * The adapter routes a message to this provider when its type value equals the video type, so
     * each row here carries a VideoAttachment.
     */
    override val itemViewType = MsgTypeEnum.video.value
    override val layoutId = R.layout.item_chat_video

    /**
     * The views registered here are the ones whose taps reach onChildClick; only the left-side
     * avatar has a branch there.
     */
    init {
        addChildClickViewIds(R.id.ivMessageStatusOther)
        addChildClickViewIds(R.id.ivAvatarOther)
        addChildClickViewIds(R.id.ivMessageStatusSelf)
    }


    override fun convert(helper: BaseViewHolder, item: IMMessage) {
        helper as MessageViewHolder
        val isMessageReceive = MessageUtils.isReceivedMessage(item)
        // The adapter decides from the row's position whether a time label goes above this
        // message.
        val showTime = (getAdapter() as MessageAdapter).needShowTime(helper.adapterPosition)
        //是否展示时间
        if (showTime) {
            helper.setGone(R.id.tvMessageTime, false)
                .setText(R.id.tvMessageTime, TimeUtil.getTimeShowString(item.time, false))
        } else {
            helper.setGone(R.id.tvMessageTime, true)
        }
        // Exactly one avatar stays visible: the left one for received messages, the right one for
        // sent ones.
        helper.setGone(R.id.ivAvatarOther, !isMessageReceive).setGone(R.id.ivAvatarSelf,isMessageReceive)
        // The avatar loads only once the sender's user info arrives in the callback, and goes into
        // whichever avatar view is visible.
        helper.setUserInfo(item.fromAccount){
            helper.getView<ImageView>(if (isMessageReceive) R.id.ivAvatarOther else R.id.ivAvatarSelf)
                .loadCircleImage(it.avatar)
        }
        helper.setBackgroundResource(R.id.ivMessage, if (isMessageReceive) R.drawable.message_other_bg else R.drawable.message_self_bg)
        helper.getView<LinearLayout>(R.id.viewDirection).setGravity(if (isMessageReceive) Gravity.START else Gravity.END)
        val attachment = item.attachment as VideoAttachment
        val imageView = helper.getView<ImageView>(R.id.ivMessage)
        // With neither a thumbnail nor a video path on disk there is nothing to draw yet, so the
        // file is fetched first.
        if (attachment.thumbPath.isNullOrEmpty() && attachment.path.isNullOrEmpty()){
            loadImage(helper, item, isMessageReceive)
            showStatus(helper, item, isMessageReceive)
        }else{
            //展示文件。
            val filePath = attachment.thumbPath?.ifEmpty { null } ?: attachment.path
            showImage(imageView, filePath, isMessageReceive)
            showStatus(helper, item, isMessageReceive)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
        MessageViewHolder(parent.getItemView(layoutId))

    /**
     * Runs on every detach, not only when the holder is recycled; MessageAdapter starts the loads
     * again when the row comes back unbound.
     */
    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        (holder as MessageViewHolder).dispose()
    }

    override fun onChildClick(
        helper: BaseViewHolder,
        view: View,
        data: IMMessage,
        position: Int
    ) {
        when(view.id){
            R.id.ivAvatarOther ->{
                // The profile opened belongs to the session id, and tapping does nothing when that
                // id is the logged-in user's own account.
                val fromId = data.sessionId
                if (fromId != AccountManager.userInfo?.service_yx_accid) {
                    helper as MessageViewHolder
                    helper.setUserInfo(fromId) {
                        val extensionMap = it.extensionMap
                        // A missing extension map or "id" key gives 0, so the activity then
                        // receives "0".
                        val userId = extensionMap?.get("id") ?: 0
                        PersonalInformationActivity.start(context,userId.toString(),false)
                    }
                }
            }
        }
    }

    /**
     * 展示
     */
    private fun showImage(imageView: ImageView, path:String, isMessageReceive: Boolean){
        // When the file's bounds can't be read, the view keeps its current size and only the image
        // is loaded.
        val size = BitmapDecoder.decodeBound(File(path))
        if (size != null) {
            // The decoded width and height go to ImageUtil with px(200) for both bounds, and the
            // result becomes the view's size.
            val displaySize = ImageUtil.getThumbnailDisplaySize(
                size[0], size[1],
                px(200), px(200)
            )
            imageView.layoutParams.width = displaySize.width
            imageView.layoutParams.height = displaySize.height
        }
        // With radius 20, OTHER_TOP_LEFT rounds every corner except the top-left, and
        // OTHER_TOP_RIGHT every corner except the top-right. The square corner therefore sits on
        // the side facing the row's avatar.
        imageView.loadRoundImage(
            File(path),
            20,
            if (isMessageReceive) RoundedCornersTransformation.CornerType.OTHER_TOP_LEFT else RoundedCornersTransformation.CornerType.OTHER_TOP_RIGHT,
        )
    }

    /**
     * 加载视频
     */
    private fun loadImage(holder: MessageViewHolder, item: IMMessage, isMessageReceive: Boolean) {
        val imageView = holder.getView<ImageView>(R.id.ivMessage)
        val videoAttachment = item.attachment as VideoAttachment
        // Before the file exists, the view takes the attachment's raw width and height so the row
        // has space. showImage can resize it once the file decodes.
        imageView.layoutParams.width = videoAttachment.width
        imageView.layoutParams.height = videoAttachment.height
        holder.loadFile(item) {
            // The paths are read again inside the callback because the fetch fills them in after
            // this method started.
            val file = videoAttachment.thumbPath?.ifEmpty { null } ?: videoAttachment.path
            showImage(imageView, file, isMessageReceive)
        }
    }

    /**
     * 消息状态
     */
    private fun showStatus(
        holder: MessageViewHolder,
        message: IMMessage,
        isMessageReceive: Boolean
    ){
        // A failed message or a failed attachment transfer both show the failed icon. It appears
        // on the left for received messages and on the right for sent ones, and the other side's
        // icon is hidden.
        if (message.status == MsgStatusEnum.fail || message.attachStatus == AttachStatusEnum.fail){
            holder.setGone(if (isMessageReceive) R.id.ivMessageStatusSelf else R.id.ivMessageStatusOther, true)
                .setGone(if (isMessageReceive) R.id.ivMessageStatusOther else R.id.ivMessageStatusSelf, false)
                .setImageResource(if (isMessageReceive) R.id.ivMessageStatusOther else R.id.ivMessageStatusSelf,
                    R.mipmap.message_send_failed
                )
        }else{
            // With no failure, both status icons are hidden, so a recycled row never keeps an old
            // failure icon.
            holder.setGone(R.id.ivMessageStatusSelf, true).setGone(R.id.ivMessageStatusOther, true)
        }
    }
}
