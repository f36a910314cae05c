/*
 * Feeds IMMessage rows to per-type item providers and decides which rows carry a time label.
 * getItemType returns each message's msgType value, which picks the provider whose itemViewType
 * matches, such as the audio/video call provider. Providers call needShowTime while binding. The
 * first message it is asked about is kept as an anchor in adapter state, and messages on either
 * side of the anchor are grouped by their gaps to their neighbours.
 */
package com.lorlara.nim.adapter

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.module.UpFetchModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.nim.adapter.holder.ChatAVChatItemProvider
import com.lorlara.nim.adapter.holder.ChatAudioItemProvider
import com.lorlara.nim.adapter.holder.ChatPictureItemProvider
import com.lorlara.nim.adapter.holder.ChatTextItemProvider
import com.lorlara.nim.adapter.holder.ChatVideoItemProvider
import com.lorlara.nim.adapter.holder.MessageViewHolder
import com.netease.nimlib.sdk.msg.model.IMMessage

class MessageAdapter : BaseProviderMultiAdapter<IMMessage>(), UpFetchModule {

    private var anchor: IMMessage? = null


    init {
        addItemProvider(ChatTextItemProvider())
        addItemProvider(ChatPictureItemProvider())
        addItemProvider(ChatAudioItemProvider())
        addItemProvider(ChatAVChatItemProvider())
        addItemProvider(ChatVideoItemProvider())
    }

    override fun getItemType(data: List<IMMessage>, position: Int) = data[position].msgType.value

    /**
     * A row back from the cache is not bound again, so the loads its detach cancelled start again
     * here.
     */
    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        super.onViewAttachedToWindow(holder)
        // The cast requires each provider to build a MessageViewHolder. If the row's position is
        // no longer valid, getItemOrNull returns null and nothing is rebound.
        if ((holder as MessageViewHolder).disposed) getItemOrNull(holder.adapterPosition)?.let { convert(holder, it) }
    }

    fun needShowTime(position: Int): Boolean {
        val message = data[position]
        // The first call stores its message as the anchor, and that row shows its time.
        if (anchor == null) {
            anchor = message
            return true
        }

        if (anchor!!.time == message.time) {
            return true
        } else if (anchor!!.time > message.time) {
            //升序合并
            if (position < data.lastIndex) {
                // messages within two minutes share one time label
                if (data[position + 1].time - message.time <= 120000) {
                    // Example: this row is at 0 ms and the next row is at 90,000 ms. The gap of
                    // 90,000 is within 120,000, so this older row drops its label. An older row
                    // keeps its label only when the next row is over two minutes later or it is
                    // the last row.
                    return false
                }
            }

        } else {
            //降序合并
            if (position > 0) {
                // Newer rows mirror this by comparing with the previous row, so a run's label sits
                // on its first row.
                if (message.time - data[position - 1].time <= 120000) {
                    return false
                }
            }
        }
        return true

    }
}
