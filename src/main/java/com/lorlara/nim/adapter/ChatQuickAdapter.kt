package com.lorlara.nim.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.fallinlove.R
import com.netease.nim.avchatkit.common.entity.Quick

/**
 * The quick replies of the chat input, one line each.
 */
class ChatQuickAdapter : BaseQuickAdapter<Quick, BaseViewHolder>(R.layout.item_chat_quick) {
    override fun convert(holder: BaseViewHolder, item: Quick) {
        holder.setText(R.id.tvChatQuick, item.msg)
    }
}
