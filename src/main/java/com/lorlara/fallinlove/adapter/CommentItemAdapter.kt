/*
 * Binds each comment to a row that shows the nickname, a full-width colon, and then the comment
 * text.
 */
package com.lorlara.fallinlove.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.dynamic.Comment

class CommentItemAdapter : BaseQuickAdapter<Comment, CommentViewHolder>(R.layout.item_comment_more) {
    override fun convert(helper: CommentViewHolder, item: Comment) {
        helper.setText(R.id.tvName, item.nickname + "：")
                .setText(R.id.tvContent, item.content)
    }
}
