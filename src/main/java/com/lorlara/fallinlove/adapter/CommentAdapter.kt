package com.lorlara.fallinlove.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.common.extension.setLevel
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.entity.dynamic.Comment

/**
 * Comments of a dynamic, each with its replies below it. The content (reply), like and avatar
 * taps go to the owner's child-click listener.
 */
class CommentAdapter : BaseQuickAdapter<Comment, CommentViewHolder>(R.layout.item_dynamic_comment) {

    init {
        addChildClickViewIds(R.id.tvContent, R.id.ivLike, R.id.ivAvatar)
    }

    override fun onItemViewHolderCreated(viewHolder: CommentViewHolder, viewType: Int) {
        viewHolder.getView<RecyclerView>(R.id.rvCommentReply).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = viewHolder.commentAdapter
        }
    }

    override fun convert(holder: CommentViewHolder, item: Comment) {
        holder.setText(R.id.tvCommentNickname, item.nickname)
            .setText(R.id.tvCommentTime, item.tran_time)
            .setText(R.id.tvContent, item.content)
            .setText(R.id.tvCommentFavors, item.favors ?: "0")
            .setGone(R.id.rvCommentReply, item.child.isNullOrEmpty())
        holder.getView<ImageView>(R.id.ivAvatar).loadCircleImage(item.avatar ?: "")
        holder.getView<TextView>(R.id.tvCommentLevel).setLevel(item.is_anchor, item.level?.toIntOrNull() ?: 0)
        // The owner reads this selected state to choose between liking and cancelling the like.
        holder.getView<View>(R.id.ivLike).isSelected = item.is_favor == 1
        holder.commentAdapter.setNewInstance(item.child?.toMutableList())
    }
}
