/*
 * Binds Comment rows for the video comment sheet, each with a nested RecyclerView for its replies.
 * The reply adapter is created with the view holder and attached once in onItemViewHolderCreated,
 * so convert only replaces that adapter's list. Only the avatar view is registered for child
 * clicks.
 */
package com.lorlara.fallinlove.adapter

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorlara.common.extension.loadCircleImage
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.adapter.holder.CommentDtlItemAdapter
import com.lorlara.fallinlove.entity.dynamic.Comment

/**
 * Comments in the comment sheet of the video viewer, each with its replies below it. The avatar
 * tap goes to the owner's child-click listener.
 */
class CommentDetailAdapter : BaseQuickAdapter<Comment, CommentDetailAdapter.CommentDtlViewHolder>(R.layout.item_video_comment) {

    class CommentDtlViewHolder(view: View) : BaseViewHolder(view) {

        /**
         * Each holder creates and owns its own reply adapter.
         */
        val commentAdapter = CommentDtlItemAdapter()
    }

    init {
        addChildClickViewIds(R.id.ivIcon)
    }

    /**
     * Runs once per created holder, so the layout manager and reply adapter are not attached again
     * on every bind.
     */
    override fun onItemViewHolderCreated(viewHolder: CommentDtlViewHolder, viewType: Int) {
        viewHolder.getView<RecyclerView>(R.id.rvCommentReply).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = viewHolder.commentAdapter
        }
    }

    override fun convert(holder: CommentDtlViewHolder, item: Comment) {
        holder.setText(R.id.tvCommentNickname, item.nickname)
            .setText(R.id.tvCommentTime, item.tran_time)
            .setText(R.id.tvContent, item.content)
            .setGone(R.id.rvCommentReply, item.child.isNullOrEmpty())
        holder.getView<ImageView>(R.id.ivIcon).loadCircleImage(item.avatar ?: "")
        // A null child list reaches the reply adapter as null, which leaves it empty; setGone
        // above already hides the reply list in that case.
        holder.commentAdapter.setNewInstance(item.child?.toMutableList())
    }
}
