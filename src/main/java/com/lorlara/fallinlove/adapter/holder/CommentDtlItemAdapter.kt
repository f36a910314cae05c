/*
 * Binds one reply row of a comment's detail list, putting nickname, content and a circle-cropped
 * avatar into the CommentDetailAdapter.CommentDtlViewHolder type the base adapter creates.
 */
package com.lorlara.fallinlove.adapter.holder

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.adapter.CommentDetailAdapter
import com.lorlara.fallinlove.entity.dynamic.Comment

class CommentDtlItemAdapter : BaseQuickAdapter<Comment, CommentDetailAdapter.CommentDtlViewHolder>(R.layout.item_comment_more_dtl) {

    override fun convert(helper: CommentDetailAdapter.CommentDtlViewHolder, item: Comment) {
        // The full-width colon appended here makes the nickname read as a label in front of the
        // content.
        helper.setText(R.id.tvNickName,item.nickname + "：")
            .setText(R.id.tvContent,item.content)
        helper.getView<ImageView>(R.id.ivAvatar).loadCircleImage(item.avatar.toString())
    }
}
